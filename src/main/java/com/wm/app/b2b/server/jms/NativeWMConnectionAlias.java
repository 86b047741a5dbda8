package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownClientIdException;

import com.webmethods.jms.WmConnectionFactory;
import com.webmethods.jms.WmJMSFactory;
import com.webmethods.jms.WmQueue;
import com.webmethods.jms.WmTopic;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;

/**
 *  Class to implements NativeWM - provider specific methods.
 */
public class NativeWMConnectionAlias extends ConnectionAlias{


    /** broker host name - used for all connection types */
    private String  _brokerHost;

    /** broker name - used for all connection types */
    private String  _brokerName;

    /** list of  broker names - used when load balancing/failover is enabled */
    private String  _brokerList;

    /** client group for the IS - used for all connection types */
    private String  _clientGroup;

    /** flag to turn on SSL. True means SSL is enabled. False means otherwise */
    private boolean _sslEncrypted;

    /** path to the keystore */
    private String  _sslKeystore;

    /** keystore cert type */
    private String  _sslKeystoreType;

    /** path to the truststore */
    private String  _sslTruststore;

    /** truststore cert type */
    private String  _sslTruststoreType;


    /**
     * <p> Constructor where the supplied IData will be used to create this object
     * <p> It should be noted that some parameters are either retrieved or created
     * based on the parameters defined in the  IData.
     * @param data
     * @throws Exception
     * @see ConnectionAlias#ConnectionAlias(IData)
     */
    protected NativeWMConnectionAlias(IData data) throws Exception{
        // The superclass constructor runs first, so this class's fields are filled by the explicit
        // call below rather than by any override the superclass constructor may invoke.
        super(data);
        setFromData(data);

    }

    /**
     * Sets all of the local member variables based on the suppliedIData. It calls the
     * {@link ConnectionAlias#setFromData} method to populate the appropriate parameters.
     * @param data
     * @throws JMSSubsystemException if one or more of the required parameters
     * are not provided or the client ID is invalid.
     */
    @Override
    protected void setFromData(IData data) throws JMSSubsystemException {
        // Every required value is read and checked before super.setFromData runs, so a bad alias
        // fails without touching the parent's state.
        IDataCursor cr = data.getCursor();

        String host = IDataUtil.getString(cr, "nwm_brokerHost");
        String brokerName = IDataUtil.getString(cr, "nwm_brokerName");
        String clientGroup = IDataUtil.getString(cr, "nwm_clientGroup");
        if (host == null || host.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
                    "nwm_brokerHost");

        if(brokerName == null || brokerName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
                    "nwm_brokerName");

        if(clientGroup == null || clientGroup.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
                    "nwm_clientGroup");

        String clientID = IDataUtil.getString(cr, "clientID");
        if(clientID == null || clientID.length() < 1)
            throw new JMSSubsystemException(
                    JMSBundle.MISSING_REQUIRED_PARAMETER,
                    "connectionClientID");

        // The first character must be a letter; later ones may be letters, digits, underscore or
        // dollar. Note the range A-z also admits the six ASCII characters between Z and a, such as
        // [ and _.
        Pattern pattern = Pattern.compile("[a-zA-z][a-zA-Z0-9_$]*");
        CharSequence inputStr = clientID.subSequence(0,clientID.length());
        Matcher matcher = pattern.matcher(inputStr);
        if(!matcher.matches()){
            // Client ID does not match the allowed identifier pattern
            throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER,
                    new String[] {"connectionClientID",String.valueOf(clientID)});
        }

        // Parent parameters are applied only after all NativeWM checks pass.
        super.setFromData(data);

        // Only the exact strings "on" or "true" enable SSL; any other value, including "TRUE" or
        // null, disables it.
        String temp = IDataUtil.getString(cr, "nwm_encrypted");
        if(temp != null &&
                (temp.equals("on") ||
                        temp.equals("true"))){
            _sslEncrypted = true;
        } else {
            _sslEncrypted = false;
        }

        // connection parameters - required for NativeWM
        _brokerHost = host;
        _brokerName = brokerName;
        _clientGroup = clientGroup;

        // connection parameters - not required for NativeWM
        _brokerList = IDataUtil.getString(cr, "nwm_brokerList");

        // ssl parameters
        _sslKeystore = IDataUtil.getString(cr,
                "nwm_keystore");
        // Optional SSL settings are stored as given, null or empty included;
        // lookupConnectionFactory skips empty ones.
        _sslKeystoreType = IDataUtil.getString(cr,
                "nwm_keystoreType");
        _sslTruststore = IDataUtil.getString(cr,
                "nwm_truststore");
        _sslTruststoreType = IDataUtil.getString(cr,
                "nwm_truststoreType");

        // The cursor is released only on success; a thrown validation error leaves it undestroyed.
        cr.destroy();
    }

    /**
     * Returns the <code>ConnectionAlias</code> object as an <code>IData</code> object.
     * This method will call the method of the parent class and then set the returned document
     * and then create another one from it by adding the local variables and then return that instance.
     * @param includeRuntimeData - If true, then include runtime data (Connection Statistics,Metadata)
     * @return Object as IData will both statically created document and local variable set.
     * @see ConnectionAlias#getAsData(boolean)
     */
    @Override
    public IData getAsData(boolean includeRuntimeData) {
        // A null parent document is passed straight back with no NativeWM keys added.
        IData data = super.getAsData(includeRuntimeData);
        if(data == null)
            return data;

        IDataCursor cr = data.getCursor();
        // Association type 1 matches getAssociationType.
        IDataUtil.put(cr, "associationType",String.valueOf(1));
        IDataUtil.put(cr, "nwm_brokerHost",_brokerHost);
        IDataUtil.put(cr, "nwm_brokerName",_brokerName);
        IDataUtil.put(cr, "nwm_brokerList",_brokerList);
        IDataUtil.put(cr, "nwm_clientGroup",_clientGroup);
        IDataUtil.put(cr, "nwm_keystore",_sslKeystore);
        IDataUtil.put(cr, "nwm_keystoreType",_sslKeystoreType);
        IDataUtil.put(cr, "nwm_truststore",_sslTruststore);
        IDataUtil.put(cr, "nwm_truststoreType",_sslTruststoreType);
        IDataUtil.put(cr, "nwm_encrypted",_sslEncrypted);

        // With no provider name, fixed placeholder text is reported and the major and minor
        // version keys are left out.
        if(getProviderName()==null){
            IDataUtil.put(cr, "providerName", "webMethods JMS Provider");
            IDataUtil.put(cr, "providerVersion", "(Not Connected)");
        }else{
            IDataUtil.put(cr, "providerName", getProviderName());
            IDataUtil.put(cr, "providerVersion", getProviderVersion());
            IDataUtil.put(cr, "providerMajorVersion",getProviderMajorVersion() );
            IDataUtil.put(cr, "providerMinorVersion", getProviderMinorVersion());
        }

        cr.destroy();
        return data;
    }

    /**
     * @see com.wm.app.b2b.server.jms.ConnectionAlias#lookupConnectionFactoryAndInitVars()
     */
    @Override
    public ConnectionFactory lookupConnectionFactoryAndInitVars() throws Exception {
        // No JNDI lookup or extra variables are needed here; the factory is built directly.
        return this.lookupConnectionFactory();
    }

    /**
     * <p> Lookup and return a connection factory
     * <p> The factory is created directly through WmJMSFactory rather than
     * looked up via JNDI.
     * @return ConnectionFactory - connection factory
     * @throws Exception
     * @see com.wm.app.b2b.server.jms.ConnectionAlias#lookupConnectionFactory()
     */
    public ConnectionFactory lookupConnectionFactory() throws Exception {
        ConnectionFactory factory = null;
        WmConnectionFactory xaConnectionFactory;
        // transaction type 2 is XA
        if(_transactionType == 2){
            // Transaction type 2 gets the XA factory; every other value gets the plain factory,
            // though the variable is named for XA either way.
            xaConnectionFactory= WmJMSFactory.getXAConnectionFactory();
        }else
            xaConnectionFactory = WmJMSFactory.getConnectionFactory() ;

        xaConnectionFactory.setBrokerHost(_brokerHost);
        xaConnectionFactory.setBrokerName(_brokerName);
        xaConnectionFactory.setClientGroup(_clientGroup);
        // An empty broker list is never passed on, so the single host and name are used.
        if (_brokerList != null && _brokerList.length() > 0)
            xaConnectionFactory.setBrokerList(_brokerList);
        if (_sslKeystore != null && ! _sslKeystore.equals("")) {
            xaConnectionFactory.setSSLKeystore(_sslKeystore);
            // A keystore type is applied only when a keystore path is also set; the truststore
            // follows the same rule.
            if (_sslKeystoreType != null && ! _sslKeystoreType.equals(""))
                xaConnectionFactory.setSSLKeystoreType(_sslKeystoreType);
        }
        if (_sslTruststore != null && ! _sslTruststore.equals("")) {
            xaConnectionFactory.setSSLTruststore(_sslTruststore);
            if (_sslTruststoreType != null && ! _sslTruststoreType.equals(""))
                xaConnectionFactory.setSSLTruststoreType(_sslTruststoreType);
        }
        // Encryption is only switched on, never explicitly off, leaving the factory default when
        // false.
        if(_sslEncrypted)
            xaConnectionFactory.setSSLEncrypted(_sslEncrypted);

        factory = (ConnectionFactory) xaConnectionFactory;
        return factory;
    }


    /**
     * @see com.wm.app.b2b.server.jms.ConnectionAlias#lookupDestination(String,int)
     */
    public Destination lookupDestination(String destinationName,int destinationType) throws Exception {
        // Only 0 for queue and 1 for topic are accepted; any other type throws INVALID_PARAMETER.
        Destination destination;
        // 0 = queue, 1 = topic
        if(destinationType == 0)
            destination = WmJMSFactory.getQueue( destinationName);
        else if (destinationType == 1)
            destination = WmJMSFactory.getTopic(destinationName);
        else
            throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER,
                    new String []{"destinationType" , String.valueOf(destinationType)});

        return destination;
    }

    /**
     * @see com.wm.app.b2b.server.jms.ConnectionAlias#releasesContextResources()
     */
    @Override
    public void releasesContextResources() {
        // Nothing to release.

    }

    /**
     * Returns the <code>ConnectionMetaData</code> as an <code>IData</code> object.
     * This method will call the method of the parent class and then set the returned document
     * and then create another one from it by adding the local metadata and then return that instance.
     * @return ConnectionMetaData as a doc.
     * @see com.wm.app.b2b.server.jms.ConnectionAlias#getConnectionMetaDataAsData()
     */
    @Override
    public IData getConnectionMetaDataAsData() {
        IData data = super.getConnectionMetaDataAsData();
        IDataCursor ic = data.getCursor();
        if(getProviderName()==null){
            IDataUtil.put(ic, "providerName", "webMethods JMS Provider");
            IDataUtil.put(ic, "providerVersion", "(Not Connected)");
        }else{
            IDataUtil.put(ic, "providerName", getProviderName());
            IDataUtil.put(ic, "providerVersion", getProviderVersion());
            IDataUtil.put(ic, "providerMajorVersion",getProviderMajorVersion() );
            IDataUtil.put(ic,"providerMinorVersion", getProviderMinorVersion());
        }
        ic.destroy();
        return data;
    }

    @Override
    protected void checkDependencies() {

    }

    // Not needed specific to nativeWM
    @Override
    protected void checkForPolicy(ConnectionFactory connectionFactory)throws JMSSubsystemException {

    }

    // Not needed specific to nativeWM
    @Override
    protected void checkUpdateStatus() {
    }

    // Not needed specific to nativeWM
    @Override
    protected boolean isUpdating() {
        // This alias never reports itself as updating.
        return false;
    }

    // overriding to return proper associationType
    @Override
    protected int getAssociationType(){
        return 1;
    }

    public boolean canCreateDestinations() throws JMSSubsystemException {
        return super.canCreateDestinations();
    }

    public boolean canListDestinations() throws JMSSubsystemException {
        // Listing is always supported, unlike the parent's check for create and unsubscribe.
        return true;
    }

    public boolean canUnsubscribe() throws JMSSubsystemException {
        return super.canUnsubscribe();
    }

    public String[][] listDestinations() throws JMSSubsystemException {
        return this._connectionHandle.listDestinations();
    }

    public Map<String,WmQueue> listQueues() throws JMSSubsystemException {
        WmQueue[] queues = this._connectionHandle.listQueues();
        Map<String,WmQueue> returnQueues=null;
        // Null rather than an empty map is returned when there are no queues; with duplicate names
        // the last one wins.
        if (queues != null && queues.length>0){
            returnQueues = new HashMap<String,WmQueue>();
            try {
                for (WmQueue queue: queues)
                    returnQueues.put(queue.getName(), queue);
            } catch (JMSException e){
                throw new JMSSubsystemException(e);
            }
        }
        return returnQueues;
    }

    public Map<String,Map<String,String>> listNirvanaDestinations() throws JMSSubsystemException {
        // This provider has no such destinations, so null is always returned.
        return null;
    }

    public Map<String,WmTopic> listTopics() throws JMSSubsystemException {
        WmTopic[] topics = this._connectionHandle.listTopics();
        Map<String,WmTopic> returnTopics=null;
        // Null when there are no topics; with duplicate names the last one wins.
        if (topics != null && topics.length>0){
            returnTopics = new HashMap<String,WmTopic>();
            try {
                for (WmTopic topic: topics)
                    returnTopics.put(topic.getName(), topic);
            } catch (JMSException e){
                throw new JMSSubsystemException(e);
            }
        }
        return returnTopics;
    }

    public String[] listDurableSubscribers(String topicName) throws JMSSubsystemException {
        return this._connectionHandle.listDurableSubscribers(topicName);
    }

    @Override
    public BrokerClientInfo getSubscriberClientInfo(String subscriberName) {
        // Null or empty names return null without contacting the broker.
        if(subscriberName == null || subscriberName.length() < 1)
            return null;
        BrokerAdminClient admin = null;
        BrokerClientInfo info = null;
        try {
            admin = new BrokerAdminClient(this._brokerHost,
                    this._brokerName, generateUniqueID(),
                    "admin", "IS-JMS##Admin", null);
            // The broker client ID is the connection client ID, "##", then the subscriber name.
            info = admin.getClientInfoById(_connectionHandle.connection.getClientID() + "##" + subscriberName);
        } catch(BrokerUnknownClientIdException e){
            // No client entry - leave as null
        } catch(BrokerException e){
            // Broker and JMS errors are logged at debug level only, and the method returns null.
            JournalLogger.logDebugPlus(2, 998,
                    134 ,
                    new String[]{e.toString()});
        } catch(JMSException e){
            JournalLogger.logDebugPlus(2, 998,
                    134 ,
                    new String[]{e.toString()});
        } finally {
            try {
                // The admin client is always destroyed; failures while destroying it are ignored.
                if (admin != null) admin.destroy();
            } catch(BrokerException e){}
        }
        return info;
    }

    @Override
    public void createNirvanaQueue(String key, String Name) {
    }

    @Override
    public void createNirvanaTopic(String key, String name) {
    }

    @Override
    public String[] listNirvanaDurableSubscribers(String topicName)throws JMSSubsystemException {
        return null;
    }
}
