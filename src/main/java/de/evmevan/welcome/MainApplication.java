/*
 * On process start, creates the ConfigParser singleton and starts the SIP manager and its service.
 * It registers both the parser and itself as call-state listeners, parses the saved provisioning
 * file if one exists, and copies the bundled ringtones into the files folder. After that,
 * onCallStateChanged opens the video call screen for an incoming call. It uses the ringing flag to
 * track whether the call was answered, so a call that ends or fails while still ringing is
 * reported to ConfigParser as terminated.
 */
package de.evmevan.welcome;

import android.app.Application;
import android.content.Intent;

import de.evmevan.welcome.settings.config.ConfigParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.Log;

/**
 * The start: joins the configuration, the SIP manager and the screens.
 */
public class MainApplication extends Application implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	/**
	 * Raw ringtone resources. Each is copied to a file in the files folder named by its resource
	 * entry name, for example ringtone_03_1600.
	 */
	private static final int[] RINGTONES = { R.raw.ringtone_01_1600, R.raw.ringtone_02_1600, R.raw.ringtone_03_1600,
			R.raw.ringtone_04_1600, R.raw.ringtone_05_1600 };

	/**
	 * Set while the door station's call rings and nobody has answered it.
	 */
	private boolean ringing = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Creates the parser before any ConfigParser.instance() call below. StartTest expects a
		// different instance after each onCreate.
		new ConfigParser();
		LinphoneManager.createAndStart(this, LinphoneService.instance());
		startService(new Intent(this, LinphoneService.class));
		LinphoneManager.addListener(ConfigParser.instance());
		LinphoneManager.addListener(this);

		// Cameras, users, history and the SIP registration of the last provisioning
		File provisioning = new File(getString(R.string.provisioning_file_path));
		// Without a saved file the app starts unprovisioned. A parse failure is only logged and
		// the start goes on.
		if (provisioning.exists()) {
			try {
				ConfigParser.instance().parse(this, provisioning.getPath());
			} catch (IOException e) {
				Log.e(e, "Unable to parse the provisioning file");
			}
		}

		// RingtoneSettingsActivity plays the ringtones from the files folder
		for (int ringtone : RINGTONES) {
			File file = new File(getFilesDir(), getResources().getResourceEntryName(ringtone));
			// An existing file is kept, so a ringtone is copied only while its file is missing.
			if (!file.exists()) {
				try {
					InputStream in = getResources().openRawResource(ringtone);
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					int len;
					// Copies in chunks of up to 4096 bytes until read signals the end of the
					// stream.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} catch (IOException e) {
					// A failed copy is logged and the loop moves on to the next ringtone.
					Log.e(e, "Unable to copy the ringtone ", file);
				}
			}
		}
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		// Marks the call as ringing. The call screen is started only if it is not already visible,
		// and NEW_TASK is required because an Application context has no task of its own.
		if (state == LinphoneCall.State.IncomingReceived) {
			ringing = true;
			if (!VideoCallActivity.isVisible()) {
				startActivity(new Intent(this, VideoCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} else if (state == LinphoneCall.State.Connected) {
			// Once answered, the call no longer counts as missed when it ends.
			ringing = false;
		} else if (ringing && (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error)) {
			ringing = false;
			ConfigParser.instance().setTerminatedCall();
		}
	}
}
