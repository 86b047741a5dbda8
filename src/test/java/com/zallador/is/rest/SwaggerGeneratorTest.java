package com.zallador.is.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.util.Values;


import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A REST descriptor, as its node definition is loaded, written out as a Swagger document. */
class SwaggerGeneratorTest {

    private static IData data(Object... kv) {
        IData d = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2)
            IDataUtil.put(d.getCursor(), (String) kv[i], kv[i + 1]);
        return d;
    }

    private static IData param(String name, String source, String type, boolean array, boolean required, String ref) {
        return data("name", name, "source", source, "type", type, "array", String.valueOf(array),
                "required", String.valueOf(required), "referenceDefinition", ref, "description", name + " text");
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Map<String, Object> m, String... path) {
        Object o = m;
        for (String p : path)
            o = o == null ? null : ((Map<String, Object>) o).get(p);
        return (T) o;
    }

    @Test
    @SuppressWarnings("unchecked")
    void descriptorBecomesSwagger() throws Exception {
        Values v = new Values();
        v.put("generalInfo", data("hostName", "localhost:5555", "basePath", "/rest/shop",
                "schemes", new String[] {"HTTP", "ftp"}, "consumes", new String[] {"application/json"}));
        v.put("applicationInfo", data("title", "", "appVersion", "1.0"));
        IData get = data("operationType", "GET", "nsName", "shop.orders:_get", "description", "list orders",
                "parameters", new IData[] {param("limit", "QUERY", "INTEGER", false, false, null)},
                "responses", new IData[] {data("statusCode", "200", "description", "OK", "returnOutput", "true"),
                                          data("statusCode", "500", "description", "failed", "returnOutput", "false")},
                "responseParam", param("orders", "BODY", "REFERENCE", true, true, "shop.docs:order"));
        IData post = data("operationType", "POST", "nsName", "shop.orders:_post",
                "parameters", new IData[] {param("order", "QUERY", "REFERENCE", false, true, "shop.docs:order")},
                "responses", new IData[] {data("statusCode", "201", "description", "created")});
        v.put("resources", new IData[] {data("nsName", "shop.orders", "resourcePath", "/orders",
                "operations", new IData[] {get, post})});
        v.put("definitions", new IData[] {data("nsName", "shop.docs:order", "parameters", new IData[] {
                param("id", "BODY", "STRING", false, true, null),
                param("amounts", "BODY", "DOUBLE", true, false, null)})});

        NSRESTDescriptor rsd = NSRESTDescriptor.create(null, v);
        String yaml = new SwaggerRESTDescriptorGenerator(rsd).getRESTDescriptor();
        Map<String, Object> doc = new org.yaml.snakeyaml.Yaml().load(yaml);

        assertEquals("2.0", doc.get("swagger"), yaml);
        assertEquals("localhost:5555", doc.get("host"));
        assertEquals("/rest/shop", doc.get("basePath"));
        assertEquals(List.of("http"), doc.get("schemes"));
        assertEquals(List.of("application/json"), doc.get("consumes"));
        assertEquals(" ", get(doc, "info", "title"));

        Map<String, Object> list = get(doc, "paths", "/orders", "get");
        assertEquals("list orders", list.get("description"));
        Map<String, Object> limit = ((List<Map<String, Object>>) list.get("parameters")).get(0);
        assertEquals(Map.of("in", "query", "name", "limit", "description", "limit text", "required", false,
                "type", "integer", "format", "int32"), limit);
        assertEquals("array", get(list, "responses", "200", "schema", "type"));
        assertEquals("#/definitions/shop.docs:order", get(list, "responses", "200", "schema", "items", "$ref"));
        assertNull(get(list, "responses", "500", "schema"));

        // a reference parameter always travels in the body, whatever its declared source
        Map<String, Object> body = ((List<Map<String, Object>>) get(doc, "paths", "/orders", "post", "parameters")).get(0);
        assertEquals("body", body.get("in"));
        assertEquals("order", body.get("name"));
        assertEquals(true, body.get("required"));
        assertEquals("#/definitions/shop.docs:order", get(body, "schema", "$ref"));

        Map<String, Object> order = get(doc, "definitions", "shop.docs:order");
        assertEquals("string", get(order, "properties", "id", "type"));
        assertEquals(List.of("id"), order.get("required"));
        assertEquals("array", get(order, "properties", "amounts", "type"));
        assertEquals("double", get(order, "properties", "amounts", "items", "format"));
    }
}
