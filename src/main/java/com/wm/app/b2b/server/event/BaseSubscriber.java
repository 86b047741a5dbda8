package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.StringMatcher;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

/**
 *
 * Subscriber that invokes a service for events whose signature
 * matches its filter.
 *
 */
public class BaseSubscriber extends EventSubscriber
{

    private StringMatcher gRealFilter;
    private BaseService gBaseService = null;
    public String gFilter;
    public String gSVC;
    public String gComment;
    public int gID;

    public BaseSubscriber(String filter,
			  String service,
			  String comment,
                          boolean enabled)
    {
	super(enabled);
	setData(filter, service, comment);
    }

    // Blank context for getting data.
    public BaseSubscriber()
    {
        super(false);
    }

    public void setIData(IData persisted)
    {
	String filter = null;
	String service = null;
	String comment = null;
	String enabled = null;
	// The base state is restored first, then this class's keys are read.
	super.setIData(persisted);
	IDataCursor idc = persisted.getCursor();
	if (idc.first("Filter")) {
	    filter = (String) idc.getValue();
	}
	if (idc.first("Service")) {
	    service = (String) idc.getValue();
	}
	if (idc.first("Comment")) {
	    comment = (String) idc.getValue();
	}
	if (idc.first("Enabled")) {
	    enabled = (String) idc.getValue();
	}
	idc.destroy();

        setData(filter, service, comment);
	// Only the literal "true" enables; any other value disables, and a missing key leaves the
	// current state unchanged.
	if (enabled != null) enable((enabled.equals("true")));
    }

    public void setData(String filter,
			String service,
			String comment)
    {
	gFilter = filter;
	// The matcher is rebuilt whenever the filter changes.
	gRealFilter = new StringMatcher(filter);
	gSVC = service;
	gBaseService = null;
	if (comment == null){
	    gComment = new String("");
	}else{
	    gComment = comment;
	}
    }

    public BaseService getBaseService()
    {
	// The service is looked up on first use and cached; a null lookup result is retried on the
	// next call.
	if (gBaseService == null) {
	    NSName svcName = NSName.create(gSVC);
	    gBaseService = Namespace.getService(svcName);
	}
	return gBaseService;
    }

    /*
      Someone asked this subscriber to take care of this event; need to check
      if the subscriber is interested in this... by looking at the filters!
    */
    public boolean processEvent(Event event)
    {
	if (!(event instanceof BaseEvent)) return false;
	return processEvent((BaseEvent) event);
    }

    /*
       If the event is of interest and if the subscriber is interested then
       do something with it.
    */
    public boolean processEvent(BaseEvent event)
    {
	if (event == null) return false;

	BaseService bs = getBaseService();

	// Returning false here means DefaultEventThread does not count this subscriber as having
	// handled the event.
	if (!interested(event) || bs == null) return false;
	try {
	    // Exception and audit events are invoked with false; every other event type is invoked as
	    // a system invocation.
	    if (event instanceof ExceptionEvent || event instanceof AuditEvent)
		ServiceManager.rawInvoke(bs, event.getEventData(), false);
	    else
		ServiceManager.rawInvoke(bs, event.getEventData(), true); // system invocation
	} catch(Exception e) {}
	// True is returned even when the invocation throws.
	return true;
    }

    /** check to see if the subscriber is interested in the event */
    public boolean interested(BaseEvent event)
    {
	String sig = event.getSignature();
	// A null signature or a null filter matches every event.
	if (sig == null || gFilter == null) return true;
	return gRealFilter.match(sig);
    }

    /** @return IData object which will be persisted */
    public IData getIData()
    {
        // These keys are appended after the base class's keys; setIData reads them back by name.
        IData idata = super.getIData();
	IDataCursor idc = idata.getCursor();
	idc.last();
	idc.insertAfter("Filter", gFilter);
	idc.insertAfter("Service", gSVC);
	idc.insertAfter("Comment", gComment);
        idc.destroy();
	return idata;
    }
}
