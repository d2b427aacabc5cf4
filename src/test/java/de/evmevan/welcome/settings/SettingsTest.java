/*
 * Checks that SystemSettingsActivity toggles store their values both in the preferences and in
 * ConfigParser, and that a new activity shows them again. Checks that RingtoneSettingsActivity
 * lets exactly one of five ringtones be chosen, plays it and stores its path. An intent extra
 * decides whether the call ringtone or the level push button ringtone is stored, and each leaves
 * the other key alone.
 */
package de.evmevan.welcome.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.evmevan.welcome.AppTest;
import de.evmevan.welcome.R;
import de.evmevan.welcome.settings.config.ConfigParser;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SettingsTest extends AppTest {
	private SharedPreferences prefs;

	/**
	 * Runs before each test; it creates the Linphone service so a service instance exists while
	 * the ringtone screen is used.
	 */
	@Before
	public void startService() {
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Robolectric.buildService(LinphoneService.class).create();
		// Without a media info provider Robolectric's MediaPlayer fails on an unknown data source;
		// here every source lasts 400 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	/** The toggle or radio button at the end of a settings row. */
	private CompoundButton button(android.app.Activity activity, int row) {
		ViewGroup menu = (ViewGroup) activity.findViewById(row);
		return (CompoundButton) menu.getChildAt(menu.getChildCount() - 1);
	}

	@Test
	public void systemTogglesShowSaveAndApply() {
		SystemSettingsActivity activity = Robolectric.setupActivity(SystemSettingsActivity.class);
		// Defaults: the door and light toggles start off, the battery toggle on.
		assertFalse(button(activity, R.id.door).isChecked());
		assertTrue(button(activity, R.id.battery).isChecked());
		assertFalse(button(activity, R.id.light).isChecked());

		button(activity, R.id.door).performClick();
		button(activity, R.id.battery).performClick();
		button(activity, R.id.light).performClick();
		// Each getBoolean default is the opposite of the expected value, so a key that was never
		// written fails the assertion.
		assertTrue(prefs.getBoolean(app.getString(R.string.pref_hide_remote_door_opener_key), false));
		assertFalse(prefs.getBoolean(app.getString(R.string.pref_always_active_key), true));
		assertTrue(prefs.getBoolean(app.getString(R.string.pref_hide_lights_key), false));
		// ConfigParser must reflect the change at once, without the preferences being reread.
		assertTrue(ConfigParser.instance().isRemoteOpenDoorHidden());
		assertFalse(ConfigParser.instance().isAlwaysActive());
		assertTrue(ConfigParser.instance().isLightSwitchHidden());

		// A fresh activity must show the stored state, not the defaults.
		activity = Robolectric.setupActivity(SystemSettingsActivity.class);
		assertTrue(button(activity, R.id.door).isChecked());
	}

	/**
	 * The extra picks the ringtone being chosen: true for the level push button, false for calls.
	 */
	private RingtoneSettingsActivity ringtones(boolean levelPushButton) {
		return Robolectric.buildActivity(RingtoneSettingsActivity.class,
				new Intent().putExtra("LevelPushButtonRingtone", levelPushButton)).setup().get();
	}

	/**
	 * Exactly the given row must be checked and the other four unchecked.
	 */
	private void assertOnlySelected(RingtoneSettingsActivity activity, int selected) {
		for (int row : new int[] { R.id.ringtone1, R.id.ringtone2, R.id.ringtone3, R.id.ringtone4, R.id.ringtone5 }) {
			assertEquals(row == selected, button(activity, row).isChecked());
		}
	}

	private String ringtone(String name) {
		return new File(app.getFilesDir(), name).getAbsolutePath();
	}

	@Test
	public void callRingtoneIsSelectedSavedAndPlayed() {
		RingtoneSettingsActivity activity = ringtones(false);
		activity.findViewById(R.id.ringtone2).performClick();
		assertOnlySelected(activity, R.id.ringtone2);
		activity.findViewById(R.id.ringtone4).performClick();
		assertOnlySelected(activity, R.id.ringtone4);
		// The fourth row maps to the file ringtone_04_1600 in the app's files directory.
		assertEquals(ringtone("ringtone_04_1600"), prefs.getString(app.getString(R.string.pref_audio_ringtone), null));
		MediaPlayer player = activity.mp;
		// STARTED shows that choosing a ringtone also plays it.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		assertOnlySelected(ringtones(false), R.id.ringtone4);
	}

	@Test
	public void levelPushButtonRingtoneLeavesTheCallRingtone() {
		RingtoneSettingsActivity activity = ringtones(true);
		activity.findViewById(R.id.ringtone3).performClick();
		activity.findViewById(R.id.ringtone5).performClick();
		assertOnlySelected(activity, R.id.ringtone5);
		assertEquals(ringtone("ringtone_05_1600"),
				prefs.getString(app.getString(R.string.pref_level_push_button_ringtone_key), null));
		// Choosing a level push button ringtone must leave the call ringtone unset.
		assertNull(prefs.getString(app.getString(R.string.pref_audio_ringtone), null));
		assertOnlySelected(ringtones(true), R.id.ringtone5);
	}
}
