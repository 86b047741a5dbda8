package com.webmethods.jms.impl;

import java.io.InputStream;

import javax.jms.JMSException;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.nJMS.DestinationImpl;
import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.pcbsys.nirvana.nJMS.SessionImpl;
import com.webmethods.jms.WmMessageConsumer;

/**
 * Stand-in for the JMS provider's consumer: a realm JMS consumer (see MessageConsumerImpl) whose
 * window can be limited and whose message bodies can be read as one stream.
 */
public class WmMessageConsumerImpl extends MessageConsumerImpl implements WmMessageConsumer {

    private WmJMSInputStream stream;

    protected WmMessageConsumerImpl(SessionImpl session, DestinationImpl destination, nChannel channel,
                                    nNamedObject named, String selector) {
        super(session, destination, channel, named, selector);
    }

    public void setMaxReceive(int max) throws JMSException {
        setWindow(max);
    }

    public synchronized InputStream getInputStream() throws JMSException {
        if (stream == null) {
            stream = new WmJMSInputStream(this);
        }
        return stream;
    }
}
