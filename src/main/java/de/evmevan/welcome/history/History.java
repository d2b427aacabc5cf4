/*
 * Holds one history record from the server, parsed from its string fields, and formats it in local
 * date and time styles. getName looks the station up among the configured cameras through the
 * ConfigParser singleton. deleteEntry asks the history server to remove the record by id over a
 * blocking HTTPS request. The object is Serializable so it can travel in an Intent extra to the
 * detail screen.
 */
package de.evmevan.welcome.history;

import android.content.Context;

import de.evmevan.welcome.settings.config.AdapterCamera;
import de.evmevan.welcome.settings.config.ConfigParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.linphone.core.Log;

public class History implements Serializable {

	private static final long serialVersionUID = 1786714129806575978L;
	private Date date;
	private Integer station;
	private Boolean outgoing;
	private String id;
	List<String> imagesNames;

	public History(String id, String date, String time, String station,
			String direction, List<String> imagesNames) {
		this.id = id;
		// Radix 10 parse; a non-numeric station throws NumberFormatException out of the
		// constructor.
		this.station = Integer.parseInt(station, 10);
		// Only "o", in any case, marks an outgoing call; every other value counts as incoming.
		if (direction.equalsIgnoreCase("o")) {
			outgoing = true;
		} else {
			outgoing = false;
		}
		this.imagesNames = imagesNames;
		// Date and time are joined with a space, so date must be eight digits year-month-day and
		// time four digits hour-minute. A parse failure leaves date null, which the getters show
		// as "-".
		DateFormat f = new SimpleDateFormat("yyyyMMdd HHmm");
		try {
			this.date = f.parse(date + " " + time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Log.d("History entry " + id + date + time + station + direction);
	}

	public String getId() {
		return id;
	}

	public String getDate() {
		DateFormat format = SimpleDateFormat.getDateInstance();
		String output;
		if (date != null) {
			output = format.format(date);
		} else {
			output = "-";
		}
		return output;
	}

	public String getTime() {
		DateFormat format = SimpleDateFormat.getTimeInstance();
		String output;
		if (date == null) {
			output = "-";
		} else {
			output = format.format(date);
		}
		return output;
	}

	/**
	 * Date and time combined
	 * 
	 * @return DateTime in local time 
	 */
	public String getDateTime() {
		DateFormat format = SimpleDateFormat.getDateTimeInstance();
		String output;
		if (date == null) {
			output = "-";
		} else {
			output = format.format(date);
		}
		return output;
	}
	/**
	 * @return Camera ID
	 */
	public int getStation() {
		return station;
	}

	public String getName() {
		String name = "-";

		// Without a matching camera the name stays "-", but the direction arrow is still appended.
		AdapterCamera camera = ConfigParser.instance().getCameraByID(
				this.getStation());
		if (camera != null) {
			name = camera.getName();
		}

		if (isOutgoing()) {
			name += " ↗";
		} else {
			name += " ↙";
		}

		return name;
	}

	public Boolean isOutgoing() {
		return outgoing;
	}

	/**
	 * Returns the first image name
	 * 
	 * @return the first image name, or null if there are no images
	 */
	public String getFirstImageName() {
		if (!imagesNames.isEmpty())
			return imagesNames.get(0);
		else
			return null;
	}

	public List<String> getImagesNames() {
		return imagesNames;
	}

	public void deleteEntry(Context context) {
		try {
			ConfigParser cp = ConfigParser.instance();
			URL configurl = new URL(cp.getHistoryIP());
			// Only the protocol, host and port of the configured history address are kept; the
			// delete request goes to the CGI script at that server's root.
			String urlName = configurl.getProtocol() + "://"
					+ configurl.getHost() + ":" + configurl.getPort()
					+ "/cgi-bin/adduser.cgi?type=delhistory&id=" + this.getId();
			URL url = new URL(urlName);
			Log.d("deleting entry " + url.toString());
			BufferedReader br = new BufferedReader(new InputStreamReader(
					cp.openHttpsConnection(url.toString())));
			String reply;
			while ((reply = br.readLine()) != null) {
				Log.d(reply + "\n");
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
