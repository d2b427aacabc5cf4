/*
 * Base of the Robolectric tests. Before each test it takes the application Android created and
 * starts a Gateway HTTP server on port 18080 serving the sample folder. After each test it stops
 * the server, unhooks and destroys the SIP manager, and deletes the provisioning, history and
 * certificate files so the next test starts unprovisioned. Subclasses use waitFor to let
 * background work finish, setSSID to set the reported Wi-Fi, and provision to type and save the
 * gateway settings.
 */
package de.evmevan.welcome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import de.evmevan.welcome.settings.NetworkSettingsActivity;
import de.evmevan.welcome.settings.config.ConfigParser;

import gateway.Gateway;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app as Android starts it (MainApplication), beside the gateway stand-in on 127.0.0.1:18080 serving the
 * sample folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Must match the port given to Gateway in startGateway.
	 */
	protected static final String GATEWAY = "127.0.0.1:18080";
	protected static final String FRONT_DOOR = "sip:frontdoor@127.0.0.1";

	protected Application app;
	protected Gateway gateway;

	@Before
	public void startGateway() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The folder path is resolved against the directory the tests run in.
		gateway = new Gateway(18080, new File("stubs/gateway/sample"));
	}

	@After
	public void stopAll() {
		gateway.stop();
		// Removes the listeners MainApplication.onCreate added and then destroys the manager, so
		// the next test builds everything from scratch.
		LinphoneManager.removeListener(ConfigParser.instance());
		LinphoneManager.removeListener((MainApplication) app);
		LinphoneManager.destroy();
		// Deleting these files keeps one test's provisioning and history from being parsed at the
		// next start.
		for (int path : new int[] { R.string.provisioning_file_path, R.string.hisotry_file_path,
				R.string.tls_cert_file_path, R.string.der_cert_file_path }) {
			new File(app.getString(path)).delete();
		}
	}

	/** Runs the main looper until the condition holds; background threads go on meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of idling the main looper and sleeping 20 ms each, about 10 s in all.
		// The final assert fails the test if the condition still does not hold.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("waited 10 s", condition.call());
	}

	protected void setSSID(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Replaces the connection info the WifiManager reports, so code that reads the SSID sees
		// the given one.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Typed provisioning in the gateway settings, as the user does it; returns the open screen. */
	protected NetworkSettingsActivity provision(String user, String password) throws Exception {
		NetworkSettingsActivity settings = Robolectric.setupActivity(NetworkSettingsActivity.class);
		((EditText) settings.findViewById(R.id.adapterIP)).setText(GATEWAY);
		((EditText) settings.findViewById(R.id.sipUsername)).setText(user);
		((EditText) settings.findViewById(R.id.sipPassword)).setText(password);
		// Cleared so the wait below sees only a toast produced by this save.
		ShadowToast.reset();
		settings.findViewById(R.id.save).performClick();
		// Any toast after the save is taken as the end of provisioning.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return settings;
	}
}
