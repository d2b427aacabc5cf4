/*
 * Carries what one history list row shows (date, station and preview picture) together with the
 * row's delete listener and its History. It only stores values; whoever builds the list fills them
 * in.
 */
package de.evmevan.welcome.ui;

import android.view.View;

import de.evmevan.welcome.history.History;

import java.io.File;

/**
 * One row of the history list.
 */
public class HistoryEntry {
	private String date;
	private String station;
	/**
	 * Null until a cached picture is set. HistoryTest treats a non-null value as the end of
	 * loading for a row, even when that row still shows no image.
	 */
	private File preview;
	private View.OnClickListener trashListener;
	private History history;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	/**
	 * @return the cached first picture, or null
	 */
	public File getPreview() {
		return preview;
	}

	public void setPreview(File preview) {
		this.preview = preview;
	}

	public View.OnClickListener getTrashListener() {
		return trashListener;
	}

	public void setOnTrashListener(View.OnClickListener trashListener) {
		this.trashListener = trashListener;
	}

	public History getHistory() {
		return history;
	}

	public void setHistory(History history) {
		this.history = history;
	}
}
