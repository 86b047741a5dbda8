package com.zallador.is.metadata.centrasite;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.centrasite.jaxr.KeyImpl;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.ConceptImpl;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.assets.ns.BrokerConnectionAsset;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.beans.IS_Service_Interface.BindingInfo;
import com.zallador.is.metadata.beans.impl.IS_Service_InterfaceImpl;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.metadata.Registry;
import com.zallador.util.IDataMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publishing the server's metadata to the registry (the file-kept stand-in) and finding it there again. */
class MetadataPublishTest {

    @TempDir
    Path home;

    private static List<? extends RegistryBean> servers(CSConnection conn, ServerAsset svr) throws Exception {
        return conn.getBeanRegistry().search(ServerAsset.REGISTRY_BEAN_CLASS, "hasURI", svr.getHasURI());
    }

    @Test
    void publishedServerIsFoundAgainAndRepublishingUpdatesIt() throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        ListenerAdmin.init();
        String url = home.resolve("registry").toUri().toString();

        CSConnection conn = new CSConnection(CSRegistryManager.getInstance().getRegistry(url), "admin", "secret");
        ServerAsset svr = new ServerAsset();
        assertEquals(0, servers(conn, svr).size());
        BeanExtraction extraction = conn.getBeanExtraction();
        svr.extract(extraction);
        extraction.publish();
        conn.releaseConnection();

        // a new connection reads what was published
        CSConnection again = new CSConnection(CSRegistryManager.getInstance().getRegistry(url), "admin", "secret");
        List<? extends RegistryBean> found = servers(again, svr);
        assertEquals(1, found.size());
        IS_Server bean = (IS_Server) found.get(0);
        assertEquals(svr.getHost(), bean.getHostname());
        assertEquals(svr.getName(), bean.getName());

        // publishing again updates the one entry
        extraction = again.getBeanExtraction();
        new ServerAsset().extract(extraction);
        extraction.publish();
        again.releaseConnection();
        assertEquals(1, servers(new CSConnection(CSRegistryManager.getInstance().getRegistry(url), "admin", "secret"), svr).size());
    }

    @Test
    void brokerConnectionIsPublishedWithoutItsPassword() throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        ListenerAdmin.init();
        CSConnection conn = new CSConnection(CSRegistryManager.getInstance().getRegistry(home.resolve("registry").toUri().toString()), "admin", "secret");
        BeanExtraction extraction = conn.getBeanExtraction();
        BrokerConnectionAsset broker = BrokerConnectionAsset.create(new IDataMap(BrokerConnectionAsset.getAsMap(
                "localhost:6849", "broker1", "brokerSecret", "user1", null, null, null, null, null, null, true, false, null, null, null)));
        IS_Connection bean = (IS_Connection) extraction.getPublishBean(broker);
        List<String> slots = bean.getSlots().stream().map(Slot::getName).toList();
        conn.releaseConnection();
        assertTrue(slots.contains(BrokerConnectionAsset.BROKERUSER));
        assertFalse(slots.contains(BrokerConnectionAsset.BROKERPASSWORD));
    }

    @Test
    void bindingWithAnEmptyNameIsReadBack() throws Exception {
        IS_Service_InterfaceImpl wsd = new IS_Service_InterfaceImpl();
        BindingInfo binding = new BindingInfo();
        binding.setConnectorName("conn");
        binding.setOperationName("");
        binding.setBindingName("binding");
        binding.setPortTypeName("portType");
        wsd.addBindingInfoProperties(wsd, binding);
        BindingInfo read = wsd.getBindingInfoProperties(wsd).iterator().next();
        assertEquals("", read.getOperationName());
        assertEquals("binding", read.getBindingName());
        assertEquals("portType", read.getPortTypeName());
    }

    @Test
    void wsdlPublishedByAPublisherMadeFromUrlUserAndPasswordIsRetractedByName() throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        ListenerAdmin.init();
        Path wsdl = home.resolve("orders.wsdl");
        Files.writeString(wsdl, "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"urn:orders\">"
                + "<service name=\"OrderService\"/></definitions>");
        String url = home.resolve("registry").toUri().toString();
        // the product taxonomy's concept that a set-up registry holds
        Registry reg = new CSConnection(CSRegistryManager.getInstance().getRegistry(url), "admin", "secret").getBeanRegistry();
        ConceptImpl product = (ConceptImpl) reg.createInstance(Concept.class);
        product.setKey(new KeyImpl("uddi:zallador.com:is:product:webmethods-integration-server"));
        product.setName("Integration Server");
        reg.publish(product);
        WSDLPublisher publisher = new WSDLPublisher(url, "admin", "secret");
        publisher.publish(wsdl.toUri().toString());
        assertTrue(publisher.retractByName("OrderService", "urn:orders"));
        assertFalse(publisher.retractByName("OrderService", "urn:orders"));
    }
}
