/*
 * Carries the audit data of one service invocation: the audit option and settings, flags for
 * top-level, triggered and document-data auditing, start time, input pipeline and any audit
 * logging error. createAuditRuntimeInfo builds one for a trigger-invoked service.
 * SetFromAuditRuntimeInfo copies another instance's audit fields into this one.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;

/*
 * This class holds the runtime information related to the service being audited
 */
public class AuditRuntimeInfo {
	boolean triggeredService = false;
	boolean topLevelService = false;
	boolean documentDataAudited = false;
	int auditOption;
	/**
	 * The same AuditSettings object is kept for the instance's lifetime; setters copy into it, and
	 * the getter returns it, so changes through the getter affect this instance.
	 */
	AuditSettings auditInfo = new AuditSettings();
	long start_time = 0;
	IData input_pipeline = null; 
	Throwable auditLoggingError = null;
	public long getStartTime(){
		return this.start_time;
	}
	public void setStartTime(long startTime){
		this.start_time = startTime ;
	}
	public boolean isTriggeredService(){
		return triggeredService;
	}
	public void setTriggeredService(boolean istriggered){
		triggeredService = istriggered;
	}
	public boolean isTopLevelService(){
		return topLevelService;
	}
	public void setTopLevelService(boolean istoplevel){
		topLevelService = istoplevel;
	}
	public boolean isDocumentDataAudited(){
		return documentDataAudited;
	}
	public void setDocumentDataAudited(boolean isdocumentaudited){
		documentDataAudited = isdocumentaudited;
	}
	public AuditSettings getRuntimeAuditSettings(){
		return auditInfo;
	}
	public void setRuntimeAuditSettings(AuditSettings auditset){
		// A null argument leaves the current settings unchanged.
		if (auditset != null)
		{
			auditInfo.setFromAuditSettings(auditset);
		}
	}
	public int getRuntimeAuditOption(){
		
		return auditOption;
	}
	public void setRuntimeAuditOption(int Option){
		auditOption = Option;
	}
	/**
	 * Settings are copied into this instance's own object, but the input pipeline reference is
	 * shared; start time and logging error are not copied, and a null source is a no-op.
	 */
	public void SetFromAuditRuntimeInfo(AuditRuntimeInfo aRuntimeInfo){
		if ( null == aRuntimeInfo)
		{
			return;
		}
		auditInfo.setFromAuditSettings( aRuntimeInfo.getRuntimeAuditSettings());
		auditOption =  aRuntimeInfo.auditOption;
		documentDataAudited = aRuntimeInfo.documentDataAudited;
		topLevelService =  aRuntimeInfo.topLevelService;
		triggeredService = aRuntimeInfo.triggeredService;
		input_pipeline= aRuntimeInfo.input_pipeline;
	}
	public AuditRuntimeInfo() {
		auditOption = 0;
		start_time = 0;
		input_pipeline = null;
		auditLoggingError = null;
	} 
	public static AuditRuntimeInfo createAuditRuntimeInfo(NSTrigger trigger , NSService svc)
	{
		AuditRuntimeInfo art = new AuditRuntimeInfo();
		// If either argument is null the defaults are returned: option 0, all flags false.
		if (trigger != null && svc != null)
		{
			int auditoption;
			AuditSettings artsettings = art.getRuntimeAuditSettings();
			// the trigger's audit settings override the service's
			if (trigger.getAuditOption() == 1 )
			{
				// A trigger audit option of 1 makes the trigger's settings win; any other value
				// uses the service's option and settings.
				auditoption =   1;
				artsettings.setFromAuditSettings(trigger.getAuditSettings());
			}
			else
			{
				auditoption = svc.getAuditOption();
				artsettings.setFromAuditSettings(svc.getAuditSettings());
			}
			art.setRuntimeAuditOption(auditoption);
			// Both flags are set because a service started by a trigger is the top of its own
			// invocation.
			art.setTopLevelService(true) ;
			art.setTriggeredService(true);
		}
		return art;
	}
	public void setInputPipeline(IData pipeline)
	{
		input_pipeline = pipeline;
	}
	public IData getInputPipeline()
	{
		return input_pipeline;
	}
	public void setAuditLoggingError(Throwable t)
	{
	    auditLoggingError = t;
	}
	public Throwable getAuditLoggingError()
	{
	    return auditLoggingError;
	}
}
