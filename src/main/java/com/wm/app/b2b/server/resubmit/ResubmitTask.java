/*
 * Runs one resubmitted service call on the invoke state of the thread that executes it. It first
 * picks the user, from the LDAP user manager when one exists or else as a new User built from the
 * stored name. It then attaches a fresh session named after the service, restores envelope and
 * protocol data through AuditSystemData when system data is present, and copies the audit context
 * stacks into the envelope. Last, it invokes the service through the default InvokeManager.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.text.UUID;

/**
Resubmission of a service is performed by invoking this class in asynchronous form
using ThreadManager.runTarget. It takes in a ResubmitData object and executes the service.
It uses InvokeManager for service execution, adequate user, client and server context 
is set for service execution.
**/
public class ResubmitTask implements Runnable
{
        ResubmitData _resubmit_data;

        /**
         * Set to true at the end of every run, whether the invoke succeeded, threw, or was skipped
         * because no InvokeManager exists.
         */
        boolean _process_completed;

        public ResubmitTask()
        {
                _process_completed = false;
        }
        /**
         * The ResubmitData must be non-null before run, since processResubmission reads its _user
         * field without a check.
         */
        public ResubmitTask(ResubmitData data)
        {
                _resubmit_data = data;
        }

        public void run()
        {

                processResubmission();
        }

        private void processResubmission()
        {
                _process_completed = false;
                // User, session and restored data are written into this thread's current state, so
                // the thread that runs the task carries that context.
                InvokeState state = InvokeState.getCurrentState();


                User resubmitUser = null;
                if (LDAPUserManagerV2.getInstance()!=null)
                {
                        resubmitUser=LDAPUserManagerV2.getInstance().getUser(
                                _resubmit_data._user);
                }

                if (resubmitUser==null)
                {
                        resubmitUser = new User(_resubmit_data._user);
                }

                state.setUser(resubmitUser);
                String ssnid = UUID.generate();
                Session session = new Session(ssnid, 0, _resubmit_data._service_name);
                state.setSession(session);

                // updateSystemData returns without change unless the version field equals "1.0".
                if (_resubmit_data._system_data != null)
                {
                        AuditSystemData audit_system_data =
                                new AuditSystemData(state);
                      // Restore the invoke state from the audited system data
                        audit_system_data.updateSystemData(
                                _resubmit_data._system_data);
		
                }
		EnvelopeData env_data = state.initializeEnvelopeData();
		if(env_data != null)
		{
			// _auditedContexts is null when the five-argument ResubmitData constructor was used.
			env_data.setAuditContextStack(_resubmit_data._auditContexts);
			env_data.setAuditedContextStack(_resubmit_data._auditedContexts);
		}
                InvokeManager invoke_manager = InvokeManager.getDefault();
                if (invoke_manager != null)
                {
                        try
                        {
                                // Any exception from the service is caught and dropped, so a
                                // failed resubmission leaves no result here.
                                invoke_manager.invoke(NSName.create(_resubmit_data._service_name),
                                                      _resubmit_data._pipeline, false);
                        }
                        catch (Exception ex)
                        {
                                _process_completed = true;
                        }
                }
                
                _process_completed = true;
        }

        /**
         * Returns the "envelope" document of the pipeline, or null.
         **/
        IData getEnvelope(IData pipeline)
        {
                if (pipeline == null)
                   return null;

                // Returns null when the pipeline has no "envelope" entry.
                IDataCursor cur = pipeline.getCursor();
                return IDataUtil.getIData(cur, "envelope");
         }
}
