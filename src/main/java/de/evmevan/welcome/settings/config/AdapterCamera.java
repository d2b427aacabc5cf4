/*
 * Holds one door station's settings, filled in while the provisioning file is parsed. Only its id,
 * name and SIP address can be read back.
 */
package de.evmevan.welcome.settings.config;

/**
 * A door station ([outdoorstation_N] of the provisioning file).
 */
public class AdapterCamera {
	private int id;
	private String name;
	private String address;
	private boolean screenshot;
	private boolean surveillance;
	private String type;

	/**
	 * The id is the only value given at construction and cannot change later. Name, address and
	 * type stay null and both flags false until they are set.
	 */
	public AdapterCamera(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the station's SIP address
	 */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setScreenshot(boolean screenshot) {
		this.screenshot = screenshot;
	}

	public void setSurveillance(boolean surveillance) {
		this.surveillance = surveillance;
	}

	public void setType(String type) {
		this.type = type;
	}
}
