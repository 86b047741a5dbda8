package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message table for these numbered keys, loaded through ResourceBundle.getBundle. Each key is a
 * string such as "46.10", not a number, so "46.10" and "46.1" are different entries. Callers fill
 * the {n} placeholders in positional order, which the trailing comments list for each entry.
 */
public class WmRootMsgBundle extends ListResourceBundle
{
	/**
	 * Return message bundle contents
	 */
	protected Object [][] getContents()
	{
		// Returns the shared array itself. ListResourceBundle reads it once, on first lookup, into
		// its own map. Changes made to the array after that are not seen by lookups on an already
		// loaded bundle.
		return contents;
	}


	final static Object[][] contents = {

		// pkg common
		{ "85.9998" , "Exception --> {0}" }, // ex.toString

		{ "85.9999" , "{0}"}, // generic debug, trace and error message {msg}

		{ "85.9316" , "{0} package does not exist"}, // PkgName
		{ "85.9317" , "Error occurred during export of the package {0}. Details : {1}"}, // pkgName, error


        { "46.1", "Could not initialize {0} Listener. Invalid port specified: {1}" }, // type, Port
		{ "46.2", "Resuming {0} Listener on port {1}" }, // type, Port
		{ "46.3", "Starting {0} Listener on port {1}" }, // type, Port
		{ "46.4", "Suspending {0} Listener on port {1}" }, // type, Port
		{ "46.5", "Stopping HTTP Listener on port {0}" }, // Port
		{ "46.6", "Cannot initialize {0} Listener on port {1}. No socket available." }, // type, Port
		{ "46.7", "{0} Access denied. Connection disallowed {1}" }, // Port / addr
		{ "46.8", "Could not start HTTP listener on port {0}" }, // Port
		{ "46.9", "Failed to initialize FTP Listener" },
		{ "46.10", "Starting HTTP(S) Listener as proxy on port {0}" }, // Port
		{ "46.11", "Disabling {0} Listener on port {1}" }, // type, Port
		{ "46.12", "Enabling {0} Listener on port {1}" }, // type, Port
		{ "46.13", "Increasing throttle delay for {0} Listener on port {1} by {2}ms, current delay of {3}ms." }, // Type, addr, delay, currentDelay
		{ "46.14", "Decreasing throttle delay for {0} Listener on port {1} by {2}ms, current delay of {3}ms." }, // Type, addr, delay, currentDelay
		{ "46.15", "Set throttle delay for {0} Listener on port {1} to {2}ms." }, // Type, addr, delay

		{ "46.16", "Increasing Enterprise Gateway internal connections for listener \"{0}\" on port {1} by {2}. The current maximum number of connections is {3}." },// Listener Name; port; increment; maxConnections
		{ "46.17", "Decreasing Enterprise Gateway internal connections for listener \"{0}\" on port {1} by {2}. The current maximum number of connections is {3}." }, // Listener Name; port; decrement; maxConnections
		{ "46.18", "Setting Enterprise Gateway internal connections for listener \"{0}\" on port {1} to {2}." }, // Listener Name; port; maxConnections

		{ "46.19", "Unable to establish connection to Enterprise Gateway Server {0}:{1}. Exception: {2}." }, // addr; port; exception
		{ "46.20", "Unable to establish connection to Enterprise Gateway Server {0}:{1}. Internal Server was not authenticated on the Enterprise Gateway." }, // addr; port
		{ "46.21", "Established a connection to Enterprise Gateway Server {0}:{1}." }, // addr; port
		{ "46.22", "Accepted a connection from the internal server {0} on port {1}." }, // addr; port
		{ "46.23", "Rejected a connection from the internal server {0} on port {1}.  User {2} is not an administrator." }, // addr; port; user name
		{ "46.24", "Unable to establish connection to Enterprise Gateway Server {0}:{1}. Internal Server version {2} does not support Enterprise Gateway version {3}" }, // host; port; EntGW Server Version, EntGW Client Version
		{ "46.25", "Rejected a connection from Internal Server {0} on port {1}. Enterprise Gateway version {2} does not support Internal Server version {3}" }, // addr; port; version; entgw version

		{ "46.9998", "Exception --> {0}" }, 		// ex.toString
		{ "46.9999", "{0}"}, 			// generic error message {msg}


		{ "47.1", "47.1 obsolete"},
		{ "47.2", "Resuming HTTPS Listener on port {0}"}, //  resume
		{ "47.3", "Starting HTTPS Listener on port {0}"},  // start https
		{ "47.4", "47.4 obsolete"},
		{ "47.5", "Stopping HTTPS Listener on port {0}"}, //  stop https
		{ "47.6", "47.6 obsolete"},
		{ "47.7", "47.7 obsolete"},
		{ "47.8", "Could not start HTTPS Listener on port {0}. No SSL support available." },  // https start listener error
		{ "47.9", "Error in SSL setup: {0}" },  // https listener ssl setup error
		{ "47.10", "Certificate Authority was recognized"},  // https Certificate Authority was recognized
		{ "47.11", "Certificate Authority was not recognized {0}"},  // https Certificate Authority was not recognized
		{ "47.12", "Client does not have a digital certificate"},  // https Client does not have a digital certificate
		{ "47.13", "Access denied to host {0}"},   // https Refusing connection {host}
		{ "47.14", "Error in SSL Setup: {0}"}, // https ssl setup error {e}
		{ "47.15", "Error in SSL setup: Not all certificate fingerprints were loaded" }, // https listener ssl setup error
		{ "47.16", "The required client certificate was not provided by {0}" },  // https Cert Required , hostname, ip
		{ "47.17", "Could not start HTTPS listener on port {0}" },  // https start listener error {port}
		{ "47.18", "Aborting connection from {0}: {1}" },  // https aborting connection: {host} {information}
		{ "47.19", "SSL listener restricted to 128 bit or better encryption: " },  // https SSL listener restricted to 128bit or better
		{ "47.20", " cipher {0} = {1} ({2} bit)" },  // https list cipher spec
		{ "47.21", "Aborting connection request on {0} port {1}, a certificate map does not exist for {2}"}, // https not certificate mapping
		{ "47.22", "Access denied to host: Hostname verification failed. The CN \"{0}\" in the subject DN of the certificate does not match the hostname \"{1}\"." },  // https Server Hostname verification failed {servername}, {targetname}
		{ "47.23", "Aborting connection, Server Certificate purpose verification failed" },  // https Server Certificate purpose verification failed

		{ "47.9998", "Exception --> {0}" }, 		// ex.toString
		{ "47.9999", "{0}"}, 			// generic error message {msg}


		// pkg datamodel
		{ "57.1",  "Delete operation completed" },

		// pkg networking
		{ "61.1", "Access denied to remote server {0} for user {1}" }, // host, username
		{ "61.2", "Expired remote connection to {0} for user {1}" }, // host, username
		{ "61.3", "Established new remote connection to {0} for user {1}" }, // host, username
		{ "61.4", "Established new remote connection to {0}" }, // host
		{ "61.5", "Error expiring remote connection: {0}" }, // exception
		{ "61.6", "Error expiring remote connection for user {0}: {1}" }, // user, exception
		{ "61.7", "Expired remote connection to {0}" }, // host
		{ "61.8", "Could not create default Remote Server Alias: {0}" }, // error
		{ "61.9", "The default Remote Server Alias was created." },

		// pkg email (really, imap)
		{ "68.1", "Successfully logged in as user {0} on host {1}" }, // user, host
		{ "68.2", "Login attempt as user {0} on host {1} failed" }, // user, host
		{ "68.3", "Monitoring incoming email..." },
		{ "68.4", "Processed {0} new message(s)" }, // nUnreadMessages
		{ "68.5", "Error processing email message. {0}." }, // msg
		{ "68.6", "EMAIL Access denied. Connection disallowed from host {0}" }, // ServerHost
		{ "68.7", "EMAIL Access denied. Invalid host in senders address: {0}" }, // senderHost
		{ "68.8", "EMAIL Access denied. Could not figure out senders email address." },
		{ "68.9", "EMAIL Access denied. User {0} not allowed to run service {1}" }, // senderID, svcName
		{ "68.10", "Could not decode body part of email message" },
		{ "68.11", "Could not decode message body into input parameters" },
		{ "68.12", "Listener key not provided. Not running email listener" },
		{ "68.13", "Error processing service: {0}" }, // msg
		{ "68.14", "Could not get message content: {0}" }, // msg
		{ "68.15", "Could not get body part of message: {0}" }, // msg
		{ "68.16", "Error parsing message: {0}" }, // msg
		{ "68.17", "Could not get message UID: {0}" }, // msg
		{ "68.18", "Could not start listener threads: {0}" }, // msg
		{ "68.19", "Invalid message recieved" },
		{ "68.20", "Could not get message with uid {0}" }, // uid
		{ "68.21", "Could not process message with uid {0}" }, // uid
		{ "68.22", "Could not send reply message to {0}. Check email address and smtp settings." }, // senderID
		{ "68.23", "Received reply message. Not processing" },
		{ "68.24", "The connection to the IMAP server {0} for user {1} was temporarily lost. Some messages may not have been processed." }, // host, username
		{ "68.25", "No content handler for content type {0}.  Service {1} called without content handler." }, // content type, svc name
		{ "68.26", "Content type: {0}  Subject: {1}" }, // content type, subject


		// pkg jms
		{ "68.27", "{0} lost connection to {1} server {2}" }, // clientString ( userID [appName] [external client id] ), protocol, remoteHost
		{ "68.28", "{0} reconnected to {1} server {2}" }, // clientString ( userID [appName] [external client id] ), protocol, remoteHost
		{ "68.29", "{0}" }, // simple string
		{ "68.30", "{0}" }, // simple string



		// pkg schedule

		{ "91.1", "{0} in {1} minutes or as soon as idle"}, // immediate
		{ "91.2", "Pending shutdown/restart request has been canceled"}, // cancelled
		{ "91.3", "Grace period has expired.  Server is shutting down."}, // elapsed
		{ "91.4", "Grace period has expired.  Server is restarting."}, // restart elapsed


        //  FTP Listener Messages
        { "71.1", "Could not initialize FTP Listener. Invalid port specified: {0}" }, // Port
		{ "71.2", "Suspending FTP(S) Listener on port {0}" }, // Port
		{ "71.3", "Can not build data channel, the exception is {0}, the message is {1}"},  //exception
		{ "71.4", "The port range specified for passive data connections to FTP(S) listeners is invalid: please specify both \"watt.net.ftpPassivePort.min\" and \"watt.net.ftpPassivePort.max\" values" },
		{ "71.5", "The port range specified for passive data connections to FTP(S) listeners is invalid: \"watt.net.ftpPassivePort.min\" value is not a number" },
		{ "71.6", "The port range specified for passive data connections to FTP(S) listeners is invalid: \"watt.net.ftpPassivePort.max\" value is not a number" },
		{ "71.7", "The port range specified for passive data connections to FTP(S) listeners is invalid: \"watt.net.ftpPassivePort.min\" and \"watt.net.ftpPassivePort.max\" values are not within 1-65534 range" },
		{ "71.8", "The port range specified for passive data connections to FTP(S) listeners is invalid: \"watt.net.ftpPassivePort.min\" value is greater than \"watt.net.ftpPassivePort.max\" value" },
		{ "71.9", "All ports within the port range specified for passive data connections to FTP(S) listeners are in use" },
        { "71.10", "PORT command refused. The PORT address {0} does not match the original host address {1}." }, // hostAddr; sessionInfo.originationDetails
        { "71.11", "Cannot build data connection: client address {0} does not match the original host address {1}." }, // sAddr; sessionInfo.originationDetails

        {"71.9999", "{0}"}

	};
}
