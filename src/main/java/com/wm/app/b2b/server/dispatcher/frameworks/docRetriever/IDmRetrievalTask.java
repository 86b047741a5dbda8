/*
 * Runnable, comparable task holding a state (INIT 0, CANCELLED 1, STARTED 2), an execution time, a
 * has-work flag and a client ID.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

public interface IDmRetrievalTask extends Comparable, Runnable
{
	int INIT = 0;
	int CANCELLED = 1;
	int STARTED = 2;
	long EXEC_NOW = -1L;


	/**
	 * Extends raw Comparable, so the argument arrives as Object and an implementation must cast
	 * it.
	 */
	public int compareTo(Object obj);

	public boolean cancel();

	public void run();

	public int getState();

	public void setState(int state);

	public long getExecTime();

	public void setExecTime(long execTime);

	public boolean hasWorkNow();

	public void setHasWorkNow(boolean now);

	public String getClientId();

}
