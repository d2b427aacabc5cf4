/*
 * Stand-in for liblinphone's Android manager (the SIP engine is not served by any registry here): it holds
 * the one stand-in core, hands the core's call states and Android's connectivity changes to the listeners
 * added here, and routes the call audio on the host's AudioManager.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public class LinphoneManager {

	public interface EcCalibrationListener {
		void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delay_ms);
	}

	public static class LinphoneConfigException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private static LinphoneManager instance;
	private static final List<LinphoneSimpleListener> listeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();

	private final Context context;
	private final LinphoneCore lc = new LinphoneCore(new LinphoneSimpleListener.LinphoneOnCallStateChangedListener() {
		@Override
		public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
			for (LinphoneSimpleListener listener : listeners) {
				if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
					((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
				}
			}
		}
	});
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			lc.setNetworkReachable(ni != null && ni.isConnected());
			for (LinphoneSimpleListener listener : listeners) {
				if (listener instanceof LinphoneSimpleListener.ConnectivityChangedListener) {
					((LinphoneSimpleListener.ConnectivityChangedListener) listener).onConnectivityChanged(context, ni, cm);
				}
			}
		}
	};

	private LinphoneManager(Context context) {
		this.context = context;
	}

	public static synchronized LinphoneManager createAndStart(Context context, LinphoneService service) {
		if (instance != null) {
			throw new RuntimeException("Linphone Manager is already initialized");
		}
		instance = new LinphoneManager(context);
		context.registerReceiver(instance.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			instance.context.unregisterReceiver(instance.connectivityReceiver);
			instance = null;
		}
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("Linphone Manager should be created before accessed");
		}
		return instance;
	}

	public static LinphoneCore getLc() {
		return getInstance().lc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.lc;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		listeners.remove(listener);
	}

	AudioManager audio() {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void acceptCall(LinphoneCall call) {
		lc.acceptCall(call);
	}

	/**
	 * The real manager sends a still image instead of the camera's video; the stand-in sends no video.
	 */
	public void sendStaticImage(boolean send) {
	}

	public void routeAudioToReceiver() {
		audio().setSpeakerphoneOn(false);
	}

	/**
	 * The real manager adds these to the contact address of each registration; the stand-in sends none.
	 */
	public void setContactParams(String params) {
	}

	/**
	 * The real manager reads transports, codecs and the echo canceller from the preferences here; the
	 * stand-in core has none of them to set.
	 */
	public void initFromConf() throws LinphoneConfigException {
	}

	/**
	 * The stand-in has no sound device to measure an echo on, so the calibration fails at once.
	 */
	public void startEcCalibration(EcCalibrationListener listener) throws LinphoneCoreException {
		listener.onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus.Failed, -1);
	}
}
