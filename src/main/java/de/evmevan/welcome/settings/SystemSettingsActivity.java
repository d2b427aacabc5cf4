/*
 * Shows three on/off switches (hide the remote door opener, always active, hide the light switch)
 * backed by shared preferences. For each one, onCreate reads the stored value with its default,
 * pushes it into the ConfigParser singleton, shows it on the toggle, and only then attaches a
 * listener. The listener writes each change to both the preferences and ConfigParser, so the two
 * stay in step. ConfigParser.instance() is used without a null check, so the parser must already
 * exist when this screen opens.
 */
package de.evmevan.welcome.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import de.evmevan.welcome.R;
import de.evmevan.welcome.abstractactivities.NoRotationSuperActivity;
import de.evmevan.welcome.settings.config.ConfigParser;
import de.evmevan.welcome.ui.ToggleSettingMenu;

public class SystemSettingsActivity extends NoRotationSuperActivity {
	
	private ToggleSettingMenu remoteDoorOpenerToggle, backgroundMode, lightSwitch;
	/**
	 * Each flag is true when the feature is hidden or enabled, matching its preference key rather
	 * than the toggle's label.
	 */
	private boolean remoteDoorOpenerStatus, backgroundModeStatus, disableLights;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_settings);
		
		// Get preferences
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Remote door opener
		remoteDoorOpenerToggle = (ToggleSettingMenu) findViewById(R.id.door);
		remoteDoorOpenerStatus = pref.getBoolean(getString(R.string.pref_hide_remote_door_opener_key), false);
		// Pushing the stored value here keeps the parser in step with preferences even if the user
		// never touches the toggle.
		ConfigParser.instance().setHideRemoteOpenDoor(remoteDoorOpenerStatus);
		remoteDoorOpenerToggle.setToggleState(remoteDoorOpenerStatus);
		// Attached after setToggleState, so showing the initial value cannot reach this listener
		// and write it back.
		remoteDoorOpenerToggle.setToggleListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(getString(R.string.pref_hide_remote_door_opener_key), isChecked);
				ConfigParser.instance().setHideRemoteOpenDoor(isChecked);
				// commit() writes synchronously, so the value is stored before the callback
				// returns.
				editor.commit();
			}
		});

		// Background mode
		backgroundMode = (ToggleSettingMenu) findViewById(R.id.battery);
		// Unlike the other two switches, this one defaults to true when nothing is stored.
		backgroundModeStatus = pref.getBoolean(getString(R.string.pref_always_active_key), true);
		ConfigParser.instance().setAlwaysActive(backgroundModeStatus);
		backgroundMode.setToggleState(backgroundModeStatus);
		backgroundMode.setToggleListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(getString(R.string.pref_always_active_key), isChecked);
				ConfigParser.instance().setAlwaysActive(isChecked);
				editor.commit();
			}
		});
		
		// Lights
		lightSwitch = (ToggleSettingMenu) findViewById(R.id.light);
		// A true value hides the light switch; it defaults to false.
		disableLights = pref.getBoolean(getString(R.string.pref_hide_lights_key), false);
		ConfigParser.instance().setHideLightSwitch(disableLights);
		lightSwitch.setToggleState(disableLights);
		lightSwitch.setToggleListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(getString(R.string.pref_hide_lights_key), isChecked);
				ConfigParser.instance().setHideLightSwitch(isChecked);
				editor.commit();
			}
		});
	}
}
