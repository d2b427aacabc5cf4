/*
 * Shows one history entry that arrives as a serialized History extra. Its name and date are set as
 * text, and one ImageView is added per picture name, loaded from the app's cache folder. Each
 * image keeps its file path as its tag. The shared onClick passes that path to HistoryZoomActivity
 * as the "Picture" extra.
 */
package de.evmevan.welcome.history;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evmevan.welcome.R;
import de.evmevan.welcome.abstractactivities.NoRotationSuperActivity;

import java.io.File;

/**
 * One history entry: its station, its date and its pictures from the cache folder. A picture opens
 * {@link HistoryZoomActivity}.
 */
public class HistoryDetailActivity extends NoRotationSuperActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_detail);

		// The starting intent must carry the History under the key "History", otherwise this line
		// fails.
		History h = (History) getIntent().getExtras().getSerializable("History");
		((TextView) findViewById(R.id.title_history_detail)).setText(h.getName());
		((TextView) findViewById(R.id.date)).setText(h.getDateTime());

		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		for (String fileName : h.getImagesNames()) {
			// Cached under the last path segment, as HistoryFragment stores it
			String picture = new File(getCacheDir(), fileName.substring(fileName.lastIndexOf('/') + 1)).getPath();
			ImageView image = new ImageView(this);
			image.setImageURI(Uri.parse(picture));
			// The tag is the only link from a tapped image back to its file path in onClick.
			image.setTag(picture);
			image.setOnClickListener(this);
			// Images follow the layout's own children. HistoryTest counts 2 fixed views plus one
			// view per picture.
			layout.addView(image);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, HistoryZoomActivity.class);
		intent.putExtra("Picture", (String) v.getTag());
		startActivity(intent);
	}
}
