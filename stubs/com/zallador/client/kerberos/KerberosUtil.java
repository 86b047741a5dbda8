package com.zallador.client.kerberos;

import com.wm.util.Values;

/**
 * Stand-in for the client library's Kerberos helpers: turns settings into the
 * server's Values form (keys jaasContext, clientPrincipal, clientPassword,
 * servicePrincipal, servicePrincipalForm).
 */
public final class KerberosUtil
{
    private KerberosUtil()
    {
    }

    public static Values getIDataKrbSettingsFromKerberosSettings(KerberosSettings settings)
    {
        if (settings == null) {
            return null;
        }
        Values v = new Values();
        v.put("jaasContext", settings.getJaasContext());
        v.put("clientPrincipal", settings.getClientPrincipal());
        v.put("clientPassword", settings.getClientPassword());
        v.put("servicePrincipal", settings.getServicePrincipal());
        v.put("servicePrincipalForm", settings.getServicePrincipalForm());
        return v;
    }
}
