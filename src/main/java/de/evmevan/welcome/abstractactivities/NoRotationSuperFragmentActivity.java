/*
 * This is the fragment-activity version of the portrait lock: after the base onCreate, screens
 * that Version does not report as extra large are fixed to portrait.
 */
package de.evmevan.welcome.abstractactivities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.linphone.mediastream.Version;

/**
 * Simple super activity, just disabling rotation.
 */
public abstract class NoRotationSuperFragmentActivity extends
		SuperFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Version.isXLargeScreen(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

}
