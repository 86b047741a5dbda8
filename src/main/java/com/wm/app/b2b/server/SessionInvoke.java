/*
 * Runs a service on another thread under a given user and session, keeping its output or exception
 * for the caller. Session.invoke locks this object, starts it through ThreadManager.runTarget and
 * waits on it; run then invokes the service and notifies under the same lock.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class SessionInvoke implements Runnable
{
    Values in;
    Session ssn;
    User user;
    NSName svcName;
    Values out;
    Exception error;
    private boolean isHotDeployable = false;

    SessionInvoke(Session ctx, User user, NSName svcName, Values in)
    {
        super();
        this.in = in;
        this.ssn = ctx;
        this.user = user;
        this.svcName = svcName;
    }

    public void run()
    {
        try
        {
             InvokeState.setCurrentUser(user);
             InvokeState.setCurrentSession(ssn);
             if(isHotDeployable)
           	  InvokeState.getCurrentState().setIsInFlight(true);
             this.out = ServiceManager.invoke(svcName, in, false);
        }
        catch (Exception ex)
        {
            this.error = ex;
        }
        finally
        {
             // This is in finally, so the caller waiting in Session.invoke wakes whether the
             // service returned or threw.
             synchronized (this)
             {
                  this.notify();
             }
        }
    }
    public void setHotDeployable(boolean isHotDeployable)
   	{
   		this.isHotDeployable = isHotDeployable ;
   	}
}
