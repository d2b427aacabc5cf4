/*
 * Stand-in for liblinphone's Android service: it keeps its instance while Android runs it and stores the
 * call ringtone. The stand-in core rings no ringtone when a call comes in.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import de.evmevan.welcome.R;

public class LinphoneService extends Service {
	private static LinphoneService instance;

	public static LinphoneService instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Makes the file at this path the call ringtone.
	 */
	public void changeRingtone(String ringtone) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(getString(R.string.pref_audio_ringtone), ringtone).commit();
	}
}
