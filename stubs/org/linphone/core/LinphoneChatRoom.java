/*
 * Stand-in for liblinphone's chat room: a message sent here reaches the peer's side of the stand-in core.
 */
package org.linphone.core;

public class LinphoneChatRoom {
	private final LinphoneCore core;
	private final LinphoneAddress peer;

	LinphoneChatRoom(LinphoneCore core, LinphoneAddress peer) {
		this.core = core;
		this.peer = peer;
	}

	public LinphoneAddress getPeerAddress() {
		return peer;
	}

	public void sendMessage(String message) {
		core.deliver(peer, message);
	}
}
