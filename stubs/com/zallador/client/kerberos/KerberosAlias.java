package com.zallador.client.kerberos;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Stand-in for the client library's Kerberos alias: a named set of Kerberos login
 * settings, kept by the server as an IData with the keys KrbAliasName, JaasContext,
 * PrincipalName, PrincipalPassword, ServicePrincipalName and ServicePrincipalNameFormat.
 */
public class KerberosAlias
{
    private final String aliasName;
    private final String jaasContext;
    private final String principalName;
    private final String principalPassword;
    private final String servicePrincipalName;
    private final String servicePrincipalNameFormat;

    public KerberosAlias(String aliasName, String jaasContext, String principalName, String principalPassword,
            String servicePrincipalName, String servicePrincipalNameFormat)
    {
        this.aliasName = aliasName;
        this.jaasContext = jaasContext;
        this.principalName = principalName;
        this.principalPassword = principalPassword;
        this.servicePrincipalName = servicePrincipalName;
        this.servicePrincipalNameFormat = servicePrincipalNameFormat;
    }

    public KerberosAlias(IData data)
    {
        IDataCursor c = data.getCursor();
        try {
            aliasName = IDataUtil.getString(c, "KrbAliasName");
            jaasContext = IDataUtil.getString(c, "JaasContext");
            principalName = IDataUtil.getString(c, "PrincipalName");
            principalPassword = IDataUtil.getString(c, "PrincipalPassword");
            servicePrincipalName = IDataUtil.getString(c, "ServicePrincipalName");
            servicePrincipalNameFormat = IDataUtil.getString(c, "ServicePrincipalNameFormat");
        } finally {
            c.destroy();
        }
    }

    public IData getIData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("KrbAliasName", aliasName);
        c.insertAfter("JaasContext", jaasContext);
        c.insertAfter("PrincipalName", principalName);
        c.insertAfter("PrincipalPassword", principalPassword);
        c.insertAfter("ServicePrincipalName", servicePrincipalName);
        c.insertAfter("ServicePrincipalNameFormat", servicePrincipalNameFormat);
        c.destroy();
        return d;
    }

    public String getAliasName()
    {
        return aliasName;
    }
}
