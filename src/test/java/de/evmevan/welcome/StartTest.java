/*
 * Tests the launcher and the app start. Each launcher row must open its screen, and the ringtones
 * must be copied. A restart must parse the saved provisioning again. A door-station call must open
 * the call screen and count as missed only when nobody answers it.
 */
package de.evmevan.welcome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.evmevan.welcome.history.HistoryActivity;
import de.evmevan.welcome.settings.NetworkSettingsActivity;
import de.evmevan.welcome.settings.RingtoneSettingsActivity;
import de.evmevan.welcome.settings.SystemSettingsActivity;
import de.evmevan.welcome.settings.config.ConfigParser;

import java.io.File;

import org.junit.Test;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

	/**
	 * Clicks a launcher row and returns the intent it started, read from the activity's shadow.
	 */
	private Intent open(MainActivity launcher, int row) {
		launcher.findViewById(row).performClick();
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void launcherRowsOpenTheirScreens() {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		StringBuilder rows = new StringBuilder();
		for (int row : new int[] { R.id.history, R.id.networkSettings, R.id.systemSettings, R.id.ringtoneSettings,
				R.id.levelPushButtonRingtoneSettings }) {
			rows.append(" | ").append(((TextView) launcher.findViewById(row)).getText());
		}
		System.out.println("Launcher rows" + rows);
		// The row texts in order, each preceded by " | ". The expected words come from the app's
		// string resources.
		assertEquals(" | History | Gateway | System | Ringtone | Floor doorbell ringtone", rows.toString());
		assertEquals(HistoryActivity.class.getName(), open(launcher, R.id.history).getComponent().getClassName());
		assertEquals(NetworkSettingsActivity.class.getName(), open(launcher, R.id.networkSettings).getComponent().getClassName());
		assertEquals(SystemSettingsActivity.class.getName(), open(launcher, R.id.systemSettings).getComponent().getClassName());
		Intent ringtone = open(launcher, R.id.ringtoneSettings);
		assertEquals(RingtoneSettingsActivity.class.getName(), ringtone.getComponent().getClassName());
		// The default of true makes the check fail if the extra is missing, just as the default of
		// false does on the next line.
		assertFalse(ringtone.getBooleanExtra("LevelPushButtonRingtone", true));
		assertTrue(open(launcher, R.id.levelPushButtonRingtoneSettings).getBooleanExtra("LevelPushButtonRingtone", false));
		// The ringtone copied by MainApplication.onCreate exists and is not empty.
		assertTrue(new File(app.getFilesDir(), "ringtone_03_1600").length() > 0);
	}

	@Test
	public void aNewStartParsesTheSavedProvisioning() throws Exception {
		provision("anna", "secret");

		// The process ends and Android starts the app again
		LinphoneManager.removeListener(ConfigParser.instance());
		LinphoneManager.removeListener((MainApplication) app);
		LinphoneManager.destroy();
		// Kept to show that onCreate replaces the parser with a new one.
		ConfigParser before = ConfigParser.instance();
		// Runs onCreate again on the same Application. The provisioning file saved by provision is
		// still there and gets parsed.
		app.onCreate();

		assertNotSame(before, ConfigParser.instance());
		// The station with id 2 is named only in the saved provisioning, so its name shows the
		// file was parsed. The registration check shows the SIP account was restored.
		assertEquals("Garden gate", ConfigParser.instance().getCameraByID(2).getName());
		assertTrue(LinphoneManager.getLc().getDefaultProxyConfig().isRegistered());
	}

	@Test
	public void doorStationCallOpensTheCallAndAnUnansweredOneIsMissed() throws Exception {
		provision("anna", "secret");
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();

		LinphoneCall call = LinphoneManager.getLc().receiveCall(FRONT_DOOR);
		// The call screen is started by the application, so the intent is read from the app's
		// shadow, not the launcher's.
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoCallActivity.class.getName(), video.getComponent().getClassName());
		assertTrue((video.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		LinphoneManager.getLc().terminateCall(call);
		// Pausing and resuming reruns onResume, which reads the missed count again.
		launcher.pause().resume();
		TextView history = (TextView) launcher.get().findViewById(R.id.history);
		assertEquals("History (1)", history.getText().toString());

		// An answered call is not missed
		call = LinphoneManager.getLc().receiveCall(FRONT_DOOR);
		// Accepting makes the call Connected, which clears MainApplication's ringing flag, so
		// ending the call adds no missed call.
		LinphoneManager.getInstance().acceptCall(call);
		LinphoneManager.getLc().terminateCall(call);
		assertEquals(1, ConfigParser.instance().getMissedCalls());

		// Tapping the history row clears the count, and after the next onResume the label shows no
		// number.
		history.performClick();
		launcher.pause().resume();
		assertEquals("History", history.getText().toString());
	}
}
