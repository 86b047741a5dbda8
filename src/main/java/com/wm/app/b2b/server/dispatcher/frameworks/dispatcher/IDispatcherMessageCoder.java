/*
 * Contract for turning a DispatcherMessage back into an IData document, with a string that
 * identifies the coder.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.data.IData;

public interface IDispatcherMessageCoder
{
	String getCoderId() ;

	/**
	 * A decode can fail either as an invalid document or as a communication error.
	 */
	IData decodeToIData(DispatcherMessage dMsg, boolean useOnlyLocalData) throws InvalidDocumentException, CommException;
}
