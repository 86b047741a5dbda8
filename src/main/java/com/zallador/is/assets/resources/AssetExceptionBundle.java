package com.zallador.is.assets.resources;

import com.zallador.is.log.Message;
import com.zallador.is.log.MessageList;
import com.zallador.is.resources.ExceptionBundle;

public class AssetExceptionBundle extends ExceptionBundle {

	/**
	 * Must stay above the Message constants. Static fields initialise in source order, so
	 * addMessage would otherwise see null.
	 */
	private static MessageList MESSAGES = new MessageList();

	public final static Message PACKAGE_NOT_LOADED = addMessage("ISS.0157.0001","Package ''{0}'' is not loaded");
	public final static Message PACKAGE_DOES_NOT_EXIST = addMessage("ISS.0157.0002","Package ''{0}'' does not exist");
	public final static Message PACKAGES_OR_ASSETS_REQD = addMessage("ISS.0157.0003","A value must be specified for either 'packages' or 'assets'");
	
	public static Message addMessage(String id, String message) {
		return MESSAGES.addMessage(id, message);
	}

	@Override
	public MessageList getMessages() {
		return MESSAGES;
	}

}
