package com.zallador.is.enterprisegateway;

/**
 * Ordering puts the entry due for release soonest (entry time plus block interval) first; equality
 * uses only address and deny type, so two equal entries need not compare as 0.
 */
public class EnterpriseGatewayBlockDetails implements Comparable<EnterpriseGatewayBlockDetails> {

    // Interval for which the request needs to be blocked, in minutes
    int blockInterval;

    // Remote address to be blocked
    String remoteAddress;

    // Denied reason (IP or Global)
    String denyType;

    // Entry time will be initialized to current system time, used to compute the actual time to sleep
    long entryTime;

    /**
     * Entry time is taken here, so the unblock countdown starts when the object is built, not when
     * it is queued.
     */
    public EnterpriseGatewayBlockDetails(int blockInterval, String remoteAddress, String denyType) {
        this.entryTime = System.currentTimeMillis();
        this.blockInterval = blockInterval;
        this.remoteAddress = remoteAddress;
        this.denyType = denyType;
    }

    /**
     * Leaves all fields unset.
     */
    public EnterpriseGatewayBlockDetails() {
    }

    @Override
    public int compareTo(EnterpriseGatewayBlockDetails other) {
        // The block interval is in minutes. Ties return 0, so entries due in the same millisecond
        // have no fixed order between them.
        long releaseTime = entryTime + blockInterval * 60000L;
        long otherReleaseTime = other.entryTime + other.blockInterval * 60000L;
        return releaseTime < otherReleaseTime ? -1 : (releaseTime == otherReleaseTime ? 0 : 1);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((remoteAddress == null) ? 0 : remoteAddress.hashCode());
        result = prime * result + ((denyType == null) ? 0 : denyType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EnterpriseGatewayBlockDetails other = (EnterpriseGatewayBlockDetails) obj;
        if (remoteAddress == null) {
            if (other.remoteAddress != null)
                return false;
        } else if (!remoteAddress.equals(other.remoteAddress))
            return false;
        if (denyType == null) {
            if (other.denyType != null)
                return false;
        } else if (!denyType.equals(other.denyType))
            return false;
        return true;
    }

}
