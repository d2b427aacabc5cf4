/*
 * Drives NetworkSettingsActivity and BarcodeScannerActivity under Robolectric to check
 * provisioning of the SIP account. A typed address or a scanned QR code should store the
 * credentials in the default SharedPreferences, write the provisioning and certificate files, load
 * ConfigParser and register a proxy on the Linphone core. An empty address stores the credentials
 * and fetches nothing, and an unreachable gateway reports an error and leaves no proxy. A
 * connectivity broadcast moves the registration between the local and the global address depending
 * on the current SSID.
 */
package de.evmevan.welcome.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.evmevan.welcome.AppTest;
import de.evmevan.welcome.R;
import de.evmevan.welcome.settings.config.ConfigParser;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProvisioningTest extends AppTest {

	/**
	 * Every assertion on stored settings reads this default store, keyed by the app's string
	 * resources.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Throws ClassCastException if the id does not name an EditText.
	 */
	private String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void typedAddressProvisionsTheAccount() throws Exception {
		// The SSID is set before provisioning so it can be stored as the local network; Android
		// reports SSIDs in double quotes, hence the quoted value expected below.
		setSSID("Home");
		NetworkSettingsActivity settings = provision("anna", "secret");

		assertEquals(app.getString(R.string.provisioning_file_fetched), ShadowToast.getTextOfLatestToast());
		assertEquals("anna", prefs().getString(app.getString(R.string.pref_username_key), null));
		assertEquals("secret", prefs().getString(app.getString(R.string.pref_passwd_key), null));
		assertTrue(new File(app.getString(R.string.provisioning_file_path)).exists());
		assertEquals("\"Home\"", prefs().getString(app.getString(R.string.pref_local_network_ssid_key), null));

		ConfigParser parser = ConfigParser.instance();
		// The served sample configuration is expected to list two cameras.
		assertEquals(2, parser.getCameras().size());
		assertTrue(parser.getUser().isOpenDoorAuthorized());
		LinphoneProxyConfig proxy = LinphoneManager.getLc().getDefaultProxyConfig();
		assertEquals("sip:127.0.0.1:5060", proxy.getProxy());
		assertTrue(proxy.isRegistered());
		assertTrue(new File(app.getString(R.string.tls_cert_file_path)).length() > 0);
		assertTrue(new File(app.getString(R.string.der_cert_file_path)).length() > 0);

		assertEquals("127.0.0.1", text(settings, R.id.adapterIP));
		// Save must be enabled again once provisioning has ended; the unreachable-gateway test
		// checks the same after a failure.
		assertTrue(settings.findViewById(R.id.save).isEnabled());

		// Cancel puts the saved values back
		((EditText) settings.findViewById(R.id.sipUsername)).setText("ben");
		settings.findViewById(R.id.cancel).performClick();
		// Runs the work posted to the main looper so the restored text is in place before it is
		// read.
		shadowOf(settings.getMainLooper()).idle();
		assertEquals("anna", text(settings, R.id.sipUsername));
	}

	@Test
	public void emptyAddressStoresTheCredentialsAndFetchesNothing() throws Exception {
		// setupActivity takes the activity through create, start and resume, so its views are
		// ready to edit.
		NetworkSettingsActivity settings = Robolectric.setupActivity(NetworkSettingsActivity.class);
		((EditText) settings.findViewById(R.id.sipUsername)).setText("ben");
		((EditText) settings.findViewById(R.id.sipPassword)).setText("pw");
		settings.findViewById(R.id.save).performClick();
		shadowOf(settings.getMainLooper()).idle();

		assertEquals("ben", prefs().getString(app.getString(R.string.pref_username_key), null));
		// No toast at all shows that no fetch was started or reported for an empty address.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(new File(app.getString(R.string.provisioning_file_path)).exists());
		assertTrue(settings.findViewById(R.id.save).isEnabled());
	}

	@Test
	public void unreachableGatewayShowsTheErrorAndEnablesSave() throws Exception {
		// The fetch below must find no server on the port.
		gateway.stop();
		NetworkSettingsActivity settings = provision("anna", "secret");
		// A gateway on port 18080 serving stubs/gateway/sample is started again only after the
		// failed fetch, so the field once more holds a running server.
		gateway = new gateway.Gateway(18080, new File("stubs/gateway/sample"));

		assertEquals(app.getString(R.string.provisioning_file_error), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.findViewById(R.id.save).isEnabled());
		// A failed fetch must leave the core without a default proxy.
		assertNull(LinphoneManager.getLc().getDefaultProxyConfig());
	}

	@Test
	public void qrCodeProvisionsTheAccount() throws Exception {
		// The controller is kept so the same activity can receive the scanner's result later.
		ActivityController<NetworkSettingsActivity> controller = Robolectric.buildActivity(NetworkSettingsActivity.class).setup();
		NetworkSettingsActivity settings = controller.get();
		settings.findViewById(R.id.barcodeReader).performClick();
		// Clicking the reader must start the scanner for a result; this intent is passed back
		// unchanged when the result is delivered.
		Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());

		// The camera's preview shows the gateway's QR code
		BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
		SurfaceView surface = (SurfaceView) scanner.findViewById(R.id.camera);
		SurfaceHolder holder = surface.getHolder();
		// Robolectric never creates the surface by itself, so each callback the scanner registered
		// is told by hand that the surface exists; the camera field is read right after.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Reads the scanner's private field by name, so renaming that field breaks this test.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 preview frame, such as the default NV21, holds a full-size luminance plane
		// plus half as many chroma bytes: a 640x480 preview gives 640*480*3/2 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 255 makes the whole luminance plane white, so only the QR modules drawn next are dark.
		Arrays.fill(frame, (byte) 255);
		// The scanned text carries the URL, user and password separated by spaces, drawn as a
		// 200x200 matrix.
		BitMatrix qr = new QRCodeWriter().encode("URL=http://" + GATEWAY + "/config.ini USER=anna PW=secret",
				BarcodeFormat.QR_CODE, 200, 200);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// Writes into the top-left 200x200 pixels of the luminance plane, stepping rows by
				// the preview width; dark modules become 0. The preview must be at least 200
				// pixels wide and tall, or the rows overlap or run past the array.
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		// Hands the frame to the preview callback the scanner installed, as if the camera had
		// captured it.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(scanner.isFinishing());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// Only the URL part of the scanned text comes back in the result.
		assertEquals("http://" + GATEWAY + "/config.ini", result.getStringExtra("URL"));

		// Kept to check that provisioning by QR code replaces the core.
		LinphoneCore before = LinphoneManager.getLc();
		// Clears earlier toasts so the wait below reacts only to a toast from this provisioning.
		ShadowToast.reset();
		// Delivers the scanner's result to the settings activity as its activity result.
		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, result);
		// Polls until a toast is shown, which ends provisioning in this test.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertNotSame(before, LinphoneManager.getLc());
		assertTrue(prefs().getBoolean(app.getString(R.string.pref_echo_cancellation_key), false));
		assertEquals(app.getString(R.string.provisioning_file_fetched), ShadowToast.getTextOfLatestToast());
		assertEquals("anna", ConfigParser.instance().getSIPUsername());
		assertTrue(LinphoneManager.getLc().getDefaultProxyConfig().isRegistered());
	}

	@Test
	public void networkChangeMovesTheRegistration() throws Exception {
		setSSID("Home");
		provision("anna", "secret");
		assertEquals("sip:127.0.0.1:5060", LinphoneManager.getLc().getDefaultProxyConfig().getProxy());

		setSSID("Elsewhere");
		// The connectivity broadcast makes the registration be redone for the new SSID; idling the
		// main looper delivers it before the proxy is read.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(app.getMainLooper()).idle();
		assertEquals("sip:localhost:5061", LinphoneManager.getLc().getDefaultProxyConfig().getProxy());

		setSSID("Home");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(app.getMainLooper()).idle();
		assertEquals("sip:127.0.0.1:5060", LinphoneManager.getLc().getDefaultProxyConfig().getProxy());
	}
}
