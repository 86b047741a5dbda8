package com.wm.app.b2b.server.jms.consumer;

import COM.activesw.api.client.BrokerClientInfo;

import com.webmethods.jms.WmJMSFactory;
import com.webmethods.jms.WmMessageConsumer;
import com.webmethods.jms.WmTopic;
import com.webmethods.jms.impl.WmTopicImpl;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.NativeWMConnectionAlias;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.lang.SerializationUtils;

public class WmConsumerContextFactory extends ConsumerContextFactory {

    /** Use Generic JMS naming conventions if value is false. */
    public static final boolean WMJMS_CLIENT_ID_SHARING = Config.getBooleanProperty(true,
            "watt.server.jms.trigger.wmjms.clientIDSharing");

    /** Used to set the size of WmMessageConsumer's maxReceive count when
     *  it is not set as a trigger property.
     */
    private static final String PREFETCH_SIZE_PROPERTY   =
        "watt.server.jms.trigger.maxPrefetchSize";

    /** Default value for WmMessageConsumer maxReceive property.
     */
    private static final int PREFETCH_SIZE_DEFAULT = 10;

    /** The WmMessageConsumer maxReceive size for this trigger to use. */
    private int _maxReceive;

    public WmConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger) {
        super(connectionAlias, trigger);
        int triggerPrefetchSize = trigger.getPrefetchSize();
        // A trigger prefetch size of 0 or more wins; a negative value means the server property,
        // defaulting to 10, is used.
        if (triggerPrefetchSize >= 0) {
            _maxReceive = triggerPrefetchSize;
        } else {
            _maxReceive = Config.getIntProperty(PREFETCH_SIZE_DEFAULT, PREFETCH_SIZE_PROPERTY);
        }
    }

    /**
     * Create a message consumer associated with this session
     * @param destinationFilterPair Encapsulation of subscription parameters
     * @param session for creating the message consumer
     * @return newly created message consumer
     * @throws JMSException if there is a problem creating the consumer
     * @throws JMSSubsystemException if there is some other problem creating the consumer
     */
    protected MessageConsumer createMessageConsumer(JMSDestinationFilterPair destinationFilterPair, Session session) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        String destinationName = destinationFilterPair.getDestinationName();
        int destinationType = destinationFilterPair.getDestinationType();
        String messageSelector = destinationFilterPair.getMesageSelector();
        String subscriberName = destinationFilterPair.getDurableSubscriberName();

        // For durable topic subscriptions, the shared state and shared state ordering
        // are set on a copy of the topic before the subscriber is created.
        Object topic;

        // Destination type 1 with a non-empty subscriber name is handled as a durable topic
        // subscription.
        if (destinationType == 1
                 && (subscriberName != null && subscriberName.length() > 0)) {

            try {
                if (_connectionAlias instanceof NativeWMConnectionAlias) {
                    topic = WmJMSFactory.getTopic(destinationName);
                } else {
                    topic = _connectionAlias.getDestination(destinationName, destinationType);
                }

                // Work on a copy of the topic so the settings below don't change the original
                if (topic instanceof WmTopicImpl) {
                    // Clone the topic so the shared-state settings below go on the copy and not on
                    // the destination that was looked up.
                    topic = (Destination) SerializationUtils.clone((WmTopicImpl) topic);
                }

                // No existing client info means the trigger settings decide sharing and ordering;
                // otherwise the existing subscriber's settings are kept.
                BrokerClientInfo info = _connectionAlias.getSubscriberClientInfo(subscriberName);

                if (info == null) {

                    if (WMJMS_CLIENT_ID_SHARING) {
                        // Use WmJMS naming convention; shared state is true.
                        ((WmTopic)topic).setSharedState(true);
                    } else {
                        // Use generic JMS naming convention; shared state is false.
                        ((WmTopic)topic).setSharedState(false);
                    }

                    // Set the shared state ordering depending on whether the trigger allows concurrent processing.
                    if (_trigger.allowsConcurrent()) {
                        // multi-threaded mode
                        ((WmTopic)topic).setSharedStateOrdering(0);
                    } else {
                        // single-threaded mode.
                        ((WmTopic)topic).setSharedStateOrdering(1);
                    }
                } else {
                    // An existing subscriber client determines the ordering and sharing settings.

                    if ("Publisher".equals(info.shared_event_ordering)) {
                        ((WmTopic)topic).setSharedStateOrdering(1);
                    } else {
                        ((WmTopic)topic).setSharedStateOrdering(0);
                    }

                    if (info.can_share_state) {
                        ((WmTopic)topic).setSharedState(true);
                    } else {
                        ((WmTopic)topic).setSharedState(false);
                    }
                }
            } catch (Exception ex) {
                // Any failure while preparing the durable topic, including a topic that is not a
                // WmTopic, is reported as a subsystem error.
                throw new JMSSubsystemException(ex);
            }

        } else {
            // queues and non-durable topics
            topic = _connectionAlias.getDestination(destinationName, destinationType);
        }

        Object consumer;
        if (topic instanceof Queue) {
            consumer = session.createConsumer((Destination) topic, messageSelector);
        } else {
            boolean noLocal = destinationFilterPair.getDurableSubscriberNoLocal();
            // A name that is only whitespace counts as empty here and gives a non-durable
            // consumer, though the check above needs just length greater than zero.
            if (subscriberName == null || subscriberName.trim().length() <= 0) {
                consumer = session.createConsumer((Destination) topic, messageSelector);
            } else {
                consumer = session.createDurableSubscriber((Topic) topic, encodeName(subscriberName), messageSelector, noLocal);
            }
        }

        // Use only if WmMessageConsumer instance
        if (consumer instanceof WmMessageConsumer) {
            // A maxReceive below 1, including a prefetch size of 0, is raised to 1.
            int maxReceive = _maxReceive < 1 ? 1 : _maxReceive;
            JournalLogger.logDebugPlus(4, 80, 134, Integer.valueOf(maxReceive));
            try {
                ((WmMessageConsumer)consumer).setMaxReceive(maxReceive);
            } catch (JMSException jmse) {
                throw new JMSSubsystemException(jmse);
            }
        }

        return (MessageConsumer) consumer;
    }
}
