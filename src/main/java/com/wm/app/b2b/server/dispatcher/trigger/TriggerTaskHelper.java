package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;

/**
 * Strategy interface defining an abstraction for components helping the <code>TriggerTask</code> class.
 */
public interface TriggerTaskHelper {

	/**
	 * Preprocess the input message prior to service invocation. Preprocessing logic can be added by implementors.
	 * For example a DocumentHistory entry can be added.
	 * @param dm The document to be preprocessed.
	 * @return True if invocation should proceed, false otherwise.
	 */
	public boolean preProcess(DispatcherMessage dm) throws Exception;

	/**
	 * Invoke a service to process the message.
	 * @param dm The document to be processed.
	 * @return True if the service succeeded, false otherwise.
	 * @throws ISRuntimeException Thrown if an exception occurs while processing the service.
	 * @throws RetryInterruptedException 
	 * 		   Thrown when the service is to be retried but the flow has been
	 *         interrupted.  The exception message is not logged and consequently not reported to a user.
	 */
	public boolean process(DispatcherMessage dm) throws ISRuntimeException, RetryInterruptedException;

	/**
	 * Perform post-processing logic defined by implementor.
	 * @param dm The message to post-process.
	 * @param processOk True if the invocation succeeded, false otherwise.
	 * @param acknowledge True if the invocation is to complete normally, false otherwise.
	 */
	public void postProcess(DispatcherMessage dm, boolean processOk, boolean acknowledge);
}
