package com.wm.app.b2b.server.wss.policy;

import com.zallador.wsstack.deployer.api.policy.PolicyMessage;
import com.zallador.wsstack.deployer.api.policy.WSSPolicyRepoListener;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.neethi.Policy;

/**
 * Implementation of <WSSPolicyRepoListener>, to listen for policy repository events.
 */
public class ISWSSPolicyRepoListener implements WSSPolicyRepoListener {
    
    /**
     * Only web service descriptors that reference this policy ID are redeployed.
     */
    @Override
    public void handlePolicyAdded(final String policyId, final File policyFile, final Policy policy, final Collection<PolicyMessage> messages) {
        JournalLogger.logInfo(100, 141, new String[]{policyFile.getName(), policyId});
        // Re-deploy all the appropriate web services in AXIS.
        deployWSDsWithPolicyIdInAxis(policyId, policyFile);
    } //end handlePolicyAdded
    
    /**
     * Services are undeployed rather than left running without their policy; a warning is written
     * for each one affected.
     */
    @Override
    public void handlePolicyFileDeleted(final String policyId, final File policyFile, final Policy policy, final Collection<PolicyMessage> messages) {
        JournalLogger.logInfo(102, 141, new String[]{policyFile.getName(), policyId});
        // Now de-register all the appropriate web services from AXIS.
        // Get the set of web services that use the policy that was deleted.
        Collection<String> serviceNames = deregisterAxisServices(policyId);
        if (serviceNames != null) {
            // Issue warnings to the journal.
            for (String serviceName : serviceNames) {
                JournalLogger.logWarning(103, 141, new String[]{serviceName, policyFile.getName(), policyId});
            } // for
        } //end if
    } //end handlePolicyDeleted
    
    /**
     * Discarded policy files change no deployments; the parser messages are joined with "; " into
     * the warning, e.g. "a; b; ", or an empty detail when there are none.
     */
    @Override
    public void handlePolicyFileDiscarded(final String policyId, final File policyFile,
                                          final Policy policy, final Collection<PolicyMessage> messages) {
        String details = "";
        if (messages != null && messages.size() > 0) {
           // The policy contained errors. People are notified in the journal.
           for (PolicyMessage policyMessage : messages) {
              details += policyMessage.getMessage();
              details += "; ";
           } //end for
        } //end if
        JournalLogger.logWarning(101, 141, new String[]{policyFile.getName(), policyId, details});
    } //end handlePolicyFileDiscarded
    
    @Override
    public void handlePolicyFileUpdated(final String oldPolicyId, final String newPolicyId, 
                                       final Policy newPolicy, final File policyFile, 
                                       final Collection<PolicyMessage> messages) {
        // A changed ID means services bound to the old ID lose their policy and services naming
        // the new ID must be deployed; an unchanged ID only needs the dependent services updated
        // in place.
        if (oldPolicyId.equals(newPolicyId) == false) {
            // The updated policy got a new ID.
            // We need to do two things:
            // 1. De-register all the Axis services that used the old policy ID.
            // 2. Register all the Axis services that use the new policy ID.
            JournalLogger.logInfo(105, 141, new String[]{oldPolicyId, newPolicyId, policyFile.getName()});
            // Issue warnings to the journal.
            Collection<String> serviceNames = deregisterAxisServices(oldPolicyId);
            if (serviceNames != null) {
                for (String serviceName : serviceNames) {
                    JournalLogger.logWarning(107, 141, new String[]{serviceName, policyFile.getName(), oldPolicyId, newPolicyId});
                } // for
            } //end if
            
            // Second part.
            deployWSDsWithPolicyIdInAxis(newPolicyId, policyFile);
        } else {
            // The policy ID is unchanged; let the policy manager update the dependent services.
            JournalLogger.logInfo(106, 141, new String[]{policyFile.getName(), newPolicyId});
            try {
                // A failure is logged and the services stay in their earlier state.
                PolicyManagerFactory.newInstance().getPolicyManager().updateServices(newPolicyId);
            } catch (WSSPolicyException e) {
                JournalLogger.logError(9998, 141, e);
            } //end exception
        } //end if
    } //end handlePolicyFileUpdated


// Helper methods.
    /**
     * This method registers all appropriate Axis services that use the given policyId.
     */
    private void deployWSDsWithPolicyIdInAxis(final String policyId, final File policyFile) {
        List<NSWSDescriptor> allWebServiceDescriptors = Namespace.getAllWebServiceDescriptors();
        for (NSWSDescriptor wsd : allWebServiceDescriptors) {
            // WSDs in compatibility mode are skipped.
            if (wsd.isCompatibilityModeEnabled()) {
                continue;
            } //end if
            // Get the policyIDs associated with this WSD.
            String[] wsdPolicyIds = wsd.getPolicyIds();
            if (wsdPolicyIds == null) {
                // There are no policies associated with this web service.
                continue;
            } //end if
            for (String wsdPolicy : wsdPolicyIds) {
                // If this policy, whose event caused this listener to be triggered, is the one for this wsd, 
                // then re-create the web service in Axis.
                if (wsdPolicy.equals(policyId)) {
                    // The policy is relevant to this web service. Now re-deploy this service.
                    try {
                        WSStackDeploymentUtils.deployWSDToAxis(wsd);
                        JournalLogger.logInfo(108, 
                                              141, 
                                              new String[]{wsd.getNSName().getFullName(), policyFile.getName(), policyId});
                        // The web service was deployed, no need to look at any other policyIds for this web service.
                        break;
                    } catch (ServiceException e) {
                        // Service deployment failed. Log the error to the journal.
                        JournalLogger.logError(9998, 141,  e);
                        Server.logError(e);
                    } //end exception
                } //end if
            } // for
        } //end for
    } //end method - deployWSDsWithPolicyIdInAxis

    /**
     * This method de-registers all the appropriate Axis services corresponding to a given policyId.
     * @param policyId <String> PolicyId.
     * @return De-registered services <Collection> of <String> full service-name. This can be used by callers for logging purposes.
     *         <null> if the policyId is null or empty.
     */
    private Collection<String> deregisterAxisServices(final String policyId) {
        // Returns null for a null or blank ID, so callers must check for null before iterating.
        Collection<String> serviceNames = null;
        if (policyId == null || policyId.trim().length() == 0) {
            // Incorrect usage of this method, should never have happened.
            return null;
        } //end if
        
        serviceNames = new ArrayList<String>();
        
        List<NSWSDescriptor> allWebServiceDescriptors = Namespace.getAllWebServiceDescriptors();
        
        for (NSWSDescriptor wsd : allWebServiceDescriptors) {
            // WSDs in compatibility mode are skipped.
            if (wsd.isCompatibilityModeEnabled()) {
                continue;
            } //end if
            // Get the policyIDs associated with this WSD.
            String[] wsdPolicyIds = wsd.getPolicyIds();
            if (wsdPolicyIds == null) {
                // There are no policies associated with this web service.
                continue;
            } //end if
            for (String wsdPolicy : wsdPolicyIds) {
                // If this policy, whose event caused this listener to be triggered, is the one for this wsd, 
                // then undeploy the web service from Axis.
                if (wsdPolicy.equals(policyId)) {
                    // This web service is registered to the policy that caused this listener to be triggered. It has to be undeployed.
                    serviceNames.add(wsd.getNSName().getFullName());
                    // Now undeploy this service from Axis.
                    try {
                        WSStackDeploymentUtils.undeployWSDFromAxis(wsd);
                    } catch (ServiceException se1) {
                        // Service de-registration failed. Log it and keep going for the rest of the services.
                        JournalLogger.logWarning(9998, 141, se1);
                    } //end exception
                    // The web service was processed (undeployed/not), no need to look at any other policyIds for this web service.
                    break;
                } //end if
            } // for
        } //end for
        return serviceNames;
    } //end method - deregisterAxisServices
    
// end - Helper methods.
    
} //end class - ISWSSPolicyRepoListener
