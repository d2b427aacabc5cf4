package de.evmevan.welcome.history;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evmevan.welcome.R;
import de.evmevan.welcome.settings.config.ConfigParser;
import de.evmevan.welcome.ui.HistoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Log;

/**
 * History list UI.
 */
public class HistoryFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Set when the view is created and cleared in onDestroy, so other code can reach the live
	 * fragment.
	 */
	private static HistoryFragment instance;
	private LayoutInflater mInflater;
	private Handler mHandler = new Handler();
	private ListView historyLayout;
	private HistoryAdapter historyAdapter;
	private String historyUrl;
	private List<HistoryEntry> historyList;

	public static boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * @return null if not instanciated
	 */
	public static HistoryFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;

		// Inflate the layout from XML file
		View view = inflater.inflate(R.layout.history, container, false);

		historyLayout = (ListView) view.findViewById(R.id.history);
		historyLayout.setOnItemClickListener(this);

		instance = this;

		view.findViewById(R.id.title_history).setOnClickListener(this);
		// The first load waits 2000 ms. Tapping the title reloads immediately.
		refreshHistory(false, 2000);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_history:
			if (isInstanciated())
				refreshHistory(false, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		instance = null;

		unbindDrawables(historyLayout);
		super.onDestroy();
		System.gc();
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ImageView) {
			view.setOnClickListener(null);
		}

		// AdapterView children are managed by its adapter, and removeAllViews is unsupported on
		// it, so it is skipped.
		if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}

		System.gc();
	}

	public void refreshHistory(boolean missedCall, int delay) {
		historyUrl = ConfigParser.instance().getHistoryIP();

		// The delay runs on this fragment's UI-thread handler. The download then runs on a new
		// thread, and the display step goes back to the UI thread.
		Runnable delayedRunnable = new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						FragmentActivity activity = getActivity();

						// The fragment may be detached by the time the thread runs. In that case
						// nothing is fetched or shown.
						if (activity != null) {
							// download history info
							ConfigParser.instance().refreshHistory(activity);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									displayHistory();
								}
							});
						}
					}
				}).start();
			}
		};

		mHandler.postDelayed(delayedRunnable, delay);
	}

	/**
	 * Updates the current view
	 */
	private void displayHistory() {
		// Just to be sure : free as many things as possible before-hand
		unbindDrawables(historyLayout);

		final FragmentActivity activity = getActivity();

		if (activity != null) {
			// A new list and adapter are built on each refresh. The trash listeners remove rows
			// from this list.
			historyList = new ArrayList<HistoryEntry>();
			// Holds the lock on the shared history list while iterating, so code that synchronizes
			// on it cannot change it during the loop.
			synchronized (ConfigParser.instance().history) {
				for (final History h : ConfigParser.instance().history) {
					Log.e("Working on " + h.toString());

					// Create the entry
					final HistoryEntry entry = new HistoryEntry();
					entry.setDate(h.getDate() + "\n" + h.getTime());
					entry.setStation(h.getName());

					// Store first image and all others
					final String fileName = h.getFirstImageName();
					if (fileName != null) {
						// Is the image already downloaded ?
						if (isImageAlreadyDownloaded(fileName)) {
							entry.setPreview(getFileFromName(fileName));
						} else {
							try {
								final URL source = new URL(historyUrl + "/"
										+ fileName);

								// Download the first file
								Log.d("Downloading history image " + source);								
								storeAndDisplayTemporaryImage(fileName, source,
										entry);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
						}
					} else {
						entry.setPreview(null);
					}

					// Deletes on the server in the background but removes the row locally right
					// away, without waiting for the result.
					entry.setOnTrashListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Remove entry
							new Thread(new Runnable() {
								public void run() {
									h.deleteEntry(activity);
								}
							}).start();
							historyList.remove(entry);
							historyAdapter.notifyDataSetChanged();
						}
					});

					// Store all other images in the background
					storeTemporaryImages(h.getImagesNames());

					entry.setHistory(h);
					historyList.add(entry);
				}

				historyAdapter = new HistoryAdapter(historyList);
				historyLayout.setAdapter(historyAdapter);
			}
		}
	}

	/**
	 * Get the local cache file for a web-based fileName
	 * 
	 * @param fileName
	 *            name of the file on the server
	 * @return the local file, or null on error
	 */
	private File getFileFromName(String fileName) {
		File tempFile = null;
		try {
			// Only the last path segment is kept, so "a/b.jpg" is cached as "b.jpg". Files with
			// the same name in different folders share one cache file.
			if (fileName.contains("/")) {
				String[] split = fileName.split("/");
				fileName = split[split.length - 1];
			}

			// Generate same name locally
			File cacheDirectory = getActivity().getCacheDir();
			tempFile = new File(cacheDirectory, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempFile;
	}

	private boolean isImageAlreadyDownloaded(String fileName) {
		return getFileFromName(fileName).exists();
	}

	/**
	 * Downloads an image in the background, store it locally and display it as
	 * preview when the downloading the ended
	 * 
	 * @param fileName
	 * @param source
	 * @param entry
	 */
	private void storeAndDisplayTemporaryImage(final String fileName,
			final URL source, final HistoryEntry entry) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				storeTemporaryImage(fileName, source);

				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							entry.setPreview(getFileFromName(fileName));
							historyAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Downloads a list of images listed in {@link History} in the background
	 * and store them locally
	 * 
	 * @param pictures
	 *            list of images
	 */
	private void storeTemporaryImages(final List<String> pictures) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (pictures != null) {
					for (String pictureFileName : pictures) {
						URL source;
						try {
							source = new URL(historyUrl + "/" + pictureFileName);
							storeTemporaryImage(pictureFileName, source);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Download the source and save the image
	 * 
	 * @param fileName
	 *            name of the file on the server
	 * @param source
	 *            the URL to the image
	 */
	private synchronized void storeTemporaryImage(String fileName, URL source) {
		// If image is already downloaded, ignore it
		File tempFile = getFileFromName(fileName);
		// The method is synchronized, so this exists check and the write cannot interleave for two
		// threads writing the same cache file.
		if (tempFile != null && !tempFile.exists()) {

			try {
				ConfigParser cp = ConfigParser.instance();
				InputStream is = cp.openHttpsConnection(source.toString());

				// Convert the image to Bitmap
				Bitmap bm = BitmapFactory.decodeStream(is);
				// A reply that is no image leaves no cache file, so a later refresh fetches it again
				if (bm == null)
					throw new IOException("No image at " + source);
				FileOutputStream fos = new FileOutputStream(tempFile);
				// Every image is re-encoded as JPEG at quality 50, whatever the source format or
				// the cached file name.
				bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);

				fos.flush();
				fos.close();
				is.close();

				if (!bm.isRecycled())
					bm.recycle();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Display a file on a imageview
	 * 
	 * @param preview
	 *            ImageView to set the background
	 * @param file
	 *            image file
	 */
	private void setImage(ImageView preview, File file) {
		Drawable d = null;
		if (file != null)
			try {
				d = Drawable.createFromPath(file.getPath());
			} catch (OutOfMemoryError e) {
				// Free as many memory as possible, hope the file isn t too big
				System.gc();
			}
		// If decoding runs out of memory, d stays null and the placeholder image is shown.
		if (d != null)
			preview.setImageDrawable(d);
		else
			preview.setImageResource(R.drawable.noimage);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Display detailed view
		History h = (History) view.getTag();

		Intent intent = new Intent();
		intent.setClass(getActivity(), HistoryDetailActivity.class);
		intent.putExtra("History", h);
		startActivity(intent);
	}

	class HistoryAdapter extends BaseAdapter {
		private List<HistoryEntry> list;

		public HistoryAdapter(List<HistoryEntry> historyList) {
			// Keeps the list by reference, so rows removed from historyList disappear after
			// notifyDataSetChanged.
			list = historyList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows are fully rebound below, including the tag and the trash listener.
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.history_cell, parent, false);
			}

			HistoryEntry entry = (HistoryEntry) getItem(position);

			ImageView preview = (ImageView) view.findViewById(R.id.preview);
			TextView date = (TextView) view.findViewById(R.id.date);
			TextView station = (TextView) view.findViewById(R.id.station);
			ImageView trash = (ImageView) view.findViewById(R.id.trash);

			// Set the default images
			setImage(preview, entry.getPreview());

			// Set all the text values
			date.setText(entry.getDate());
			station.setText(entry.getStation());

			// Set the listener for the trash icon
			trash.setOnClickListener(entry.getTrashListener());

			// Store History as tag for the row click listener
			view.setTag(entry.getHistory());
			return view;
		}

	}

}
