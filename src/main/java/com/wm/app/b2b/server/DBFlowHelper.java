/*
 * Builds the flow pieces for a DB action statement: FlowMapSet rules that place connection
 * details, SQL text, a token flag and parameter names or types into the pipeline, an INVOKE of
 * pub.db:execSQL under a ROOT node, and the in/out signature. Rules from getConnectRule,
 * getConnectRules and getSqlRules go into a FlowMap through addMapRules, and that map is then
 * handed to getRoot as the invoke's input map. getSignature is built separately from the current
 * namespace and does not depend on the rules.
 */
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * Methods for mapping an action (DB statement) to a doc type pipeline.
 */
public class DBFlowHelper
{
    // top-level service to invoke for flow statement insertion
    static final String DB_INVOKE_SERVICE = "pub.db:execSQL";

    // common variables
    static final String PATH_DBALIAS = NSField.getPath("$dbAlias", 1, 0);
    static final String PATH_DBURL = NSField.getPath("$dbURL", 1, 0);
    static final String PATH_DBUSER = NSField.getPath("$dbUser", 1, 0);
    static final String PATH_DBPASS = NSField.getPath("$dbPass", 1, 0);
    static final String PATH_DBDRIVER = NSField.getPath("$dbDriver", 1, 0);
    static final String PATH_DBSQL = NSField.getPath("$dbSQL", 1, 0);
    static final String PATH_DBPRT = NSField.getPath("$dbProcessReporterTokens", 1, 0);
    static final String PATH_DBPN = NSField.getPath("$dbParamNames", 1, 1);
    static final String PATH_DBPT = NSField.getPath("$dbParamTypes", 1, 1);

    /**
     * Returns one rule that sets $dbAlias to the given alias, with overwrite turned off as in the
     * other connection rules.
     */
    public static FlowMapSet getConnectRule(String alias)
    {
        FlowMapSet f = new FlowMapSet(null);
        f.setField(PATH_DBALIAS);
        f.setInput(alias);
        f.setOverwrite(false);
        return f;
    }

    public static FlowMapSet[] getConnectRules(String url, String user, String password, String driver)
    {
        // First pass counts the non-null arguments so the array has no empty slots; for example,
        // url and driver alone give length 2.
        int i = 0;

        if (url != null) i++;
        if (user != null) i++;
        if (password != null) i++;
        if (driver != null) i++;

        FlowMapSet[] rules = new FlowMapSet[i];
       
        // Second pass fills slots in the fixed order url, user, password, driver, so in that
        // example rules[0] sets $dbURL and rules[1] sets $dbDriver; with all four null the result
        // is an empty array.
        i = 0;
    
        if (url != null) {
            rules[i] = new FlowMapSet(null);
            rules[i].setField(PATH_DBURL);
            rules[i].setInput(url);
            rules[i].setOverwrite(false);
            i++;
        }

        if (user != null) {
            rules[i] = new FlowMapSet(null);
            rules[i].setField(PATH_DBUSER);
            rules[i].setInput(user);
            rules[i].setOverwrite(false);
            i++;
        }

        if (password != null) {
            rules[i] = new FlowMapSet(null);
            rules[i].setField(PATH_DBPASS);
            rules[i].setInput(password);
            rules[i].setOverwrite(false);
            i++;
        }

        if (driver != null) {
            rules[i] = new FlowMapSet(null);
            rules[i].setField(PATH_DBDRIVER);
            rules[i].setInput(driver);
            rules[i].setOverwrite(false);
            i++;
        }

        return rules;
    }

    public static FlowMapSet[] getSqlRules(String sql, boolean tokens)
    {
        return getSqlRules(sql, tokens, null, null);
    }

    public static FlowMapSet[] getSqlRules(String sql, boolean tokens, String args[], String types[])
    {
        // Starts at 1 because the $dbSQL rule is always added, even when sql is null; for example,
        // tokens true with only types given yields 3 rules: SQL, token flag, types.
        int i = 1;

        if (tokens) i++;
        if (args != null) i++;
        if (types != null) i++;

        FlowMapSet[] rules = new FlowMapSet[i];
       
        i = 0;
        
        rules[i] = new FlowMapSet(null);
        rules[i].setField(PATH_DBSQL);
        rules[i].setInput(sql);
        rules[i].setOverwrite(true);
        i++;

        if (tokens) {
            rules[i] = new FlowMapSet(null);
            // The token rule sets the string "true" and does not call setOverwrite, unlike the
            // other rules in this method.
            rules[i].setField(PATH_DBPRT);
            rules[i].setInput("true");
            i++;
        }

        if (args != null) {
            rules[i] = new FlowMapSet(null);
            rules[i].setField(PATH_DBPN);
            rules[i].setInput(args);
            rules[i].setOverwrite(true);
            i++; 
        }

        if (types != null) {
            rules[i] = new FlowMapSet(null);
            rules[i].setField(PATH_DBPT);
            rules[i].setInput(types);
            rules[i].setOverwrite(true);
            i++;
        }

        return rules;
    }

    /**
     * Add a list of maps to an existing rule.
     * @param map The mapping set to append nodes to
     * @param rules The list of nodes
     */
    public static void addMapRules(FlowMap map, FlowMapSet rules[])
    {
        // A null array adds nothing; otherwise nodes are appended to the map in array order.
        if (rules != null)
            for (int i=0; i < rules.length; i++)
                map.addNode(rules[i]);
    }

    /**
     * Create a rule that invokes the standard DB service.
     * @param map The input mapping set to the action statement
     * @return The root node for the pipeline
     */
    public static FlowRoot getRoot(FlowMap map)
    {
        Object value[][] = { { "type", "ROOT" } };
        Values values = new Values(value);
        FlowRoot r = new FlowRoot(values);

        // A fresh Values is used so the invoke node does not share the ROOT node's properties.
        values = new Values(); 
        values.put("type", "INVOKE");
        values.put("label", "DB Service");
        values.put("service", DB_INVOKE_SERVICE);

        FlowInvoke in = new FlowInvoke(values);

        // If we have a list of maps, add them
        if (map != null) in.setInputMap(map);

        // The root always holds exactly one child, the invoke node, whether or not a map was
        // attached.
        r.addNode(in);
        return r;
    }

    /**
     * Return the signature information for a DB action statement
     */
    public static NSSignature getSignature()
    {
        // With no column names the input record gets the single $dbParamValues field and no
        // $dbParamTypes field.
        return getSignature(null, false, null);
    }

    public static NSSignature getSignature(String colIn[], boolean dbType, String colOut[])
    {
        Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();

        // IN 
        NSRecord r1 = new NSRecord(ns, "in", 0);

        // Each given column name becomes its own input field; otherwise one $dbParamValues field
        // is added using the same path arguments as PATH_DBPN and PATH_DBPT.
        if (colIn != null) {
            for (int i=0; i < colIn.length; i++)
                r1.addField(colIn[i], 1, 0);
        } else {
            r1.addField("$dbParamValues", 1, 1);
        }

        if (dbType)
            r1.addField("$dbParamTypes", 1, 1);

        // OUT
        NSRecord r2 = new NSRecord(ns, "out", 0);
        // The output record has the same three fields whatever the inputs are.
        r2.addField("$updateCount", 1, 0);
        r2.addField("$rowCount",  1, 0);
        r2.addField("results", 3, 0);

        return new NSSignature(r1, r2);
    }
}
