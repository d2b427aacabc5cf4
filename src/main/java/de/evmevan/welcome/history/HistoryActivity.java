/*
 * Hosts the history screen: it only inflates the history_activity layout and inherits the portrait
 * lock for screens that are not extra large.
 */
package de.evmevan.welcome.history;

import android.os.Bundle;

import de.evmevan.welcome.R;
import de.evmevan.welcome.abstractactivities.NoRotationSuperFragmentActivity;

/**
 * History activity
 *
 */
public class HistoryActivity extends NoRotationSuperFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);
	}

}
