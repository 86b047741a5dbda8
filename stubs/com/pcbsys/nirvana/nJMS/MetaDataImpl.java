package com.pcbsys.nirvana.nJMS;

import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;

/**
 * Stand-in for the messaging client library's JMS connection metadata: JMS 2.0, no JMSX
 * properties supported.
 */
public class MetaDataImpl implements ConnectionMetaData {

    public String getJMSVersion() {
        return "2.0";
    }

    public int getJMSMajorVersion() {
        return 2;
    }

    public int getJMSMinorVersion() {
        return 0;
    }

    public String getJMSProviderName() {
        return "In-process realm stand-in";
    }

    public String getProviderVersion() {
        return "1.0";
    }

    public int getProviderMajorVersion() {
        return 1;
    }

    public int getProviderMinorVersion() {
        return 0;
    }

    public Enumeration<?> getJMSXPropertyNames() {
        // Empty in this stub, though JMS 2.0 requires JMSXDeliveryCount support.
        return Collections.emptyEnumeration();
    }
}
