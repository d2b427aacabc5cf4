/*
 * Shows the launcher screen, whose rows each start another screen, and labels the history row with
 * the missed-call count that ConfigParser keeps. onCreate wires all five rows to the one onClick.
 * onResume refreshes the label each time the screen comes back. Tapping the history row resets the
 * count before the history opens.
 */
package de.evmevan.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.evmevan.welcome.abstractactivities.NoRotationSuperActivity;
import de.evmevan.welcome.history.HistoryActivity;
import de.evmevan.welcome.settings.NetworkSettingsActivity;
import de.evmevan.welcome.settings.RingtoneSettingsActivity;
import de.evmevan.welcome.settings.SystemSettingsActivity;
import de.evmevan.welcome.settings.config.ConfigParser;

/**
 * The launcher: the history, with its missed calls, and the settings.
 */
public class MainActivity extends NoRotationSuperActivity implements View.OnClickListener {
	/**
	 * Kept as a field because onResume rewrites its text every time the screen returns.
	 */
	private TextView history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		history = (TextView) findViewById(R.id.history);
		history.setOnClickListener(this);
		findViewById(R.id.networkSettings).setOnClickListener(this);
		findViewById(R.id.systemSettings).setOnClickListener(this);
		findViewById(R.id.ringtoneSettings).setOnClickListener(this);
		findViewById(R.id.levelPushButtonRingtoneSettings).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int missedCalls = ConfigParser.instance().getMissedCalls();
		// Example: 3 missed calls give the history string followed by " (3)". With 0 the plain
		// string stays, so the number disappears once the count is cleared.
		history.setText(missedCalls > 0 ? getString(R.string.history) + " (" + missedCalls + ")" : getString(R.string.history));
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.history:
			// Cleared before the history opens, so the next onResume shows the label without a
			// count.
			ConfigParser.instance().clearMissedCalls();
			intent.setClass(this, HistoryActivity.class);
			break;
		case R.id.networkSettings:
			intent.setClass(this, NetworkSettingsActivity.class);
			break;
		case R.id.systemSettings:
			intent.setClass(this, SystemSettingsActivity.class);
			break;
		case R.id.ringtoneSettings:
		case R.id.levelPushButtonRingtoneSettings:
			intent.setClass(this, RingtoneSettingsActivity.class);
			// Both ringtone rows open the same screen, and the boolean extra is true only for the
			// level push-button row. StartTest checks both values.
			intent.putExtra("LevelPushButtonRingtone", v.getId() == R.id.levelPushButtonRingtoneSettings);
			break;
		default:
			// Any other view starts nothing.
			return;
		}
		startActivity(intent);
	}
}
