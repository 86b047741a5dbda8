package com.wm.app.b2b.client.lic;

import java.util.Date;

/**
 * The licence facts of this installation as the server read them from its key, kept for the
 * client libraries running in the same process (which have no key reader of their own). The
 * server sets them after its key's signature checks out; until then all are off.
 */
public class ClientKeyInfo {

    /**
     * Volatile, so a value set on one thread is seen by readers on any other. The fields are set
     * one at a time, so a reader during setting may see some new values and some old.
     */
    private static volatile boolean gPartner;
    private static volatile boolean gTNPartner;
    private static volatile boolean gTNServer;
    private static volatile boolean gServer;
    private static volatile int gMaxTNPartners;
    private static volatile int gCustID;
    private static volatile int gLicenses;
    private static volatile Date gExpires;
    private static volatile boolean gGuaranteedDeliveryLicensed;

    /**
     * No instances: all state is static, one set for the class as loaded.
     */
    private ClientKeyInfo() {
    }

    public static void setPartner(boolean b) { gPartner = b; }
    public static boolean isPartner() { return gPartner; }

    public static void setTNPartner(boolean b) { gTNPartner = b; }
    public static boolean isTNPartner() { return gTNPartner; }

    public static void setTNServer(boolean b) { gTNServer = b; }
    public static boolean isTNServer() { return gTNServer; }

    public static void setServer(boolean b) { gServer = b; }
    public static boolean isServer() { return gServer; }

    public static void setMaxTNPartners(int n) { gMaxTNPartners = n; }
    public static int getMaxTNPartners() { return gMaxTNPartners; }

    public static void setCustID(int id) { gCustID = id; }
    public static int getCustID() { return gCustID; }

    public static void setLicenses(int n) { gLicenses = n; }
    public static int getLicenses() { return gLicenses; }

    /**
     * The Date is kept as passed, not copied. Null means no expiry has been set.
     */
    public static void setExpires(Date d) { gExpires = d; }
    public static Date getExpires() { return gExpires; }

    public static void setGuaranteedDeliveryLicensed(boolean b) { gGuaranteedDeliveryLicensed = b; }
    public static boolean isGuaranteedDeliveryLicensed() { return gGuaranteedDeliveryLicensed; }
}
