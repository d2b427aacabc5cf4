/*
 * Stand-in for liblinphone's proxy config: one SIP account's identity and the proxy it registers at.
 */
package org.linphone.core;

public class LinphoneProxyConfig {
	final LinphoneAddress identity;
	private final String proxy;
	final boolean registerEnabled;
	private String route;
	private String contactParameters;
	boolean registered;

	LinphoneProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
		this.identity = new LinphoneAddress(identity);
		this.proxy = proxy;
		this.route = route;
		this.registerEnabled = enableRegister;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public void setContactParameters(String contactParameters) {
		this.contactParameters = contactParameters;
	}

	public String getProxy() {
		return proxy;
	}

	public boolean isRegistered() {
		return registered;
	}
}
