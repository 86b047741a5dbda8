/*
 * Evaluates a decision tree over a map of current values to pick an action node.
 * populateDecisionTree must run first: it stores the root and indexes nodes by unique name, then
 * turns child names into node references. getResult calls walkTree from the root, following one
 * child per step to a node whose feature is ACTION, and returns that node's name, or null when no
 * child matches.
 */
package com.wm.app.b2b.server.indoubtresolver.decisiontree;

import com.wm.app.b2b.server.indoubtresolver.exceptions.DecisionTreeException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class DecisionTree  {


    private static final boolean _debug = false;


    LinkedList _nodeList;
    DecisionTreeNode _rootNode;
    HashMap _nodeMap = new HashMap();


    public String getResult(HashMap currentValues) throws DecisionTreeException,ValueRetrievalException{
        DecisionTreeNode result = walkTree(_rootNode,currentValues);
        if(result != null){
            return(result.getUniqueName());
        }
        return(null);
    }

    public DecisionTreeNode walkTree(DecisionTreeNode startNode,HashMap currentValues) throws ValueRetrievalException{

        DecisionTreeNode currentNode = startNode;
        while(currentNode != null){
            if(currentNode.getFeature().equals("ACTION")){
                return(currentNode);
            }else{
                String value;
                // A value already in currentValues under the feature name wins, and only when it
                // is absent is the node's getter asked; for example, a node with feature SVC_EXEC
                // and no SVC_EXEC entry asks its getter, and a result of "true" moves to the child
                // keyed "true".
                value = (String)currentValues.get(currentNode.getFeature());
                if(value == null){
                    value = currentNode.getValue(currentValues);
                }
                // A value with no matching child yields null, which ends the loop and makes the
                // result null.
                currentNode = currentNode.getChildNode(value);
            }
        }
        return(null);
    }


    public void populateDecisionTree(LinkedList actions,HashMap features,LinkedList nodes,DecisionTreeNode root){
        _nodeList = nodes;
        _rootNode = root;
        ListIterator listIterator = nodes.listIterator();
        DecisionTreeNode dtNode;
        while(listIterator.hasNext()){
            dtNode = (DecisionTreeNode)  listIterator.next();
            // Indexing every node first lets the second pass resolve children whatever their order
            // in the list.
            _nodeMap.put(dtNode.getUniqueName(),dtNode);
        }
        // now replace the child names with the node objects they refer to
        listIterator = nodes.listIterator();
        while(listIterator.hasNext()){
            dtNode = (DecisionTreeNode)  listIterator.next();
            if(dtNode != null){
                HashMap children = dtNode.getChildren();
                if(children != null){
                    Collection keys = children.keySet();
                    Iterator childrenIterator = keys.iterator();
                    while(childrenIterator.hasNext()){
                        String featureName = (String) childrenIterator.next();
                        String childName = (String) children.get(featureName);
                        // A child name with no node in the list maps to null, so a walk that
                        // reaches that branch returns null.
                        DecisionTreeNode childNode = (DecisionTreeNode) _nodeMap.get(childName);
                        children.put(featureName,childNode);
                    }
                }
            }
        }
    }
}
