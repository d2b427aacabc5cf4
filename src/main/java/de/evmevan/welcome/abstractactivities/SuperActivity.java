package de.evmevan.welcome.abstractactivities;

import android.app.Activity;

/**
 * Base of the app's activities.
 */
public abstract class SuperActivity extends Activity {

}
