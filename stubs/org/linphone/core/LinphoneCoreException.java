/*
 * Stand-in for liblinphone's core exception.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public LinphoneCoreException(String message) {
		super(message);
	}
}
