package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.flow.FlowExceptionHandler;
import com.wm.util.Values;

/**
 * Implementation of FlowExceptionHandler, which can be used
 * by the flow interpreter to handle errors.
 *
 */
public class FlowExceptionHandlerImpl extends FlowExceptionHandler
{
	/**
	 * Gets the IData object containing information on the most recent 
	 * FlowException encountered.
	 *
	 */
	public IData getException()
	{
		// Returns the formatted error info held by the current InvokeState, which handleError
		// fills and resetException clears.
		InvokeState state = InvokeState.getCurrentState();
		return state.getErrorInfoFormatted();
	}

	/**
	 * Resets the exception info in the current state.
	 *
	 */
	public void resetException()
	{
		InvokeState state = InvokeState.getCurrentState();
		state.clearErrorInfo();
	}

	/**
	 * Processes the error and stores it in the InvokeState.
	 *
	 */
	public void handleError(Exception e, Values data)
	{
		InvokeState state = InvokeState.getCurrentState();
		// The current service is cast to BaseService, so the state must hold a BaseService
		// whenever a flow error is handled here.
		Values v = ErrorManager.handleError(e,"",(BaseService)state.getService(),data);
		state.setFirstErrorInfo(v,false);
	}
}
