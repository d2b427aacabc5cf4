/*
 * Stand-in for liblinphone's SIP address: "sip:user@domain[:port]", with or without the scheme.
 */
package org.linphone.core;

public class LinphoneAddress {
	private final String userName;
	private final String host;

	public LinphoneAddress(String address) {
		String s = address.startsWith("sip:") ? address.substring(4) : address;
		int at = s.indexOf('@');
		userName = at < 0 ? null : s.substring(0, at);
		host = s.substring(at + 1);
	}

	public String asString() {
		return "sip:" + (userName == null ? "" : userName + "@") + host;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * @return the host, without the port
	 */
	public String getDomain() {
		int colon = host.indexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}
}
