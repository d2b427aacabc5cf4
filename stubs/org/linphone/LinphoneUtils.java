/*
 * Stand-in for liblinphone's Android helpers: the volume keys change the call volume of the host's audio.
 */
package org.linphone;

import android.media.AudioManager;
import android.view.KeyEvent;

public final class LinphoneUtils {

	/**
	 * @return true when the key was a volume key and the call volume was changed
	 */
	public static boolean onKeyVolumeAdjust(int keyCode) {
		if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
				|| !LinphoneManager.isInstanciated()) {
			return false;
		}
		LinphoneManager.getInstance().audio().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI);
		return true;
	}
}
