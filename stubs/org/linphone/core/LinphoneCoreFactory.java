/*
 * Stand-in for liblinphone's factory of auth infos and proxy configs.
 */
package org.linphone.core;

/**
 * Builds auth infos that keep only the username and drop the password and realm, unlike
 * liblinphone, whose auth infos hold all three.
 */
public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm) {
		return new LinphoneAuthInfo(username);
	}

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
		return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
	}
}
