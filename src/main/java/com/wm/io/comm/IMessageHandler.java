package com.wm.io.comm;

/**
 * Handles the messages that arrive on a link, answering on the same link when a reply is due.
 */
public interface IMessageHandler {

	/**
	 * The link is passed so a reply can go back the way the message came.
	 */
	void handleMessage(ILink link, IMessage msg);
}
