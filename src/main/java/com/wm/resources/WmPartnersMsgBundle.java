/*
 * Holds text templates for two key ranges. Many "73.x" entries name a component and method and
 * then show traced values. The "74.x" entries report errors, and 74.5 through 74.12 put a
 * transaction id as {0} directly before the method name. Values stay as unformatted
 * MessageFormat-style patterns, and some, such as "73.1", have no placeholder at all. The base
 * ListResourceBundle reads the table through getContents on the first lookup and answers every
 * later getString call from its own map. WmPartnersMsgBundle_en inherits this same table.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message bundle for b2b utils.
 */
public class WmPartnersMsgBundle extends ListResourceBundle {

    /*
     * ResourceBundle prefix: 73 and 74
     */
    static final Object [][] contents = {
        { "73.1", "admin.shutdown" },
        { "73.2", "admin.editRoutingRule {0}" },
        { "73.3", "admin.getRoutingRule rule:{0}" },
        { "73.4", "admin.addRoutingRule rule:{0}" },
        { "73.5", "admin.updateTransports getting transport params for:{0}" }, 
        { "73.6", "admin.updateTransports out:{0}" },
        { "73.7", "admin.saveRoutingRule error no routing rule" },
        { "73.8", "admin.saveRoutingRule no routing rule:{0}" },
        { "73.9", "admin.saveRoutingRule unknown transport:{0}" },
        { "73.10","admin.saveRoutingRule got transport:{0}" },
        { "73.11","admin.saveRoutingRule completed rule:{0}" },
        { "73.12","admin.listTransports name:{0}" },
        { "73.13","admin.listRoutingRules size:{0}" },
        { "73.14","admin.disableRoutingRule error no routing rule" },
        { "73.15","admin.disableRoutingRule no routing rule:{0}" },
        { "73.16","admin.eableRoutingRule error no routing rule" },
        { "73.17","admin.eableRoutingRule no routing rule:{0}" },
        { "73.18","admin.removeRoutingRule removed rule {0} and saved" },
        { "73.19","admin.removeRoutingRule rule not found:{0}" },
        { "73.20","admin.invokeService service null" },
        { "73.21","admin.invokeService completed service:{0}" },
        { "73.22","GatewayManager.registerGtwyService register pkg:{0} svc:{1}" },
        { "73.23","GatewayManager.registerGtwyService rule:{0}" },
        { "73.24","GatewayManager.registerGtwyService error svc is null.  Service not registered" },
        { "73.25","GatewayManager.registerGtwyService exception:{0} did not register service" },
        { "73.26","GatewayManager.generateFlowFromRule rule:{0}" },       
        { "73.27","GatewayManager.unregisterGtwyService package and/or flow parameter missing" },
        { "73.28","GatewayManager.unregisterGtwyService removed package:{0} flow:{1}" },       
        { "73.29","GatewayManager.unregisterMap {0}" },
        { "73.30","GatewayManager.getTransportOptions error transport:{0} in:{1}" },        
        { "73.31","GatewayManager.getTransportOptions transport:{0} in:{1}" },
        { "73.32","GatewayManager.getTransportOptions {0} currValue:{1} optonValue:{2}" },
        { "73.33","GatewayManager.getTransportOptions no template for transport:{0}" },
        { "73.34","GatewayManager.getTransportOptions out for Reporter:{0}" },
        { "73.35","GatewayManager.getTransportOptions applied template {0} {1} to transport:{2}" },
        { "73.36","GatewayManager.getTransportOptions error loading template:{0} {1}" },
        { "73.37","GatewayManager.load loaded configuration information:{0}" },
        { "73.38","Load Gateway info: {0}" },
        { "73.39","GatewayManager.save saved configuration information:{0} values:{1}" },
        { "73.40","GatewayManager.save Gateway info: {0}" },
        { "73.41", "RoutingRuleManager.addRule Values:{0}" },   
        { "73.42", "RoutingRuleManager.addRule rule:{0}" },   
        { "73.43", "RoutingRuleManager.getRule:{0} rule:{1}" },
        { "73.44", "RoutingRuleManager.initialize old rules:{0}" },
        { "73.45", "RoutingRuleManager.initialize new rules:{0}" },           
        { "73.46", "<-- Sender: {0} Receiver: {1} MsgType: {2}" },
        { "73.47", "<-- TID: {0}" },
        { "73.48", "<-- TransactionManager.get: {0}" },
        { "73.49", "<-- Sender: {0} Receiver: {1} MsgType: {2} Tid: {3}" },
        { "73.50", "Creating new Transaction {0}" },
        { "73.51", "<-- TransactionManager.add: {0}" },
        { "73.52", "<-- TransactionManager.update: {0}" },
        { "73.53", "Got Routing Rule from {0} results:{1}" },
        { "73.54", "Got Routing Rule from {0} rule:{1}" },
        { "73.55", "Exception {0} rule:{1}" },
        { "73.56", "Creating new Routing Rule" },
        { "73.57", "Writing to transaction log:{0}" },
        { "73.58", "Incomplete routing rule:{0}" },
        { "73.59", "Disabled routing rule:{0}" },
        { "73.60", "--> Invoking Flow: {0}" },
        { "73.61", "No flow defined for rule:{0}" },
        { "73.62", "{0} {1}" },
        { "73.63", "Message saved:{0}" },
        { "73.64", "error in pipeline:{0}" },
        { "73.65", "<-- TransactionManager.update save: {0}" },
        { "73.66", "TransportManager.listTransports:{0} out:{1}" },
        { "73.67", "TransportManager.register:{0}" },
        { "73.68", "TransportManager.getTransport:{0}" },
        { "73.69", "IS Gateway <-- Incoming Document" },
        { "73.70", "IS Gateway <-- InboundProcess complete" },
        { "73.71", "OutboundProcess calling invokeGD: {0}" },
        { "73.72", "OutboundProcess calling invoke: {0}" },
        { "73.73", "OutboundProcess error: {0}" },
        { "73.74", "OutboundProcess updating transaction {0} to state: {1}" },
        { "73.75", "OutboundProcess error updating transaction {0} {1}" },        
        { "73.76", "OutboundProcess error updating log {0}" },           
        { "73.77", "OutboundProcess updating transaction {0}" },
        { "73.78", "OutboundProcess using file: {0}" },
        { "73.79", "OutboundProcess updating transaction {0}" },
        
        /**
         * Error:
         */
        { "74.1", "DB_TransactionStore.init(): :{0}" }, /*0: Exp*/
        { "74.2", "{0}: State changed to {1}" }, /* 0: txn id, 1: new state */
        { "74.3", "TransactionManager.init(): :{0}" }, /*0: Exp*/
        { "74.4", "TransactionManager.init() switched to file system for transaction logging." },
        { "74.5", "{0}TransactionManager.get({1}):{2}" }, /*0: txn id, 1: caller, 2: Exp*/
        { "74.6", "{0}TransactionManager.add(): :{1}" }, /*0: txn id, 1: Exception*/
        { "74.7", "{0}TransactionManager.update(): :{1}" }, /*0: txn id, 1: Exception*/
        { "74.8", "{0}TransactionManager.log(Transaction,String): :{1}" },  // 0: txn id
        { "74.9", "{0}TransactionManager.log: :{1}" },  // 0: txn id
        { "74.10", "{0}TransactionManager.getLog(tid): :{1}" }, /*0: txn id, 1: Exp*/
        { "74.11", "{0}TransactionManager.list: :{1}" }, /*0: txn id, 1: Exp*/
        { "74.12", "{0}TransactionManager.list(Values): :{1}" }, /*0: txn id, 1: Exp*/
        { "74.13", "update: {0}" },
        { "74.14", "restore: {0}" },
        { "74.15", "init: xtnStore:{0}" },
        { "74.16", "add: null TID:{0}" },
        { "74.17", "update: null xtn" },
        { "74.18", "update: null xtnStore:{0}" },
        { "74.19", "update: null TID:{0}" },                

    };

    /**
     * Supplies the key/value rows to ListResourceBundle, which loads them into a map once per
     * bundle instance. A non-String key, or a null key or value, would make that load throw.
     * Worked example: getString("74.2") returns "{0}: State changed to {1}" as is, and
     * MessageFormat.format on it with "T1" and "DONE" gives "T1: State changed to DONE". "73.77"
     * and "73.79" hold identical text under different keys, so each one resolves on its own, and a
     * key found in neither range makes getString throw MissingResourceException once the parent
     * chain is exhausted.
     */
    @Override
    protected Object [][] getContents() {
        // Returns the static table itself rather than a copy, so the same rows back every instance
        // of this class and of WmPartnersMsgBundle_en. The trailing comma after the "74.19" row is
        // legal Java and adds no row.
        return contents;
    }
}
