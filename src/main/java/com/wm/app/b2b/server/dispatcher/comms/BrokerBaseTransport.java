package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;

import java.util.Locale;

/**
 * Base class for broker transports.
 * Note that we always use Document Types as the smallest unit!
 */
public abstract class BrokerBaseTransport extends BaseTransport {
	
  /**
   * Publishes an array of Untyped Messages.
   * @param msgs  The messages to be published.
   * @return true if the message is successfully published, false otherwise.
   * @exception CommException if an exception occurs during the publish operation
   */
  public abstract boolean publish(DispatcherMessage[] msgs) throws CommException;
  

  /**
   * Publishes a Message.
   * @param msg The message to be published
   * @return true if the message is successfully published, false otherwise.
   * @exception CommException if an exception occurs during the publish operation.
   */
  public abstract boolean publish(DispatcherMessage msg) throws CommException;


  /**
   * Create a subscription to the specified event type with the given filter
   * @param name The fully qualified Document Type name
   * @param filter The filter to apply.  If this parameter is null, no filter will be applied
   * @exception TransportException
   * @exception InvalidDocumentException
   */
  public abstract void createSubscription(NSName name, Filter filter) throws TransportException, InvalidDocumentException;


  /**
   * Cancel a subscription for the specified event type
   * @param name The fully qualified Document Type name to cancel a subscription for
   * @param filter The filter of the subscription.
   * @exception TransportException
   * @exception InvalidDocumentException
   */
  public abstract void cancelSubscription(NSName name, Filter filter) throws TransportException, InvalidDocumentException;


  /**
   * Cancel all subscriptions
   * @exception TransportException
   */
  public abstract void cancelAllSubscriptions() throws TransportException;


  /**
   * Attempt to retrieve messages from the server.  This will be a strictly blocking call and wait
   * for events specified by the parameters.
   * @param maxMsgs The maximum number of messages to return on this call
   * @param sequenceNo Return the oldest message represented by this sequence number for a default
   *        version of (-1) do not use sequence numbers.
   * @param timeout The amount of time to wait for messages.  A wait less than 0 represents infinite
   *        wait.
   * @return DispatcherMessage[] An array of messages for the current connection.  If there are no 
   *         messages an empty array will be returned.
   * @exception CommException
   * @see #acknowledge(long[])
   */
  public abstract DispatcherMessage[] getEvents(int maxMsgs, long sequenceNo, int timeout) throws CommException;


  /**
   * If the client is blocked within a getEvent call, this method will allow the thread to
   * be interrupted.
   * @exception TransportException
   */
  public abstract void interruptGetEvents() throws TransportException;


  /**
   * Acknowledge receipt of all consume-once messages up to and including the given sequence number.
   * @param sequenceNo  The sequence number to acknowledge.
   * @exception TransportException
   */
  public abstract void acknowledge(long[] sequenceNo) throws TransportException;


  /**
   * Negatively acknowledge a message.  This means that the delivery application had a problem
   * processing this message.  This method is optional for the receiving transport.
   * @param sequenceNo The sequence number to acknowledge
   * @exception TransportException
   */
  public abstract void negativeAcknowledge(long[] sequenceNo) throws TransportException;



  /**
   * Get the number of messages currently waiting to be delivered/read or processed when the
   * transport was created.
   * @return int The number of available messages
   * @exception TransportException
   */
  public abstract int getQueueLength() throws TransportException;


  /**
   * Get the last published sequence number for this transports connection group to the broker
   * @return The last sequence number
   * @exception TransportException
   */
  public abstract long getLastPublishSequenceNumber() throws TransportException;


  /**
   * Get the client ID for this transport
   * @return The client id
   */
  public abstract String getClientID();
  
  /**
   * Get a list of the fully qualified Document Type names that have subscriptions
   * associated with this Broker session.
   * For broker subscriptions, this method will only return the subscriptions associated with
   * this transports logical client connection.
   * @return a list of fully qualified Document Type names.  This method will never return
   * null.  It's up to the caller to determine the format of the returned event type names
   * @exception TransportException
   */
  public abstract String[] getSubscriptionsEventType() throws TransportException;
  /**
   * Get the broker default collation locale used by the server
   * @return default collation locale
   * @exception TransportException
   */
  abstract Locale getBrokerCollationLocale() throws TransportException;


}
