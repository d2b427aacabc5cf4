/*
 * Holds one gateway user's name and rights, filled in while the provisioning file is parsed. Of
 * the rights, only opening the door and switching the light can be read back.
 */
package de.evmevan.welcome.settings.config;

/**
 * A user of the gateway ([user_N] of the provisioning file) and what it may do.
 */
public class AdapterUser {
	private int id;
	private String username;
	private boolean openDoor;
	private boolean switchlight;
	private boolean surveillance;
	private boolean switching;

	/**
	 * All rights start false, so a right that is never set stays denied. The username stays null
	 * until set.
	 */
	public AdapterUser(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isOpenDoorAuthorized() {
		return openDoor;
	}

	public void setOpenDoor(boolean openDoor) {
		this.openDoor = openDoor;
	}

	public boolean isSwitchlightAuthorized() {
		return switchlight;
	}

	public void setSwitchlight(boolean switchlight) {
		this.switchlight = switchlight;
	}

	public void setSurveillance(boolean surveillance) {
		this.surveillance = surveillance;
	}

	public void setSwitching(boolean switching) {
		this.switching = switching;
	}
}
