/*
 * Scans a QR code from the camera preview and hands its text to ConfigParser, which stores the SIP
 * account and returns the provisioning URL. That URL goes back to the caller as the "URL" extra
 * with RESULT_OK. The camera is opened once the preview surface exists and released when the
 * surface is destroyed. Every preview frame in between is tried as a QR code until one decodes.
 */
package de.evmevan.welcome.settings;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.evmevan.welcome.R;
import de.evmevan.welcome.abstractactivities.NoRotationSuperActivity;
import de.evmevan.welcome.settings.config.ConfigParser;

import java.io.IOException;

import org.linphone.core.Log;

/**
 * Reads the gateway's QR code ("URL=... USER=... PW=...") from the camera preview, stores the SIP account
 * and returns the provisioning URL as extra "URL".
 */
public class BarcodeScannerActivity extends NoRotationSuperActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Set only between surfaceCreated and surfaceDestroyed, and null otherwise.
	 */
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_scanner);
		((SurfaceView) findViewById(R.id.camera)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opening waits for surfaceCreated because the preview needs the surface holder.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// A failure here is only logged. The callback and the preview are still set up.
			Log.e(e, "Unable to show the camera preview");
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The null check makes a repeated destroy harmless. The callback is removed before
		// stopping, so no frame reaches a released camera.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is needed to interpret the raw frame bytes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		// The crop is the whole frame (left 0, top 0, full width and height) and is not mirrored.
		// For example, a 640x480 preview reads the first 307200 bytes.
		try {
			// The preview is NV21: its first width * height bytes are the luminance
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (ReaderException e) {
			return; // no QR code in this frame
		}
		// Removed at once, so no later frame is decoded after a code has been read.
		camera.setPreviewCallback(null);
		String url = ConfigParser.instance().parseQRCodeSetSIPAccountAndReturnURL(this, text);
		setResult(RESULT_OK, new Intent().putExtra("URL", url));
		// Ends the scan. The caller reads the URL from the result intent.
		finish();
	}
}
