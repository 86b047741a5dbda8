package com.webmethods.sc.directory;

import java.util.List;

import com.webmethods.sc.directory.cert.ICertificateManager;

/**
 * Stand-in for a session on the central directory. Principal types are
 * IDirectoryPrincipal.TYPE_USER (0), TYPE_GROUP (1) and TYPE_ROLE (2). Failures
 * to reach the directory's database are DirectoryExceptions.
 */
public interface IDirectorySession
{
    /** @return the principal of that name and type, or null */
    IDirectoryPrincipal lookupPrincipalByName(String name, int type);

    /** @return the principal of that DN and type, or null */
    IDirectoryPrincipal lookupPrincipalByDN(String dn, int type);

    /** @return the user when the password is the user's, else null */
    IDirectoryUser authenticateUser(String userName, String password) throws DirectoryException;

    List<IDirectoryRole> getRoleMembership(String principalId);

    List<IDirectoryGroup> getGroupMembership(String principalId);

    List<IDirectoryService> listDirectoryServices();

    List<IDirectoryRole> listRoles();

    IDirectoryPagingCookie createPagingCookie(String directoryId);

    void destroyPagingCookie(IDirectoryPagingCookie cookie);

    /** Returns the next page of principals of the type in the directory that match the query. */
    List<IDirectoryPrincipal> searchDirectory(String directoryId, int type, DirectorySearchQuery query,
            IDirectoryPagingCookie cookie);

    ICertificateManager getCertificateManager();
}
