package com.wm.app.b2b.server.monitoring;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import org.junit.jupiter.api.Test;

/** Monitoring attributes of the server's meta model, looked up by ID, by prefix and all at once. */
class MonitoringAttributesTest {

    private static String value(IData d) {
        return IDataUtil.getString(d.getCursor(), "AttributeValue");
    }

    @Test
    void attributesAreFoundByIdAndPrefix() throws Exception {
        Scheduler.init();
        Statistics.init();
        MetaModelAttributeBuilder b = MetaModelAttributeBuilder.createMetaModelAttributeBuilder(
                "integrationserver90", "com.zallador.integrationserver");

        // An exact ID gives one entry: zero errors on fresh statistics, typed Integer, with no
        // unit key.
        IData[] errors = b.getMetaModelAttributesAsData("systemstats.serviceErrors");
        assertEquals(1, errors.length);
        assertEquals("0", value(errors[0]));
        assertEquals("Integer", IDataUtil.getString(errors[0].getCursor(), "AttributeType"));
        assertNull(IDataUtil.get(errors[0].getCursor(), "AttributeUnit"));

        // A trailing ".*" selects by prefix.
        IData[] test = b.getMetaModelAttributesAsData("test.*");
        assertEquals(1, test.length);
        assertEquals("abc", value(test[0]));
        assertEquals("cba", value(b.getMetaModelAttributesAsData("other2")[0]));
        // An unknown ID gives null rather than an empty array, while a null ID throws.
        assertNull(b.getMetaModelAttributesAsData("no.such"));
        assertThrows(ServiceException.class, () -> b.getMetaModelAttributesAsData(null));

        // Creating a builder fails for any other model name and for an empty second argument.
        assertThrows(ServiceException.class,
                () -> MetaModelAttributeBuilder.createMetaModelAttributeBuilder("other", "com.zallador.integrationserver"));
        assertThrows(ServiceException.class,
                () -> MetaModelAttributeBuilder.createMetaModelAttributeBuilder("integrationserver90", ""));
    }
}
