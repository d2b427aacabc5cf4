/*
 * Stand-in for liblinphone's call parameters.
 */
package org.linphone.core;

/**
 * Holds only whether video is enabled, which is fixed when the params are created.
 */
public class LinphoneCallParams {
	private final boolean videoEnabled;

	LinphoneCallParams(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}
}
