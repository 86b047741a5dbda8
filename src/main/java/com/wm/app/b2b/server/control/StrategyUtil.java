package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.control.IControlStrategy;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is a bridge between <code>IControlStrategy</code> implemented classes and
 * <code>ServerController</code>. The methods defined here are close to their counterparts.
 *
 */
public class StrategyUtil
{
	/**
	 * Key for identity.
	 */
	public static final String IDENTITY_KEY = "IDENTITY_KEY";

	/**
	 * Key for active.
	 */
	public static final String ACTIVE_KEY = "ACTIVE_KEY";

	/**
	 * Key for max limit.
	 */
	public static final String MAX_KEY = "MAX_KEY";

	/**
	 * Key for min limit.
	 */
	public static final String MIN_KEY = "MIN_KEY";

	/**
	 * Key for step size.
	 */
	public static final String STEPSIZE_KEY = "STEPSIZE_KEY";

	/**
	 * Key for priority.
	 */
	public static final String PRIORITY_KEY = "PRIORITY_KEY";

	/**
	 * Key for active.
	 */
	public static final String ISACTIVE_KEY = "ISACTIVE_KEY";

	/**
	 * Key for suspend.
	 */
	public static final String ISSUSPENDED_KEY = "ISSUSPENDED_KEY";


	/**
	 * Gets the active level associated with the strategy thread.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 *
	 */
	public static int getActive(String identity)
		throws ControlException
	{
            // The strategy is looked up by identity in the shared controller. An unknown identity
            // makes this method throw NullPointerException carrying only the String class name,
            // not the identity.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            // The result is the sum over every control object of the strategy. For example,
            // objects at 3 and 5 give 8. A strategy with no objects gives 0.
            Enumeration e = ics.list();
			int active = 0;
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  active += io.getActive();
            }
            return active;
	}


	/**
	 * Steps up the control object according to its step size.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 *
	 * 
	 */
	public static void stepUp(String identity)
		throws ControlException
	{
            // An unknown identity throws NullPointerException here, unlike stepDown(String,int)
            // and stepTo, which throw ControlException. Callers catching only ControlException
            // will not see this case.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            // Each control object steps by its own step size, so objects with different sizes move
            // by different amounts.
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.stepUp();
            }
	}


	/**
	 * Steps down the control object according to its step size.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 *
	 */
	public static void stepDown(String identity)
		throws ControlException
	{
            // An unknown identity throws NullPointerException before any object is touched.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.stepDown();
            }
	}


	/**
	 * Steps up the control object by the number of steps specified.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 * @param	stepSize	step size
	 *
	 */
	public static void stepUp(String identity, int stepSize)
		throws ControlException
	{
            // An unknown identity throws NullPointerException, while the matching
            // stepDown(String,int) throws ControlException for the same case.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            // The same stepSize argument goes to every object of the strategy. How each object
            // treats zero or negative counts is left to it.
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.stepUp(stepSize);
            }
	}


	/**
	 * Steps down the control object by the number of step sizes specified.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 * @param	stepSize	step size
	 *
	 */
	public static void stepDown(String identity, int stepSize)
		throws ControlException
	{
            // An unknown identity throws ControlException here, not NullPointerException as in
            // stepUp(String,int).
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new ControlException(String.class.getName());
            // Objects are stepped one after another. A ControlException from one object stops the
            // loop and leaves the later objects unchanged.
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.stepDown(stepSize);
            }
	}


	/**
	 * Steps to the target value specified.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 * @param	value		target value
	 *
	 */
	public static void stepTo(String identity, int value)
		throws ControlException
	{
            // An unknown identity throws ControlException.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new ControlException(String.class.getName());
            // Every object of the strategy receives the same target value, so after this call all
            // of them aim at one level rather than keeping their own offsets.
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.stepTo(value);
            }
	}


	/**
	 * Sets the upper limit for active thread level at runtime.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 * @param	max			number of maximum allowed active thread
	 *
	 */
	public static void setMax(String identity, int max)
		throws ControlException
	{
            // An unknown identity throws NullPointerException.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            // The same max is applied to every object. Nothing here checks it against the current
            // min.
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.setMax(max);
            }
	}


	/**
	 * Sets the lower limit for active thread level at runtime.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 * @param	min 		number of minimum allowed active thread
	 *
	 */
	public static void setMin(String identity, int min)
		throws ControlException
	{
            // An unknown identity throws NullPointerException.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            // The same min is applied to every object. Nothing here checks it against the current
            // max.
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.setMin(min);
            }
	}


	/**
	 * Sets the step size for increasing or decreasing thread count.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 * @param	stepSize 	step size - threads increase or decrease by this amount
	 *
	 */
	public static void setStepSize(String identity, int stepSize)
		throws ControlException
	{
            // An unknown identity throws NullPointerException.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            // The new size applies to later stepUp and stepDown calls that take no explicit count.
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.setStepSize(stepSize);
            }
	}


	/**
	 * Suspends control operation.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 *
	 */
	public static void suspend(String identity)
		throws ControlException
	{
            // An unknown identity throws NullPointerException.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            // A failure part way through leaves the strategy partly suspended.
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.suspend();
            }
	}


	/**
	 * Resumes suspended control operation.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 */
	public static void resume(String identity)
		throws ControlException
	{
            // An unknown identity throws NullPointerException.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.resume();
            }
	}


	/**
	 * Resets control state.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 */
	public static void reset(String identity)
		throws ControlException
	{
            // An unknown identity throws NullPointerException.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new NullPointerException(String.class.getName());
            Enumeration e = ics.list();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  io.reset();
            }
	}


	/**
	 * Lists all the registered <code>IControlObject</code> implemented classes.
	 */
	public static Enumeration list()
		throws ControlException
	{
		// This lists across the whole controller, unlike the other methods, which work on the
		// objects of one strategy.
		return ServerController.getInstance().list();
	}


	/**
	 * Returns the state of each control object of the given strategy.
	 *
	 * @param	identity	<code>IControlStrategy<code> identity
	 */
	public static IData[] getInfo(String identity)
		throws ControlException
	{
            // This is the only method here that reports an unknown identity as
            // IllegalArgumentException with the identity as its message.
            IControlStrategy ics = ServerController.getInstance().get(identity);
            if (ics == null)
                  throw new IllegalArgumentException(identity);
            Enumeration e = ics.list();
            Vector v = new Vector();
            while (e.hasMoreElements()){
                  IControlObject io = (IControlObject) e.nextElement();
                  IData data = IDataFactory.create();
                  IDataCursor ic = data.getCursor();
                  // The record is added before it is filled. That is fine because the same
                  // reference is filled afterwards, so the list holds one record per object in
                  // enumeration order.
                  v.add(data);
                  ic.insertAfter(IDENTITY_KEY, io.getIdentity());
                  // Values are stored boxed, so callers read Integer and Boolean objects under the
                  // keys declared above.
                  ic.insertAfter(ACTIVE_KEY, new Integer(io.getActive()));
                  ic.insertAfter(MAX_KEY, new Integer(io.getMax()));
                  ic.insertAfter(MIN_KEY, new Integer(io.getMin()));
                  ic.insertAfter(STEPSIZE_KEY, new Integer(io.getStepSize()));
                  ic.insertAfter(PRIORITY_KEY, new Integer(io.getPriority()));
                  ic.insertAfter(ISACTIVE_KEY, new Boolean(io.isActive()));
                  ic.insertAfter(ISSUSPENDED_KEY, new Boolean(io.isSuspended()));
                  // The cursor is released for each record once all eight keys are written.
                  ic.destroy();
            }
            // A strategy with no objects gives an empty array, not null.
            IData[] info = new IData[v.size()];
            v.copyInto(info);
            return info;
	}

	/**
	 * Returns the number of messages queued by the async publishers of all
	 * dispatcher managers, or -1 if they cannot be reached.
	 * 
	 */
	public static int getOutboundMessageCount() {
		// The count sums, for every dispatcher manager, the messages held by both its positional
		// and its plain async publisher.
		int c = 0;
		try {
			Enumeration e = DispatcherManager.list();
			while (e.hasMoreElements()) {
				IDispatcherManager dm = (IDispatcherManager) e.nextElement();
				c += dm.getAsyncPosPublisher().getMessageCount() + dm.getAsyncPublisher().getMessageCount();
			}
		} catch (CommException ce) {
			// Any CommException discards the partial sum, and -1 signals that the count is
			// unknown. Callers must treat negative values as "unavailable", not as a count.
			c = -1;
		}
		return c;
	}
}
