package de.evmevan.welcome.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.evmevan.welcome.R;
import de.evmevan.welcome.abstractactivities.NoRotationSuperActivity;
import de.evmevan.welcome.settings.config.ConfigParser;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.Log;

/**
 * This activity is responsible for network settings. It fetches the
 * provisioning file from the gateway, saves the local network SSID, parses the
 * provisioning file, downloads the certificates and sets the TLS certificate
 * in the Linphone library.
 * 
 * The XML layout file can be found in res/layout/network_settings.xml
 * 
 */
public class NetworkSettingsActivity extends NoRotationSuperActivity implements View.OnClickListener, LinphoneManager.EcCalibrationListener {

	// Intent id for the barcode reader
	private static final int BARCODE_READER = 0xa6;

	private EditText adapterIP, username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_settings);
		
		// Set listener
		findViewById(R.id.barcodeReader).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// Get edit text views
		adapterIP = (EditText) findViewById(R.id.adapterIP);
		username = (EditText) findViewById(R.id.sipUsername);
		password = (EditText) findViewById(R.id.sipPassword);

		displaySavedValues();
	}

	private void fetchProvisioningFileAndSaveIt(final String stringUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Download the provisioning file and save it
					Log.d("Trying to fetch configuration from " + stringUrl);
					URL url = new URL(stringUrl);
					BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
					OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(getString(R.string.provisioning_file_path)));

					String configLine;
					while ((configLine = br.readLine()) != null) {
						osw.write(configLine + "\n");
					}
					br.close();
					osw.close();

					// In order to display some values in the
					// gateway settings, override the old
					// config file with the new one
					if (ConfigParser.instance() != null) {
								
						// Set network SSID
						WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiInfo myWifiInfo = myWifiManager.getConnectionInfo(); 
						ConfigParser.instance().saveLocalNetworkSSID(NetworkSettingsActivity.this, myWifiInfo.getSSID());
						
						// Parse configuration file
						ConfigParser.instance().parse(NetworkSettingsActivity.this, getString(R.string.provisioning_file_path));
						displaySavedValues();
						
						// Download the DER certificate
						String derCert = ConfigParser.instance().getDERCertificate();
						downloadCertificate(derCert, getString(R.string.der_cert_file_path));

						// Download the TLS certificate
						String cert = ConfigParser.instance().getTLSCertificate();
						downloadCertificate(cert, getString(R.string.tls_cert_file_path));
						LinphoneManager.getLc().setRootCA(getString(R.string.tls_cert_file_path));
					}

					// Call the downloadFinished method from
					// within the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadFinished(true);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadFinished(false);
						}
					});
				}
			}
		}).start();
	}

	private void downloadCertificate(String cert, String location) throws Exception {
		// If we have a certificate (and thus want to use TLS)
		if (cert != null) {
			URL certificate = new URL(cert);
			InputStream in = certificate.openStream();
			OutputStream out = new FileOutputStream(location);
			int len = 0;
			byte[] buf = new byte[4096];
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			Log.d("Certificate = " + certificate + " loaded successfully");
			ConfigParser.instance().initCertificates(NetworkSettingsActivity.this);
		} else {
			Log.d("No certificate given");
		}
	}

	private void displaySavedValues() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConfigParser parser = ConfigParser.instance();
				if (parser != null) {
					adapterIP.setText(parser.getGatewayIP());
					username.setText(parser.getSIPUsername());
					password.setText(parser.getSIPPassword());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.barcodeReader:
			startActivityForResult(new Intent().setClass(this, BarcodeScannerActivity.class), BARCODE_READER);
			break;
		case R.id.cancel:
			displaySavedValues();
			break;
		case R.id.save:
			// Load all text fields
			String adapterIPValue = adapterIP.getText().toString();
			String usernameValue = username.getText().toString();
			String passwordValue = password.getText().toString();

			if (ConfigParser.instance() != null) {
				// Parse new account with login/password
				ConfigParser.instance().parseQRCodeSetSIPAccountAndReturnURL(getApplicationContext(), "USER=" + usernameValue + " PW=" + passwordValue);

				// Fetch provisioning file
				if (adapterIPValue != null && !adapterIPValue.equals("")) {
					findViewById(R.id.save).setEnabled(false);
					fetchProvisioningFileAndSaveIt("http://" + adapterIPValue + "/config.ini");
				}
			}
			break;
		default:
			break;
		}
	}

	public void downloadFinished(boolean success) {
		if (success) {
			Toast.makeText(this, getString(R.string.provisioning_file_fetched), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.provisioning_file_error), Toast.LENGTH_LONG).show();
		}
		findViewById(R.id.save).setEnabled(true);
	}

	// ======================================
	// SIP Echo Calibration
	// ======================================

	@Override
	public void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delay_ms) {
		// Save Calibration settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		Log.d("EC delay = " + delay_ms);
		if (status == LinphoneCore.EcCalibratorStatus.DoneNoEcho) {
			editor.putBoolean(getString(R.string.pref_echo_cancellation_key), false);
		} else if (status == LinphoneCore.EcCalibratorStatus.Done || status == LinphoneCore.EcCalibratorStatus.Failed) {
			editor.putBoolean(getString(R.string.pref_echo_cancellation_key), true);
		}
		editor.commit();
	}

	/**
	 * Result of the barcode scanner. Restarts Linphone, calibrates the echo
	 * canceller and fetches the provisioning file from the scanned URL.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BARCODE_READER && resultCode == Activity.RESULT_OK) {
			LinphoneManager.destroy();
			LinphoneManager.createAndStart(getApplicationContext(), LinphoneService.instance());

			// Echo Canceller Calibration
			try {
				LinphoneManager.getInstance().startEcCalibration(NetworkSettingsActivity.this);
			} catch (LinphoneCoreException e) {
				Log.e(e, "Unable to calibrate EC");
			}

			// Fetch provisioning file
			String url = data.getExtras().getString("URL");
			fetchProvisioningFileAndSaveIt(url);
		}
	}
}
