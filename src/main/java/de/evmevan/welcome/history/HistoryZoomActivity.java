/*
 * Shows one history picture full-screen, taken as a URI from the "Picture" string extra, and lets
 * the user save it. The save button copies the file on a background thread into a subfolder of the
 * public Pictures directory. It then registers the copy with the media scanner so it appears in
 * the gallery. A Client holds the scanner connection and drives it: it scans on connect and
 * disconnects when the scan completes.
 */
package de.evmevan.welcome.history;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import de.evmevan.welcome.R;
import de.evmevan.welcome.abstractactivities.NoRotationSuperActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.linphone.core.Log;

public class HistoryZoomActivity extends NoRotationSuperActivity {
	Uri pictureUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_zoom);

		// Without the extra, pictureUri stays null and the image view keeps its layout content.
		if (getIntent() != null && getIntent().getExtras() != null) {
			String picture = getIntent().getExtras().getString("Picture");
			if (picture != null) {
				Log.d("showing picture " + picture);
				ImageView image = (ImageView) findViewById(R.id.image);
				pictureUri = Uri.parse(picture);
				image.setImageURI(pictureUri);
			}
		}

		ImageView save = (ImageView) findViewById(R.id.historysave);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						try {
							// If possible, copy file to pictures directory and
							// add it to the gallery
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								// Copy image to pictures
								File sourceFile = new File(
										pictureUri.getPath());

								// The destination is Pictures, then the picture_path string
								// folder, then the last segment of the source URI; mkdirs creates
								// missing folders and does nothing if they already exist.
								File pictureDirectory = Environment
										.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
								String pictureFolder = getString(R.string.picture_path);
								File destinationDirectory = new File(
										pictureDirectory + "/" + pictureFolder);
								destinationDirectory.mkdirs();
								File destinationFile = new File(
										destinationDirectory.getAbsolutePath()
												+ "/"
												+ pictureUri.getLastPathSegment());
								Log.d("copy "
										+ sourceFile.getAbsolutePath()
										+ " to "
										+ destinationFile.getAbsolutePath());

								// Actually copy
								InputStream in = new FileInputStream(sourceFile);
								OutputStream out = new FileOutputStream(
										destinationFile);
								byte[] buf = new byte[4096];
								int len;
								// read returns -1 at the end of the stream, which ends the copy;
								// each pass writes only the len bytes actually read.
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}

								// Cleanup
								in.close();
								out.close();

								addImageToGallery(destinationFile.getPath(),
										null);
							} else {
								Log.e("Can't take a snapshot, media is not mounted");
							}
						} catch (Exception e) {
							// Any failure here, such as a missing source file, is only logged; the
							// user gets no feedback.
							Log.d(e.getMessage());
						}
					}
				}).start();

			}
		});

	}

	public void addImageToGallery(final String path, final String mimeType) {
		final Client client = new Client(path, mimeType);
		final MediaScannerConnection connection = new MediaScannerConnection(
				this, client);
		// The connection must be set before connect, because the client's connected callback uses
		// it to start the scan.
		client.connection = connection;
		connection.connect();
	}

	private static final class Client implements
			MediaScannerConnection.MediaScannerConnectionClient {
		private final String path;
		private final String mimeType;
		MediaScannerConnection connection;

		public Client(final String path, final String mimeType) {
			this.path = path;
			this.mimeType = mimeType;
		}

		@Override
		public void onMediaScannerConnected() {
			connection.scanFile(path, mimeType);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			connection.disconnect();
		}
	}
}
