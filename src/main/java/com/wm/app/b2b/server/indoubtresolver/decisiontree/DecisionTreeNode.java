package com.wm.app.b2b.server.indoubtresolver.decisiontree;

import com.wm.app.b2b.server.indoubtresolver.IFeatureValueGetter;
import com.wm.app.b2b.server.indoubtresolver.ValueGetterManager;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents a node in the decision tree.
 *
 */
public class DecisionTreeNode {

    /**
     * feature represents a decision tree feature-node.
     */
    protected String _feature;

    /**
     * uid is the unique id of node used to connect it to the node's
     * parent.
     */
    protected String _uid;

    /**
     * children is a HashMap of downstream values.
     */
    protected HashMap _children;

    /**
     * featureValueGetter is used to supply the appropriate
     * value for the node's feature.
     */
    protected IFeatureValueGetter _featureValueGetter;

    /**
     * Simple convenience constructor for creating
     * a stub node.  Only feature and uid information
     * is set.
     *
     * @param feature
     * @param uid
     */
    public DecisionTreeNode(String feature, String uid){
        // Neither children nor a getter is set here, so getChildNode on such a node throws
        // NullPointerException.
        _feature = feature;
        _uid = uid;
    }

    /**
     * Creates a full node specifying a points to children
     * nodes.
     *
     * @param feature
     * @param uid
     * @param children
     */
    public DecisionTreeNode(String feature, String uid, HashMap children,boolean valueGetter){
        // The children map holds child names at first; DecisionTree.populateDecisionTree swaps
        // them for nodes in place.
        this(feature,uid);
        _children = children;
        // When valueGetter is true the feature name itself selects the factory, for example
        // "SVC_EXEC".
        if(valueGetter){
            _featureValueGetter = ValueGetterManager.getInstance().createValueGetter(feature);
        }
    }

    public String getUniqueName(){
        return(_uid);
    }

    public String getFeature(){
        return(_feature);
    }

    public DecisionTreeNode getChildNode(String value){
        // Valid only after populateDecisionTree; before that the map values are Strings and the
        // cast fails.
        return((DecisionTreeNode)_children.get(value));
    }

    /**
     * Package-private so that only DecisionTree can rewrite the links.
     */
    HashMap getChildren(){
        return(_children);
    }
    public String getValue(HashMap currentValues) throws ValueRetrievalException{
            // A node without a getter yields null rather than throwing.
            if(_featureValueGetter != null){
                return(_featureValueGetter.getValue(currentValues));
            }else{
            return(null);
        }
    }

    public String toString(){
        StringBuffer representation = new StringBuffer();
        representation.append("DecisionTreeNode: unique name:");
        representation.append(_uid);
        representation.append(" feature:");
        representation.append(_feature);
        // Entries follow with no separator between them, in HashMap order.
        representation.append(" children \n");
        if(_children != null){
            Set keys = _children.keySet();
            Iterator keyIterator = keys.iterator();
            while(keyIterator.hasNext()){
                Object key = keyIterator.next();
                representation.append(key);
                representation.append("=");
                representation.append(_children.get(key));
            }
        }
        return(representation.toString());
    }
}
