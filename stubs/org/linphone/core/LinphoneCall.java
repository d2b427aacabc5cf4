/*
 * Stand-in for liblinphone's call: a door station's video call, whose state the stand-in core moves.
 */
package org.linphone.core;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class LinphoneCall {

	public enum State {
		Idle, IncomingReceived, CallIncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
		OutgoingEarlyMedia, Connected, StreamsRunning, Error, CallEnd, CallReleased
	}

	private final LinphoneAddress remoteAddress;
	State state = State.Idle;
	private final float[] zoom = { 1, 0.5f, 0.5f };

	LinphoneCall(LinphoneAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public State getState() {
		return state;
	}

	/**
	 * A door station always sends video.
	 */
	public LinphoneCallParams getCurrentParamsCopy() {
		return new LinphoneCallParams(true);
	}

	/**
	 * Saves the shown frame as a JPEG file; the stand-in receives no frames, so it is black.
	 */
	public void takeSnapshot(String path) {
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		try {
			FileOutputStream out = new FileOutputStream(path);
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e(e);
		}
	}

	public synchronized void zoomVideo(float factor, float centerX, float centerY) {
		zoom[0] = factor;
		zoom[1] = centerX;
		zoom[2] = centerY;
	}

	/**
	 * @return the zoom factor and the centre's x and y, as fractions of the picture
	 */
	public synchronized float[] getZoom() {
		return zoom.clone();
	}
}
