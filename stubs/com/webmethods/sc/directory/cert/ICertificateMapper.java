package com.webmethods.sc.directory.cert;

import java.util.List;

import com.webmethods.sc.directory.IDirectoryPrincipal;

/**
 * Stand-in for the mapping of central directory certificates to principals.
 */
public interface ICertificateMapper
{
    /** @return the principal the certificate is mapped to for the usage (null: any), or null */
    IDirectoryPrincipal getMappingByCertificateID(String certificateId, String usage);

    /**
     * @param principal the principal's id, or a user's name
     * @return the certificates mapped to the principal for the usage (null: any)
     */
    List<ICertificate> getMappingsByPrincipalID(String principal, String usage);
}
