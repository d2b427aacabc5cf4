/*
 * Stand-in for liblinphone's authentication info: the credentials of one SIP account.
 */
package org.linphone.core;

public class LinphoneAuthInfo {
	final String username;
	final String password;
	final String realm;

	LinphoneAuthInfo(String username, String password, String realm) {
		this.username = username;
		this.password = password;
		this.realm = realm;
	}
}
