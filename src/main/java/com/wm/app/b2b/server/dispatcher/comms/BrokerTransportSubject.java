package com.wm.app.b2b.server.dispatcher.comms;

/**
 * BrokerTransportSubject is used to register/unRegister and notifyObserver of
 * significant Broker events. In particular, lose and regain connection to the broker
 *
 */
public interface BrokerTransportSubject {

    public void registerObserver(BrokerTransportObserver o);
    public void unRegisterObserver(BrokerTransportObserver o);

    /**
     * connected is true when the broker connection is regained and false when it is lost.
     */
    public void notifyObserver(boolean connected);
}
