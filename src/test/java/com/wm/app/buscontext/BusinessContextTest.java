package com.wm.app.buscontext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** A business context sent with a message and read back by the receiver. */
class BusinessContextTest {

    @Test
    void emptySectionsAreReadBackEmptyAndInPlace() {
        BusinessContext sent = new BusinessContext((BusinessContext) null);
        sent.pushActivation("a1", true);
        sent.setProcessSection(null);

        BusinessContext received = new BusinessContext(sent.generateBusinessContext());
        assertNull(received.getAuditContextArray());
        assertEquals("wm6a1", received.getActivationStack());
        assertEquals("", received.getProcessSection());
        assertEquals(BusinessContext.IS_61_RESERVED, received.getReservedSection());
        assertNull(received.getAuditedContextArray());
    }
}
