/*
 * Stand-in for liblinphone's Android listener types (the SIP engine is not served by any registry here).
 * Only the two kinds of listener the app implements.
 */
package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.linphone.core.LinphoneCall;

public interface LinphoneSimpleListener {

	interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}

	interface ConnectivityChangedListener extends LinphoneSimpleListener {
		void onConnectivityChanged(Context context, NetworkInfo ni, ConnectivityManager cm);
	}
}
