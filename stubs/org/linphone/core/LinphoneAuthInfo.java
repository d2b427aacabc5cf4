/*
 * Stand-in for liblinphone's authentication info: the credentials of one SIP account. With no SIP server
 * here, only the user name is checked when registering.
 */
package org.linphone.core;

public class LinphoneAuthInfo {
	final String username;

	LinphoneAuthInfo(String username) {
		this.username = username;
	}
}
