/*
 * Holds the JMS transport settings for sending SOAP messages over JMS, building on the base JMS
 * transport info. Constructors take values in a fixed order: first the URI (through the
 * superclass), then a WS endpoint's JMS data, which replaces URI values (initFromWSE), then a
 * binder, which only fills values that are still null and always sets useCSQ (initFromBinder). A
 * separate constructor builds a reply sender carrying the correlation ID, reply destination,
 * trigger and request URI; for these instances getURI returns the request URI unchanged.
 * getSettingsAsData describes alias-based settings as IData, and getWaitTimeAsLong resolves the
 * reply timeout.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.NativeWMConnectionAlias;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.JMSTransportInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.Config;

import java.util.HashMap;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

import org.apache.axis2.AxisFault;

public class JMSTransportSenderInfo extends JMSTransportInfo {
    
    /**
     * Fallback wait time in milliseconds, shared by all instances and computed once when the class
     * loads.
     */
    private static long DEFAULT_WAIT_TIME;
    
    static {
        // The configured value is in seconds, and 10 is passed as the default.
        int defaultWaitTimeInSec = Config.getPositiveIntProperty(10, "watt.server.soapjms.request.timeout");
        // A configured 0 means no limit and becomes Long.MAX_VALUE; otherwise seconds become
        // milliseconds, so 30 gives 30000.
        if (defaultWaitTimeInSec == 0) {
            DEFAULT_WAIT_TIME = Long.MAX_VALUE;
        } else {
            DEFAULT_WAIT_TIME = 1000 * defaultWaitTimeInSec;
        }
    }
    
    /**
     * Set only by the reply constructor or the setter.
     */
    private String replyToCorrelationID = null;
    /**
     * Target of a reply; isTempDestination inspects it.
     */
    private Destination destination = null;
    /**
     * True only for instances built by the reply constructor, and switches getURI to return
     * requestURI.
     */
    private boolean isReply = false;
    private boolean replyAsText = false;
    /**
     * Copied from the binder in initFromBinder; it stays false on instances built without a
     * binder.
     */
    private boolean useCSQ;
    /**
     * URI of the incoming request, which getURI returns for replies.
     */
    private String requestURI = null;
    private JMSTrigger trigger = null;

    /* 
     * We must initialize this outbound from the incoming URI.
     * If the incoming URI represents an endpoint name
     * we need to resolve the WSE information.
     */
    public JMSTransportSenderInfo(String uri) throws Exception {
        super(uri);
        // After the superclass has read the URI, an endpoint name with no connection alias means
        // the URI named a WS endpoint alias, so the JMS settings come from the consumer endpoint
        // registry.
        if ( jmsConnectionAliasName == null && wsendpointName != null ){        
            //then this URI was an alias, we will need to use the WSE information
            try{
                // Lookup failures are printed and swallowed, and a null endpoint is skipped, so
                // the object is still built with only the URI settings.
                WSEndpoint endpoint = WSEndpointManagerFacade.getConsumerEndpoint(wsendpointName, WSEndpoint.TransportInfo.TransportType.JMS);
                if ( endpoint != null )
                    this.initFromWSE( endpoint.getJMSEndpointInfo() );
            }catch ( Exception ex){
                // failed to retrieve WSEndpoint alias, write a message and continue.
                System.out.println("LOG ERROR: unable to retrieve WS Endpoint Alias: "+wsendpointName);
            }                
        }              
    }

    /**
     * No URI is involved, so a missing endpoint has nothing to fall back on and is rejected.
     */
    public JMSTransportSenderInfo( WSEndpoint.JMSEndpointInfo endpoint ) throws AxisFault{        
        if ( endpoint == null ){
            throw new AxisFault("Unable to create JMSTransportInfo. Missing JMS WS-Endpoint data");
        }
        this.initFromWSE(endpoint);        
    }

    /*** construct this from the URI and fill in missing details from the binder.
     */
    public JMSTransportSenderInfo(WSBinder binder, String uri) throws Exception {
        // URI values come first, and the binder then supplies only what the URI left unset.
        super(uri);        
        this.initFromBinder(binder);
    }

    /***
     * @param endpoint transport info
     * @param binder
     * @param uri
     * @throws Exception
     */
    public JMSTransportSenderInfo(WSEndpoint.JMSEndpointInfo endpoint, WSBinder binder, String uri) throws Exception {        
        // The WSE must run before the binder: initFromBinder fills JNDI gaps only when the lookup
        // variant is "jndi", which initFromWSE may set, and the binder never replaces values that
        // the WSE already filled.
        super(uri);
        this.initFromWSE(endpoint);        
        this.initFromBinder(binder);
    }

    /***
     * @param endpoint transport info
     * @param uri
     * @throws Exception
     */
    public JMSTransportSenderInfo(WSEndpoint.JMSEndpointInfo endpoint, String uri) throws Exception {
        // Without a binder, useCSQ stays false and delivery mode, priority and time to live stay
        // as the URI left them.
        super(uri);
        this.initFromWSE(endpoint);        
    }
    
    /***
     * Constructor for creating a temporary outbound. This will be used to send reply messages
     * from the Request/Reply flow messages.
     * @param connAlias
     * @param replyToCorrelationID
     * @param destination
     * @param requestURI
     */
    public JMSTransportSenderInfo(String connAlias, String replyToCorrelationID, Destination destination, String requestURI, JMSTrigger trigger) {
        // Reply sender: it calls no URI constructor and uses the request's connection alias
        // directly with a queue lookup.
        this.lookupVariant = "queue";//connallias  should not be jndi
        this.destinationName = "null";
        this.jmsConnectionAliasName = connAlias;
        this.replyToCorrelationID = replyToCorrelationID;
        this.destination = destination;
        this.isReply = true;
        this.requestURI = requestURI;
        this.trigger = trigger;
    }
    
    /**
     * A null endpoint does nothing, so callers can pass an endpoint that may be absent.
     */
    private void initFromWSE(WSEndpoint.JMSEndpointInfo endpoint) {
        if ( endpoint == null )
            return;
        
         // copy over the reply to information, if it is present 
         if ( endpoint.getReplyToName() != null && endpoint.getReplyToName().length() > 0) {               
             // A reply-to type of "topic" (in any case) gives a topic reply; any other type,
             // including null, gives a queue. An empty name keeps the existing reply-to.
             if ( "topic".equalsIgnoreCase(endpoint.getReplyToType()))
                 this.setTopicReplyToName(endpoint.getReplyToName());
             else
                 this.setReplyToName( endpoint.getReplyToName() );
         }

         // The alias type decides the lookup. "jndi" switches the variant and copies the JNDI
         // settings, "jms" sets the connection alias, and any other type changes nothing past the
         // reply-to.
         if("jndi".equalsIgnoreCase(endpoint.getAliasType())){            
             this.setLookupVariant("jndi");
             // populate the lookup values from the WSE if present and override anything from the URI
             if ( endpoint.getConnectionFactoryName() != null && endpoint.getConnectionFactoryName().length() > 0 )
                 this.setJndiConnectionFactoryName(endpoint.getConnectionFactoryName());
             if ( endpoint.getJndiProviderAlias() != null && endpoint.getJndiProviderAlias().length() > 0 ){
                 // The provider alias resolves to properties. The initial context factory and the
                 // provider URL go to their own fields, the description key is dropped, and every
                 // other key goes into otherJndiProperties, which is created only when such a key
                 // appears.
                 Properties wse_jndiProperties = JNDIConfigurationManager.getInstance().getJNDIConfiguration(endpoint.getJndiProviderAlias());
                 if((wse_jndiProperties != null) && !wse_jndiProperties.isEmpty()) {
                     String[] keys = new String[wse_jndiProperties.size()];
                     wse_jndiProperties.keySet().toArray(keys);
                     for (int i = 0; i < keys.length; i++) {
                         if (!keys[i].equals("is.jndiAlias.description")) {
                             if (keys[i].equals("java.naming.factory.initial")) {
                                 this.jndiInitialContextFactory = wse_jndiProperties.getProperty(keys[i]);
                             } else if (keys[i].equals("java.naming.provider.url")) {
                                 this.jndiURL = wse_jndiProperties.getProperty(keys[i]);
                             } else {
                                 if (otherJndiProperties == null) {
                                     otherJndiProperties = new HashMap<String,String>();
                                 }
                                 otherJndiProperties.put(keys[i], wse_jndiProperties.getProperty(keys[i]));
                             }
                         }
                     }
                 }                                          
             }                 
         }else if ("jms".equalsIgnoreCase(endpoint.getAliasType())){
             // Defaults to queue only when unset, so a topic variant taken from the URI survives.
             if ( this.lookupVariant == null ) this.lookupVariant = "queue";
             // set the JMS alias.
             if ( endpoint.getJmsConnectionAlias() != null && endpoint.getJmsConnectionAlias().length() > 0 )
                 this.setJmsConnectionAliasName(endpoint.getJmsConnectionAlias());
         }   
    }    
    
    /**
     * The lookup variant is dereferenced, so it must already be set by the URI or the WSE. The
     * binder must be non-null.
     */
    private void initFromBinder(WSBinder binder){
        // populate the JNDI information from the Binder if it is available and missing from the WSE or URI
        if (this.getLookupVariant().equalsIgnoreCase("jndi")) {
            if (this.getJndiConnectionFactoryName() == null) {
                this.setJndiConnectionFactoryName(binder.getJmsJndiConnectionFactoryName());
            }
            if (this.getJndiInitialContextFactory() == null) {
                this.setJndiInitialContextFactory(binder.getJmsJndiInitialContextFactory());
            }
            if (this.getJndiURL() == null) {
                this.setJndiURL(binder.getJmsJndiURL());
            }
        }

        // if the delivery mode, priority or time to live are not yet set, 
        // pick them up from the binder
        if (this.getDeliveryMode() == null) {
            // Delivery mode, priority and time to live each come from the binder only when still
            // null.
            this.setDeliveryMode(binder.getJmsDeliveryMode());
        }
        if (this.getPriority() == null) {
            this.setPriority(binder.getJmsPriority());
        }
        if (this.getTimeToLive() == null) {
            this.setTimeToLive(binder.getJmsTimeToLive());
        }
        // Uses the same topic/queue rule as initFromWSE, and applies only when no reply-to was set
        // earlier.
        if ( getReplyToDestinationName() == null && binder.getJmsReplyToName() != null ){
           // only copy this in if it is not already set
           if ( "topic".equalsIgnoreCase(binder.getJmsReplyToType()))
                this.setTopicReplyToName(binder.getJmsReplyToName());
            else
                this.setReplyToName( binder.getJmsReplyToName() );
        }         
        // its always used from the binder, no ways to override it.
        useCSQ = binder.getUseCSQ();
    }

    /**
     * Without a connection alias name (null or empty), the superclass describes the settings.
     * Otherwise the description comes from the alias's runtime configuration rather than this
     * object's JNDI fields. Any exception is swallowed, and whatever was put before it is
     * returned.
     */
    @Override
    public IData getSettingsAsData(){
        if ( this.jmsConnectionAliasName == null || jmsConnectionAliasName.length() < 1)
            return super.getSettingsAsData();
        
        IData data = IDataFactory.create();
        IDataCursor ic = data.getCursor();
        try {            
            // The alias is looked up by name in the JMS subsystem's runtime configuration.
            ConnectionAlias alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(jmsConnectionAliasName);
            if ( alias instanceof NativeWMConnectionAlias){
                // A native alias keeps a topic variant and maps every other variant to "queue";
                // the alias name is added as well.
                if ( this.lookupVariant.equalsIgnoreCase("topic")){
                    IDataUtil.put(ic, "lookupVariant", "topic");
                    IDataUtil.put(ic, "connectUsing", "topic");
                }else{
                    IDataUtil.put(ic, "lookupVariant", "queue");
                    IDataUtil.put(ic, "connectUsing", "queue");
                }
                IDataUtil.put(ic, "jmsConnectionAliasName", this.jmsConnectionAliasName);
            }else{
                // Any alias that is not native is cast to a JNDI alias. A failed cast ends in the
                // catch below with the data left partly filled.
                JNDIConnectionAlias jndiAlias = (JNDIConnectionAlias)alias;
                IDataUtil.put(ic, "lookupVariant", "jndi");
                IDataUtil.put(ic, "connectUsing", "jndi");
                if ( jndiAlias.getConnectionFactoryName() != null && jndiAlias.getConnectionFactoryName().length() > 0 )
                    IDataUtil.put(ic, "jndiConnectionFactoryName", jndiAlias.getConnectionFactoryName());                
                // The keys are split the same way as in initFromWSE, but the extra properties are
                // nested as IData under otherJndiProperties.
                Properties jndiProp = jndiAlias.getJNDIProperties();
                if((jndiProp != null) && !jndiProp.isEmpty()) {
                    String[] keys = new String[jndiProp.size()];
                    jndiProp.keySet().toArray(keys);
                    IData otherJndiProperties = null;
                    IDataCursor otherCr = null;
                    for (int i = 0; i < keys.length; i++) {
                        if (!keys[i].equals("is.jndiAlias.description")) {
                            if (keys[i].equals("java.naming.factory.initial")) {
                                IDataUtil.put(ic, "jndiInitialContextFactory", jndiProp.getProperty(keys[i]));
                            } else if (keys[i].equals("java.naming.provider.url")) {
                                IDataUtil.put(ic, "jndiURL", jndiProp.getProperty(keys[i]));
                            } else {
                                if (otherJndiProperties == null) {
                                    otherJndiProperties = IDataFactory.create();
                                    otherCr = otherJndiProperties.getCursor();                                    
                                }
                                IDataUtil.put(otherCr,keys[i],jndiProp.getProperty(keys[i]));
                            }
                        }                                        
                        if ( otherJndiProperties != null )
                            IDataUtil.put(ic, "otherJndiProperties", otherJndiProperties);
                    }
                }                
            }        
        } catch (Exception e) {}
        // The cursor is released after the try, on both success and swallowed failure.
        ic.destroy();        
        return data;    
    }
    /**
     * Get the waitTime as a long, falling back to the default
     * when it is missing, negative or not a number.
     * 
     * @return the wait time, or Long.MAX_VALUE when the wait time is zero
     */
    public long getWaitTimeAsLong() {
        // Examples: "5000" is returned as 5000 without unit scaling, "0" gives Long.MAX_VALUE, and
        // "-3", "abc" or null give DEFAULT_WAIT_TIME.
        long waitTimeLong;

        // get the timeout info from the properties, 
        // or use the default
        if (waitTime != null) {
            try {
                waitTimeLong = Long.parseLong(waitTime);
                if (waitTimeLong < 0) {
                    waitTimeLong = DEFAULT_WAIT_TIME;
                } else
                if (waitTimeLong == 0) {
                    waitTimeLong = Long.MAX_VALUE;
                }
            } catch (NumberFormatException e) {
                waitTimeLong = DEFAULT_WAIT_TIME; 
            }
        } else {
            waitTimeLong = DEFAULT_WAIT_TIME;
        }

        return waitTimeLong;
    }

    public String getReplyToCorrelationID() {
        return replyToCorrelationID;
    }

    public void setReplyToCorrelationID(String replyToCorrelationID) {
        this.replyToCorrelationID = replyToCorrelationID;
    }
    
    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }
    
    /**
     * True only for JMS temporary queues and topics; a null destination gives false.
     */
    public boolean isTempDestination() {
        if (destination != null && (destination instanceof TemporaryQueue ||
                                    destination instanceof TemporaryTopic)) {
            return true;
        } else {
            return false;
        }
    }
    public boolean isReply() {
        return isReply;
    }
    
    public void setReplyAsText(boolean replyAsText){
        this.replyAsText = replyAsText;
    }
    
    public boolean isReplyAsText() {
        return replyAsText;
    }
    
    /**
     * Returns the JMSTrigger that received the inbound message. 
     * @return JMSTrigger
     */
    public JMSTrigger getJMSTrigger() {
        return trigger;
    }
    
    public boolean getUseCSQ() {
        return useCSQ;
    }  
    
    @Override
    public String getURI(boolean includeConnFactoryName, boolean includeJNDIParams, 
            boolean includeJMSConAliasName, boolean includeMessageProperties, 
            boolean includeTargetService, boolean includeOtherProperties) throws Exception {
        
        // A reply sender with a non-empty request URI returns it as is and ignores every include
        // flag; other instances build the URI in the superclass.
        if ( isReply && requestURI != null && requestURI.length() > 0 )
            return requestURI;
        else
            return super.getURI(includeConnFactoryName, includeJNDIParams, includeJMSConAliasName, includeMessageProperties, includeTargetService, includeOtherProperties);
    }
}
