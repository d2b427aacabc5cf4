/*
 * Answers whether any current call of the SIP core is in one of a given group of states. Each
 * public check passes its states to hasCallIn, which answers false when there is no core.
 */
package de.evmevan.welcome;

import java.util.Arrays;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * The phase of the door station's call, read from the states of the core's calls.
 */
public class Utils {

	/**
	 * True once any call is connected or its streams are running.
	 */
	public static boolean isCallEstablished() {
		return hasCallIn(LinphoneCall.State.Connected, LinphoneCall.State.StreamsRunning);
	}

	/**
	 * True while any call is in one of the outgoing setup states, from init to early media.
	 */
	public static boolean isOutgoingCall() {
		return hasCallIn(LinphoneCall.State.OutgoingInit, LinphoneCall.State.OutgoingProgress,
				LinphoneCall.State.OutgoingRinging, LinphoneCall.State.OutgoingEarlyMedia);
	}

	public static boolean isIncomingEarlyMedia() {
		return hasCallIn(LinphoneCall.State.CallIncomingEarlyMedia);
	}

	private static boolean hasCallIn(LinphoneCall.State... states) {
		// Null once the manager is destroyed, as AppTest does after each test, and then every
		// check answers false.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			List<LinphoneCall.State> wanted = Arrays.asList(states);
			for (LinphoneCall call : lc.getCalls()) {
				// Returns on the first matching call. With no calls the loop does not run and the
				// result is false.
				if (wanted.contains(call.getState())) {
					return true;
				}
			}
		}
		return false;
	}
}
