package com.wm.io.comm;

/**
 * Told of the state changes of a link.
 */
public interface ILinkListener {

	/** The link went down and cannot be used any more. */
	void linkDown();

	/** The link was connected again after going down. */
	void linkReconnect();

	/** The link failed on a message but may still be usable. */
	void linkError(CommException e);
}
