/*
 * Reacts to Axis2 module events and ignores every other observer callback. When the addressing
 * module is engaged on or removed from a description, it records on that description whether
 * addressing is disabled for incoming messages. When the sandesha2 module is engaged, it finds the
 * owning service and engages addressing on each of its Sandesha2-prefixed operations that lack it,
 * and on the service itself at most once.
 */
package com.wm.app.b2b.server.wss.rm;

import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingConstants;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.AxisEvent;
import org.apache.axis2.engine.AxisObserver;

/**
 * Sandesha Module Listener.
 * 
 */
public class SandeshaModuleListener implements AxisObserver {

    /**
     * The parameter methods hold nothing: additions and removals are dropped, lookups return null
     * and no parameter counts as locked.
     */
    @Override
    public void addParameter(Parameter param) throws AxisFault {
    }

    @Override
    public void removeParameter(Parameter param) throws AxisFault {
    }

    @Override
    public void deserializeParameters(OMElement parameterElement)
            throws AxisFault {
    }

    @Override
    public Parameter getParameter(String name) {
        return null;
    }

    @Override
    public ArrayList<Parameter> getParameters() {
        return null;
    }

    @Override
    public boolean isParameterLocked(String parameterName) {
        return false;
    }

    @Override
    public void init(AxisConfiguration axisConfig) {
    }

    @Override
    public void serviceUpdate(AxisEvent event, AxisService service) {
    }

    @Override
    public void serviceGroupUpdate(AxisEvent event, AxisServiceGroup serviceGroup) {
    }

    @Override
    public void moduleUpdate(AxisEvent event, AxisModule module) {
        // The addressing handlers sit in global phases, which axis2.xml disables for incoming
        // messages: a service or operation reads addressing headers while addressing is engaged on it.
        if ((event.getEventType() == AxisEvent.MODULE_ENGAGED || event.getEventType() == AxisEvent.MODULE_DISENGAGED)
                && "addressing".equals(module.getName()) && event.getAxisDescription() != null) {
            try {
                // The value is the string form of whether the event is a disengagement, so
                // engaging addressing stores "false" and disengaging stores "true".
                event.getAxisDescription().addParameter(AddressingConstants.DISABLE_ADDRESSING_FOR_IN_MESSAGES,
                        String.valueOf(event.getEventType() == AxisEvent.MODULE_DISENGAGED));
            } catch (AxisFault e) {
                // A failure here is only logged, and the sandesha2 check below still runs.
                JournalLogger.logError(9998, 88, e);
            }
        }
        // Event type 6: module engaged
        if (event.getEventType() == 6
                && "sandesha2".equals(module.getName())) {
            // Find the service we need to update
            AxisDescription axisDesc = event.getAxisDescription();
            // The parent service is resolved so all its operations can be scanned; with no service
            // there is nothing to change.
            AxisService service = WSStackUtils.getParentAxisService(axisDesc);
            if (service  == null) { 
                return;
            }
            
            // Need to engage addressing to all the Sandesha operations on the
            // service
            AxisConfiguration axisConfig = axisDesc.getAxisConfiguration();
            AxisModule addressingModule = axisConfig.getModule("addressing");
            Iterator<?> i = service.getOperations();
            // Set after the first successful operation engagement, so the service-level engage
            // runs at most once per event; if no operation qualifies, the service is left alone.
            boolean addressingEngagedOnSteroids = false;
            while (i.hasNext()) {
                AxisOperation op = (AxisOperation) i.next();
                if (!op.isEngaged("addressing")) {
                    String localPart = op.getName().getLocalPart();
                    // Only operations whose name's local part starts with Sandesha2 get
                    // addressing, and ones already engaged were skipped above.
                    if (localPart.startsWith("Sandesha2")) {
                        try {
                            op.engageModule(addressingModule);
                            if (!addressingEngagedOnSteroids) {
                                service.engageModule(addressingModule);
                                addressingEngagedOnSteroids = true;
                            }
                        } catch (AxisFault e) {
                            // A failure on one operation is printed and logged, then the loop
                            // moves on; the flag stays false, so the next qualifying operation
                            // retries the service engage.
                            e.printStackTrace();
                            JournalLogger.logError(9998, 88, e); 
                        }
                    }
                }
            }
        }
    }

}
