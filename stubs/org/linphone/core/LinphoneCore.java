/*
 * Stand-in for liblinphone's core (the SIP engine is not served by any registry here). It keeps the calls,
 * the auth infos, the proxy configs and the microphone's mute, moves the calls' states and tells each change
 * to its listener. Registering needs a reachable network and credentials for the account; no SIP message
 * leaves the machine.
 *
 * The door station's side is reached through receiveCall, failCall and getMessagesReceivedBy.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.LinphoneSimpleListener;

public class LinphoneCore {

	public enum EcCalibratorStatus {
		InProgress, Done, DoneNoEcho, Failed
	}

	private final LinphoneSimpleListener.LinphoneOnCallStateChangedListener listener;
	private final List<LinphoneCall> calls = new CopyOnWriteArrayList<LinphoneCall>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private final Map<String, List<String>> messages = new HashMap<String, List<String>>();
	private LinphoneProxyConfig defaultProxyConfig;
	private boolean micMuted;
	private boolean networkReachable = true;

	public LinphoneCore(LinphoneSimpleListener.LinphoneOnCallStateChangedListener listener) {
		this.listener = listener;
	}

	private void setState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.state = state;
		if (state == LinphoneCall.State.CallReleased) {
			calls.remove(call);
		}
		listener.onCallStateChanged(call, state, message);
	}

	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	/**
	 * @return the call that was accepted and has not ended, or null
	 */
	public LinphoneCall getCurrentCall() {
		for (LinphoneCall call : calls) {
			if (call.state == LinphoneCall.State.Connected || call.state == LinphoneCall.State.StreamsRunning) {
				return call;
			}
		}
		return null;
	}

	public void acceptCall(LinphoneCall call) {
		setState(call, LinphoneCall.State.Connected, "Connected");
		setState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	public void terminateCall(LinphoneCall call) {
		if (calls.contains(call)) {
			setState(call, LinphoneCall.State.CallEnd, "Call ended");
			setState(call, LinphoneCall.State.CallReleased, "Call released");
		}
	}

	public boolean isMicMuted() {
		return micMuted;
	}

	public void muteMic(boolean muted) {
		micMuted = muted;
	}

	public LinphoneChatRoom createChatRoom(String to) {
		return new LinphoneChatRoom(this, new LinphoneAddress(to));
	}

	synchronized void deliver(LinphoneAddress to, String message) {
		getMessagesReceivedBy(to.asString()).add(message);
	}

	// No media, TLS or bandwidth limit in the stand-in: the video window, the root CA and the bandwidths
	// are taken and not used.

	public void setVideoWindow(Object window) {
	}

	public void setRootCA(String path) {
	}

	public synchronized void clearAuthInfos() {
		authInfos.clear();
	}

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public synchronized void clearProxyConfigs() {
		proxyConfigs.clear();
		defaultProxyConfig = null;
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig config) throws LinphoneCoreException {
		proxyConfigs.add(config);
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig config) {
		defaultProxyConfig = config;
	}

	public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	public void setUploadBandwidth(int kbps) {
	}

	public void setDownloadBandwidth(int kbps) {
	}

	public void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
	}

	/**
	 * Registers each added proxy config that asks for it, when the network is reachable and the account's
	 * user has an auth info.
	 */
	public synchronized void refreshRegisters() {
		for (LinphoneProxyConfig config : proxyConfigs) {
			boolean credentials = false;
			for (LinphoneAuthInfo info : authInfos) {
				credentials |= info.username != null && info.username.equals(config.identity.getUserName());
			}
			config.registered = config.registerEnabled && networkReachable && credentials;
		}
	}

	// The door station's side

	/**
	 * The station at this address calls; its video arrives as early media.
	 */
	public LinphoneCall receiveCall(String from) {
		LinphoneCall call = new LinphoneCall(new LinphoneAddress(from));
		calls.add(call);
		setState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		setState(call, LinphoneCall.State.CallIncomingEarlyMedia, "Incoming call, early media");
		return call;
	}

	/**
	 * The call fails, for instance because the station is busy.
	 */
	public void failCall(LinphoneCall call, String reason) {
		setState(call, LinphoneCall.State.Error, reason);
		setState(call, LinphoneCall.State.CallReleased, "Call released");
	}

	/**
	 * @return the chat messages the station at this address received, oldest first
	 */
	public synchronized List<String> getMessagesReceivedBy(String address) {
		String key = new LinphoneAddress(address).asString();
		if (!messages.containsKey(key)) {
			messages.put(key, new ArrayList<String>());
		}
		return messages.get(key);
	}
}
