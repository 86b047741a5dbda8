/*
 * Publishes one REST descriptor: it looks the descriptor up in the namespace, generates its
 * Swagger document and uploads it through APIPortalRestClient. The identifier API-Portal returns
 * is stored in an apiportal.cnf file in the descriptor's node directory, keyed by the connection's
 * key, so later uploads over that connection update the same API. Every failure is turned into a
 * false result.
 */
package com.zallador.is.metadata.apiportal.publish;

import com.zallador.is.metadata.apiportal.APIPortalConnection;
import com.zallador.is.metadata.apiportal.exception.InvalidNamespaceException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.zallador.is.rest.SwaggerRESTDescriptorGenerator;
import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class RSDPublisherImpl implements RSDPublisher {
	
	private APIPortalConnection connection;
		
	
	/**
	 * Constructor
	 * @param connection -- the API-Portal connection to publish to
	 */
	public RSDPublisherImpl(APIPortalConnection connection) {
		this.connection = connection;
	}

	@Override
	public boolean publish(String rsdName, String type) {
		try {
			NSRESTDescriptor rsdNode = getNSRESTDescriptor(rsdName);
			
			SwaggerRESTDescriptorGenerator generator = new SwaggerRESTDescriptorGenerator(rsdNode);
			String swagger = generator.getRESTDescriptor();
		
			// Null when the file or the key is absent, which makes the client create a new API.
			String apiPortalIdentifier = readIdentifier(rsdName, rsdNode, connection);
			APIPortalRestClient client = new APIPortalRestClient(this.connection, new ByteArrayInputStream(swagger.getBytes()), apiPortalIdentifier, type, rsdName);
			String identifier = client.invoke();
			
			if ((apiPortalIdentifier != null && ! apiPortalIdentifier.equals(identifier)) || apiPortalIdentifier == null) {
				// only write a new cnf file if there is not one already present or if API-Portal
				// has assigned a different UUID to this another subsequent upsert of the same RSD.
				writeIdentifier(rsdName, rsdNode, connection, identifier);
			}
		} catch (Exception e) {
			// Any exception from the lookup, the generation, the cnf file or the upload yields
			// false and is not rethrown.
			return false;
		}
		return true;
	}
	
	private String readIdentifier(String rsdName, NSRESTDescriptor rsdNode, APIPortalConnection connection) throws Exception {
		
		try {
			IData data = readFile(getConfigFile(rsdNode, connection));
			// One file can hold identifiers for several connections, one entry per connection key.
			return IDataUtil.getString(data.getCursor(), connection.getKey());
		} catch (Exception e) {
			APLog.error(APMessageBundle.API_PORTAL_CNF_READ_ERROR, rsdName);
			throw e;
		}
	}
	
	private void writeIdentifier(String rsdName, NSRESTDescriptor rsdNode, APIPortalConnection connection, String identifier) throws Exception {
		
		File temp = getConfigFile(rsdNode, connection);
		
		try {
			// Existing entries are read first and written back, so setting one key leaves the
			// others intact.
			IData data = readFile(temp);
			IDataUtil.put(data.getCursor(), connection.getKey(), identifier);
			
			IDataXMLCoder coder = new IDataXMLCoder();
			coder.writeToFile(temp, data);
		} catch (Exception e) {
			APLog.error(APMessageBundle.API_PORTAL_CNF_WRITE_ERROR, rsdName);
			throw e;
		}
	}
	
	private File getConfigFile(NSRESTDescriptor rsdNode, APIPortalConnection connection) {
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)rsdNode.getPackage();
		PackageFS pkgfs= (PackageFS)pkg.getStore();
		File temp = pkgfs.getNodePath(rsdNode.getNSName());
		// The file sits inside the node's own directory in its package store, e.g. <node
		// directory>/apiportal.cnf.
		return new File(temp.getAbsolutePath() + File.separator + "apiportal.cnf");
	}
	
	private IData readFile(File file) throws IOException {
		if (!file.exists()) {
			// A missing file reads as an empty IData, so a first publish finds no identifier.
			return IDataFactory.create();
		}
		
		IDataXMLCoder coder = new IDataXMLCoder();
		return coder.readFromFile(file);
	}
	
	private NSRESTDescriptor getNSRESTDescriptor(String rsdName) throws InvalidNamespaceException {
		NSName nsName = NSName.create(rsdName);
		NSNode node = Namespace.current().getNode(nsName);
		
		// Rejects names that resolve to nothing or to a node of another type.
		if (node == null || !(node instanceof NSRESTDescriptor)) {
			throw new InvalidNamespaceException(connection, rsdName);
		}
		return (NSRESTDescriptor)Namespace.current().getNode(nsName);
	}

}
