package com.zallador.wsstack.adapter.api;

/**
 * Stand-in for the web-service stack's adapter: handles an exchange given its in (and out)
 * adapter contexts.
 */
public abstract class AbstractAdapter {

	protected AdapterContext inContext;
	protected AdapterContext outContext;

	public void setInContext(AdapterContext inContext) {
		this.inContext = inContext;
	}

	public abstract void execute(AdapterContext inContext, AdapterContext outContext);

	/** Executes on the contexts set; fails if no in context was set. */
	public void execute() throws AdapterNotPreparedException {
		if (inContext == null) {
			throw new AdapterNotPreparedException("no in context was set on " + getClass().getName());
		}
		execute(inContext, outContext);
	}
}
