/*
 * Stand-in for liblinphone's proxy config: one SIP account's identity and the proxy it registers at.
 */
package org.linphone.core;

public class LinphoneProxyConfig {
	final LinphoneAddress identity;
	private final String proxy;
	final boolean registerEnabled;
	boolean registered;

	LinphoneProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
		this.identity = new LinphoneAddress(identity);
		this.proxy = proxy;
		this.registerEnabled = enableRegister;
	}

	// The stand-in sends no SIP message, so the route and the contact parameters are not used.

	public void setRoute(String route) {
	}

	public void setContactParameters(String contactParameters) {
	}

	public String getProxy() {
		return proxy;
	}

	public boolean isRegistered() {
		return registered;
	}
}
