package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.util.StringParser;

import java.util.Vector;

/**
 * This class enables access to wsd
 *
 */
public class WSDescriptorPathInfo {
    /* helper defs */
    public final static String TYPE_INVOKE = "is_service";
    public final static String TYPE_RESPONSE_SERVICE = "is_response_service";
    public final static String TYPE_MESSAGE = "message";
    public final static String TYPE_MESSAGE_PART = "message_part";
    public final static String TYPE_SUB_PATH = "subPath";
    private final static String OPERATIONID = "ws_operation_name";

    /**
     * These values are message indexes. Only INDEX_HEADER (request) and INDEX_BODY (response) are
     * resolved by get(NSWSDescriptor, WSDPathItem).
     */
    public final static int INDEX_HEADER = 1;
    public final static int INDEX_BODY = 2;
    public final static int INDEX_FAULT = 3;
    public final static int INDEX_NONE = -1;
    public final static int INDEX_ATTRIBUTE = -2;

    public final static int INDEX_REQUEST = 1;
    public final static int INDEX_RESPONSE = 2;


    /* Version info definitions */
    private static final String VERSION_TAG = "WSD Path";
    private static final String VERSION_NUMBER = "1.0";

    /* Separators used in this implementation */
    public static final String SEPARATOR_PATH = "/";
    public static final String SEPARATOR_TYPE = ";";
    /**
     * A quote marks a token whose separators are literal, so operation IDs and sub paths may
     * contain "/" or ";".
     */
    public static final String SUB_PATH_SEP = "\"";
    
    /* Singleton instance */
    private static WSDescriptorPathInfo _instance;

    /**
     * Protected default ctor
     */
    protected WSDescriptorPathInfo() {}

    /**
     * Accessor for the singleton (i.e. current) instance
     */
    public static WSDescriptorPathInfo current() {
        // The lazy init is not synchronized. Concurrent first calls may create more than one
        // instance, which holds no state anyway.
        if (null == _instance) {
            _instance = new WSDescriptorPathInfo();
        }
        return _instance;
    }

    /* Helper methods for versioning */

    protected String getVersionTag() { return VERSION_TAG; }

    protected String getVersionNumber() {  return VERSION_NUMBER; }

    protected String createVersion() {
        // This gives "/WSD Path;1.0", the first step that parsePath checks.
        return SEPARATOR_PATH + getVersionTag() + SEPARATOR_TYPE + getVersionNumber();
    }

    protected boolean validateVersion(String versionPath) {
        StringParser parser = new StringParser(versionPath, SEPARATOR_TYPE, SUB_PATH_SEP, true);

        String tag = (parser.hasMoreTokens()) ? parser.nextToken() : null;
        String number = (parser.hasMoreTokens()) ? parser.nextToken() : null;

        // Both the tag and the number must match exactly, so any other version is rejected.
        return getVersionTag().equals(tag) && getVersionNumber().equals(number);
    }

    public String createPath(String operationID, String type, int messageIndex, int partIndex, String subPath) {
        if(operationID==null || type==null)
        	return null;
        
        StringBuffer path = new StringBuffer(createVersion());

        // create step unit
        WSDPathItem pathItem = new WSDPathItem(operationID, type, messageIndex, partIndex, subPath);
        // Example: operation "op", type "message", indexes 2 and 2, no sub path gives "/WSD
        // Path;1.0/ws_operation_name;\"op\";message;2;2".
        path.append(pathItem.toString());

        return path.toString();
    }


    public WSDPathItem[] parsePath(String path) throws Exception {
        if (null == path || path.length() == 0)
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.ILLEGAL_PATH_NULL, "");

        StringParser tokens = new StringParser(path, SEPARATOR_PATH, SUB_PATH_SEP, true);

        // Retrieve the Verison Path

        if (!tokens.hasMoreTokens())
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.ILLEGAL_ARGUMENT_PATH, "", path);

        if (!validateVersion(tokens.nextToken()))
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.VERSION_TAG_MISMATCH, "");

        // Retrieve the remainder of the pathInfo
        Vector pathInfo = new Vector();

        WSDPathItem item;
        while (tokens.hasMoreTokens()) {
            item = createPathItem(tokens.nextToken());
            // Steps that fail to parse are dropped silently, not reported.
            if (null != item)
                pathInfo.addElement(item);
        }
        // A path with only the version step returns null, not an empty array.
        if (pathInfo.size() == 0)
            return null;

        WSDPathItem[] result = new WSDPathItem[pathInfo.size()];
        pathInfo.copyInto(result);

        return result;
    }

    public WSDPathItem getWSDPathItem(String path) {
        // check the path item
        WSDPathItem[] paths = null;
        try {
            paths = parsePath(path);
            // now we should have one item
            if(paths.length != 1)
                return null;
            else {
                return paths[0];
            }
        } catch (Exception e) {
            return null;
        }

    }


    private WSDPathItem createPathItem(String path) {
        WSDPathItem item = new WSDPathItem(null, null, -1, -1, null);
        try {
            item.parse(path);
        } catch (Exception e) {
            return null;
        }
        return item;
    }

    public NSNode get(NSWSDescriptor wsd, String path) {
        // check the path item
        WSDPathItem item = null;
        try {
            item = getWSDPathItem(path);
            if(item==null)
                    return null;
        } catch (Exception e) {
            return null;
        }

       try {
           return get(wsd, item);
       } catch (Exception e) {
           return null;
       }
    }

    public void set(NSService svc, Object node, String path) {
        new Exception("Not implemented yet").printStackTrace();
    }


    /**
     * An empty path means the record itself.
     */
    public NSNode get(NSRecord record, String path) {

        if(path == null || path.length() == 0)
            return record;

        return NSRecordWmPathProcessor.get(record, path);
    }

    public void set(NSRecord record, NSField node, String path) {
        NSRecordWmPathProcessor.put(record, node, WmPathInfo.parsePath(path));
    }


    /**
     * Gets the nodes from the supplied NSRecord for each path item.
     *
     * @param record  record to be traversed
     * @param path
     *
     *
     * @return Array path nodes. The array length is same as path pieces.
     * If target node is found, the target has been set to last field.
     * This method does not fully traverse the document. Returns whatever
     * keys are found in the record.
     */
    public NSNode[] getPathNodes(NSRecord record, String path) {
        if(record==null || path==null)
            return null;

        WmPathItem[] pathInfo = WmPathInfo.parsePath(path);
        if (pathInfo == null)
            return null;

        // Example: "a/b/c" walks "a" and "b" as records and looks up "c" last. If "a" is not a
        // record, the array comes back with only slot 0 filled.
        int len = pathInfo.length - 1;
        NSNode[] nodes = new NSNode[pathInfo.length];

        NSField field;
        for (int i = 0; i < len; i++) {
            field = NSRecordWmPathProcessor.get(record, pathInfo[i]);
            // since we don't have "last" Node yet, we can only navigate for
            // a record.
            nodes[i] = field;

            if(!(field instanceof NSRecord)) {
                return nodes;
            } else {
                record = (NSRecord)field;
            }

        }
        // get the last node
        nodes[len] = NSRecordWmPathProcessor.get(record, pathInfo[len]);
        return nodes;
    }


	public NSNode get(NSWSDescriptor wsd, WSDPathItem item) throws Exception {
	    if(wsd == null || item == null)
	        return null;
	    // get the operation
	    WSOperation operation = wsd.getOperation(item.getOperationID());
	    // extract the type
	    if(TYPE_INVOKE.equals(item.getType())) {
	        return operation.getService();
	    } else if (TYPE_RESPONSE_SERVICE.equals(item.getType())) {
	        NSService srv = operation.getService();
	        if(srv != null &&
	                srv.getNSName() != null) {
	            return NSFacade.getNSNode(WSOperation.resolveResponseServiceName(srv.getNSName()).getFullName());
	        } else
	            return null;
	    } else if(TYPE_MESSAGE.equals(item.getType()) && item.getIndex() == INDEX_BODY) {
	        // get response or request
	        WSRespMessage msg = operation.getWSResponse();
	        if(item.getMessagePartIndex() == INDEX_BODY) {
	            NSRecord rec = msg.getWSBody().getNSRecord();
	            return get(rec, item.getSubPath());
	        } else
	            return null;
	    } else if(TYPE_MESSAGE.equals(item.getType()) && item.getIndex() == INDEX_HEADER) {
            // get response or request
            WSReqMessage msg = operation.getWSRequest();
            if(item.getMessagePartIndex() == INDEX_BODY) {
                NSRecord rec = msg.getWSBody().getNSRecord();
                return get(rec, item.getSubPath());
            } else
                return null;
        }
	    // can't identify this node
	    return null;
	}
	
	public static class WSDPathItem {
	    protected String operationID;
		protected String type;
		protected int messageIndex;
		protected int partIndex;
		protected String subPath;

		public WSDPathItem(String operationID, String type, int messageIndex, int partIndex, String subPath) {
		    this.operationID = operationID;
			this.type = type;
			this.subPath = subPath;
			this.messageIndex = messageIndex;
			this.partIndex = partIndex;
		}

		public String getType() {
			return type;
		}

		public int getIndex() {
			return messageIndex;
		}

		public String getSubPath() {
			return subPath;
		}

		public int getMessagePartIndex() {
			return partIndex;
		}

		public String getOperationID() {
			return operationID;
		}

		public String toString() {
			// generate a string representation of the current instance
			StringBuffer path = new StringBuffer(SEPARATOR_PATH);

			// write the operation id
            if(operationID != null) {
                 // The operation id goes in quotes, so separators inside it survive parsing.
                 path.append(OPERATIONID);
                 path.append(SEPARATOR_TYPE);
                 // append with quotes
                 path.append(SUB_PATH_SEP);
                 path.append(operationID);
                 path.append(SUB_PATH_SEP);
            }
            // write the type
            path.append(SEPARATOR_TYPE);
			path.append(type);

			// add the index
			path.append(SEPARATOR_TYPE);
			path.append(messageIndex);

            // append the partIndex
            path.append(SEPARATOR_TYPE);
            path.append(partIndex);

			// write subpath if available
			if (subPath != null) {
				path.append(SEPARATOR_TYPE);
				path.append(TYPE_SUB_PATH);

				path.append(SEPARATOR_TYPE);
				// append with quotes
				path.append(SUB_PATH_SEP);
				path.append(subPath);
				path.append(SUB_PATH_SEP);
			}
			return path.toString();
		}

		/**
		 * @param path one step of a Path
		 */
		public void parse( String path) throws Exception {
			// parse the object from a string
			operationID = null;
			type = null;
			messageIndex = -1;
			partIndex = -1;
	        subPath = null;
			StringParser parser = new StringParser(path, SEPARATOR_TYPE, SUB_PATH_SEP, false);

			if (!parser.hasMoreTokens())
				throw new NSException(NSExceptionBundle.class, NSExceptionBundle.ILLEGAL_ARGUMENT_PATH, "", path);
			
			// the first token is consumed; it names the operation id if present
			if(OPERATIONID.equals(parser.nextToken()) && parser.hasMoreTokens())
	            operationID =  parser.nextToken();
			// the following token is the type
			type = parser.nextToken();

			// read the message index or exit
			try {
			    // A missing or non-numeric index becomes INDEX_NONE and does not fail the step.
			    messageIndex = Integer.parseInt(parser.nextToken());
            } catch (Exception e) {
				messageIndex = INDEX_NONE;
			}

            // read the part index or exit
            try {
                partIndex = Integer.parseInt(parser.nextToken());
            } catch (Exception e) {
                partIndex = INDEX_NONE;
            }
			
            // see if we have a sub path
			if (parser.hasMoreTokens() && TYPE_SUB_PATH.equals(parser.nextToken())) {
				if (parser.hasMoreTokens())
					subPath = parser.nextToken();
			}
		}
	}

}
