/*
 * Keeps Kerberos alias records in an IDataRegistry bound to kerberos_aliases.cnf in the
 * security/kerberos folder of the server's conf directory, encoded with an XML coder. The static
 * block builds that path and calls init before any other static method can run. init(String) swaps
 * in a registry for another file, and all later reads and writes go there. addKerberosAlias stores
 * six alias fields from a pipeline under KrbAliasName, and getKerberosAlias wraps a stored entry
 * in a KerberosAlias.
 */
package com.wm.app.b2b.server.auth;

import com.zallador.client.kerberos.KerberosAlias;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;

/**
 *
 * Program to store Kerberos Aliases in a file
 *
 *
 */
public class KerberosAliasUtil {

  /**
   * Only init() uses this path; init(String) leaves it as built.
   */
  private static String configFile = null;
  /**
   * Shared by every static method and replaced whole on each init call.
   */
  private static IDataRegistry krb_aliases = null;
 
  static {
    configFile = Server.getConfDir().getAbsolutePath() + File.separator + "security" + File.separator + "kerberos" + File.separator + "kerberos_aliases.cnf";
    init();
  }

  /**
   * Initializes the Kerberos Alias file
   */
  public static void init() {
      init(configFile);
  }

  /**
   * Initializes the Kerberos Alias file
   *
   * @param configFileName
   *        The config filename
   */
  public static void init(String configFileName) {
    krb_aliases = new IDataRegistry(configFileName, new IDataXMLCoder());
  }

  /**
   * Returns a copy of all the stored Kerberos Aliases
   */
  public static IData getKerberosAliases() {
    IData out = IDataFactory.create();
    IDataUtil.merge(krb_aliases, out);
    return out;
  }

  /**
   * Stores a Kerberos Alias in a file
   *
   * @param pipeline
   *        The pipeline object
   */
  public static void addKerberosAlias(IData pipeline) {
    IDataCursor cursor = pipeline.getCursor();
    String oldAliasName = IDataUtil.getString( cursor, "oldAliasName" );
    String aliasName = IDataUtil.getString( cursor, "KrbAliasName" );
    // This is a rename. An oldAliasName that differs from KrbAliasName is deleted before the new
    // entry is stored, so renaming krbAlias1 to krbAlias9 leaves only krbAlias9. An equal or
    // absent old name just lets the put overwrite.
    if (oldAliasName != null && !oldAliasName.equals(aliasName)) {
      deleteKrbAlias(oldAliasName);
    }
    cursor.destroy();    
    // The stored value holds only the six fields copied below, not the whole pipeline.
    krb_aliases.putWithWrite(aliasName, getKerberosAliasFields(pipeline));
  }

  private static IData getKerberosAliasFields(IData pipeline) {
    IData krbAlias = IDataFactory.create();
    IDataCursor idc = pipeline.getCursor();
    IDataCursor idc2 = krbAlias.getCursor();
    idc2.insertAfter("KrbAliasName", IDataUtil.getString(idc,"KrbAliasName"));
    idc2.insertAfter("JaasContext", IDataUtil.getString(idc,"JaasContext"));
    idc2.insertAfter("PrincipalName", IDataUtil.getString(idc,"PrincipalName"));
    idc2.insertAfter("PrincipalPassword", IDataUtil.getString(idc,"PrincipalPassword"));
    idc2.insertAfter("ServicePrincipalName", IDataUtil.getString(idc,"ServicePrincipalName"));
    idc2.insertAfter("ServicePrincipalNameFormat", IDataUtil.getString(idc,"ServicePrincipalNameFormat"));
    idc.destroy();
    idc2.destroy();
    return krbAlias;
  }

  public static void deleteKrbAlias(String aliasName) {
    krb_aliases.removeWithWrite(aliasName);
  }
  
  public static KerberosAlias getKerberosAlias(String AliasName) {
    // Null when nothing is stored under AliasName.
    IData data = (IData) krb_aliases.get(AliasName);
    if( data != null ) {
      return new KerberosAlias(data);
    }
    return null;
  }

  public static void createTestData( ) {
    KerberosAlias alias = new KerberosAlias("krbAlias1", "jaasContext1", "principalName1", "principalPassword1", "servicePrincipalName1", "username");
    KerberosAliasUtil.addKerberosAlias(alias.getIData());
    alias = new KerberosAlias("krbAlias2", "jaasContext2", "principalName2", "principalPassword2", "servicePrincipalName2", "hostname");
    KerberosAliasUtil.addKerberosAlias(alias.getIData());
  }
  
  public static void main( String[] args ) {
    createTestData();
  }
}
