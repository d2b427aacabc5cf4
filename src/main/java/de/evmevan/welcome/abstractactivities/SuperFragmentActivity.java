package de.evmevan.welcome.abstractactivities;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities that host fragments.
 */
public abstract class SuperFragmentActivity extends FragmentActivity {

}
