/*
 * Lets the user pick one of five ringtones, marks the one already stored as selected, and plays
 * the choice once as a preview. A boolean intent extra switches the screen between two uses: in
 * level push button mode the chosen path is written to shared preferences, otherwise it is handed
 * to LinphoneService. onCreate registers this activity as both click and check listener on every
 * menu. onClick clears the menus, marks and stores the tapped one, then previews it. A single
 * MediaPlayer field is reused across taps and released in onDestroy.
 */
package de.evmevan.welcome.settings;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import de.evmevan.welcome.R;
import de.evmevan.welcome.abstractactivities.NoRotationSuperActivity;
import de.evmevan.welcome.ui.RadioSettingMenu;

import java.io.FileInputStream;
import java.io.IOException;

import org.linphone.LinphoneService;

public class RingtoneSettingsActivity extends NoRotationSuperActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Set from the "LevelPushButtonRingtone" intent extra; it picks which preference key is read,
	 * and whether a new choice goes to preferences or to LinphoneService. The launching intent
	 * must carry an extras bundle, since getExtras() is used without a check.
	 */
	private boolean isLevelPushButtonRingtoneSettings = false;
	RadioSettingMenu ringtone1, ringtone2, ringtone3, ringtone4, ringtone5;
	/**
	 * Player of the last previewed ringtone; null until the first tap.
	 */
	MediaPlayer mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_settings);

		// Is this ringtone settings activity used for the
		// level push button ringtone?
		isLevelPushButtonRingtoneSettings = getIntent().getExtras().getBoolean("LevelPushButtonRingtone");

		// Get the ringtone radio menus
		ringtone1 = (RadioSettingMenu) findViewById(R.id.ringtone1);
		ringtone1.setOnClickListener(this);
		ringtone1.setOnCheckChangeListener(this);
		ringtone2 = (RadioSettingMenu) findViewById(R.id.ringtone2);
		ringtone2.setOnClickListener(this);
		ringtone2.setOnCheckChangeListener(this);
		ringtone3 = (RadioSettingMenu) findViewById(R.id.ringtone3);
		ringtone3.setOnClickListener(this);
		ringtone3.setOnCheckChangeListener(this);
		ringtone4 = (RadioSettingMenu) findViewById(R.id.ringtone4);
		ringtone4.setOnClickListener(this);
		ringtone4.setOnCheckChangeListener(this);
		ringtone5 = (RadioSettingMenu) findViewById(R.id.ringtone5);
		ringtone5.setOnClickListener(this);
		ringtone5.setOnCheckChangeListener(this);

		// Have a look at the already saved ringtone
		String currentlySelectedRingtonePath;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// The ringtone for the level push button is a little bit different from the call ringtone
		if (isLevelPushButtonRingtoneSettings) {
			currentlySelectedRingtonePath = pref.getString(getString(R.string.pref_level_push_button_ringtone_key), null);			
		} else {
			currentlySelectedRingtonePath = pref.getString(getString(R.string.pref_audio_ringtone), null);
		}
		// With no stored path, every menu keeps the state the layout gives it.
		if (currentlySelectedRingtonePath != null) {
			// startsWith with an offset of path length minus name length tests whether the stored
			// path ends with the raw resource name. For example, path "/files/bell" (11 chars) and
			// name "bell" (4) are compared from index 7, which matches. A name longer than the
			// path gives a negative offset and false.
			ringtone1.setRadioSelected(currentlySelectedRingtonePath
					.startsWith(ringtone1.getRawResourceName(), currentlySelectedRingtonePath.length() - ringtone1.getRawResourceName().length()));
			ringtone2.setRadioSelected(currentlySelectedRingtonePath
					.startsWith(ringtone2.getRawResourceName(), currentlySelectedRingtonePath.length() - ringtone2.getRawResourceName().length()));
			ringtone3.setRadioSelected(currentlySelectedRingtonePath
					.startsWith(ringtone3.getRawResourceName(), currentlySelectedRingtonePath.length() - ringtone3.getRawResourceName().length()));
			ringtone4.setRadioSelected(currentlySelectedRingtonePath
					.startsWith(ringtone4.getRawResourceName(), currentlySelectedRingtonePath.length() - ringtone4.getRawResourceName().length()));
			ringtone5.setRadioSelected(currentlySelectedRingtonePath
					.startsWith(ringtone5.getRawResourceName(), currentlySelectedRingtonePath.length() - ringtone5.getRawResourceName().length()));
		}
	}

	/**
	 * Clears all five radios so that only the next one set stays marked.
	 */
	private void unselectAll() {
		ringtone1.setRadioSelected(false);
		ringtone2.setRadioSelected(false);
		ringtone3.setRadioSelected(false);
		ringtone4.setRadioSelected(false);
		ringtone5.setRadioSelected(false);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD) @Override
	public void onClick(View v) {
		// Unselect all first
		unselectAll();

		// Selected ringtone path
		String ringtonePath = getApplicationContext().getFilesDir().getAbsolutePath() + "/";

		// Enable and save correct one
		switch (v.getId()) {
		// The path becomes the files directory plus the raw resource name, the same suffix
		// onCreate matches. Only these five menus register this listener, so the default branch is
		// not reached from them.
		case R.id.ringtone1:
			ringtone1.setRadioSelected(true);
			ringtonePath += ringtone1.getRawResourceName();
			break;
		case R.id.ringtone2:
			ringtone2.setRadioSelected(true);
			ringtonePath += ringtone2.getRawResourceName();
			break;
		case R.id.ringtone3:
			ringtone3.setRadioSelected(true);
			ringtonePath += ringtone3.getRawResourceName();
			break;
		case R.id.ringtone4:
			ringtone4.setRadioSelected(true);
			ringtonePath += ringtone4.getRawResourceName();

			break;
		case R.id.ringtone5:
			ringtone5.setRadioSelected(true);
			ringtonePath += ringtone5.getRawResourceName();
			break;
		default:
			break;
		}

		// Save the ringtone path
		if (isLevelPushButtonRingtoneSettings) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString(getString(R.string.pref_level_push_button_ringtone_key), ringtonePath);
			editor.commit();
		} else {
			// For the call ringtone the path goes to LinphoneService instead of being written
			// here.
			LinphoneService.instance().changeRingtone(ringtonePath);
		}

		// Play the ringtone
		try {
			// The player of an earlier tap is released first
			if (mp != null)
				mp.release();
			// A fresh player per tap. Errors below are only printed, so a failed preview still
			// leaves the new path saved.
			mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(false);
			
			FileInputStream fis = new FileInputStream(ringtonePath);

			mp.setDataSource(fis.getFD());
			// The stream may be closed once setDataSource(FileDescriptor) returns; the player
			// holds its own reference to the file.
			fis.close();

			// prepare() blocks until the file is ready, so start() can follow at once.
			mp.prepare();
			mp.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the preview player so it does not outlive the activity.
		if (mp != null)
			mp.release();
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unselect all first, then select the currently
		// selected one again
		unselectAll();
		// After every menu is cleared, the changed button gets back the state it just took.
		buttonView.setChecked(isChecked);
	}
}
