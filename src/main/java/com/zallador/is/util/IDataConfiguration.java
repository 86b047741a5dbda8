/*
 * Holds a package's settings as an IData that is loaded from and saved to an XML file, by default
 * config.xml in the package's config directory. Construction reads at once: an existing file is
 * decoded, otherwise the subclass's initData() supplies defaults and the file is written. Setters
 * change only the in-memory IData and report whether the value changed; write() must be called to
 * persist them. Password fields keep only a handle in the file, while the secret itself goes to
 * OutboundPasswordManager.
 */
package com.zallador.is.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

public abstract class IDataConfiguration {
  public static final String PASS_HANDLE_PREFIX = "wm.is.admin";
  
  private File _file;
  private IData _idata;
  
  public IDataConfiguration(String pkgName) {
    this(pkgName, "config.xml");
  }

  public IDataConfiguration(String pkgName, String fileName) {
    this(new File(ServerAPI.getPackageConfigDir(pkgName), fileName));
  }

  public IDataConfiguration(File configFile) {
    _file = configFile;
    // read() may call the subclass's initData() here, before the subclass's own field initializers
    // have run.
    read();
  }

  public abstract String getPasswordSuffix();
  
  public String getPasswordHandle(String fieldName) {
    // No separator is added between prefix and suffix: a suffix "foo" and field "pwd" give
    // "wm.is.adminfoo.pwd".
    return PASS_HANDLE_PREFIX + getPasswordSuffix() + "."+fieldName;
  }

  public boolean setField(String fieldName, Object val) {
    IDataCursor dc = _idata.getCursor();
    Object prev = IDataUtil.get(dc, fieldName);
    IDataUtil.put(dc, fieldName, val);
    dc.destroy();
    // Reports a change: null replacing null gives false, null replacing "a" gives true, "b"
    // replacing "a" gives true.
    return val == null ? prev != null : !val.equals(prev);
  }

  public String getPasswordField(String fieldName) {
    // The configuration holds only the handle; the secret is looked up by it, and a missing entry
    // or store error yields null.
    String handle = getStringField(fieldName);
    try {
      WmSecureString ss = OutboundPasswordManager.retrievePassword(handle);
      return ss == null ? null : ss.toString();
    } catch (PasswordManagerException pme) {
      return null;
    }
  }
  
  public boolean setPasswordField(String fieldName, String password) {
    WmSecureString ss = null;
    String handle = getPasswordHandle(fieldName);
    // Read before storing so the new password can be compared with the old one.
    String origPassword = getPasswordField(fieldName);

    // A null password stores nothing in the password manager but still records the handle in the
    // field.
    if (password != null) {
      ss = new WmSecureString(password);
      try {
        OutboundPasswordManager.storePassword(handle, ss);
      } catch (PasswordManagerException pme) {
        pme.printStackTrace(System.out);
        return false;
      }
    }
    
    setField(fieldName, handle);

    return password == null ? origPassword != null : !password.equals(origPassword);
  }

  public Object getField(String fieldName) {
    IDataCursor dc = _idata.getCursor();
    Object val = IDataUtil.get(dc, fieldName);
    dc.destroy();
    return val;
  }

  public String getStringField(String fieldName) {
    return (String)getField(fieldName);
  }

  public boolean setBooleanField(String fieldName, boolean val) {
    return setField(fieldName, Boolean.toString(val));
  }

  public boolean getBooleanField(String fieldName, boolean defVal) {
    String val = getStringField(fieldName);
    // A missing field gives defVal; any present value other than "true" in any letter case gives
    // false.
    return val == null ? defVal : Boolean.parseBoolean(val);
  }

  public boolean setArrayField(String fieldName, String[] ary) {
    return setField(fieldName, new Vector(Arrays.asList(ary)));
  }

  public Collection getArrayField(String fieldName, boolean create) {
  	Collection c = (Collection) getField(fieldName);
  	// With create set, an empty Vector is stored, so later additions to the returned collection
  	// land in the configuration.
  	if (create && (c == null)) {
      c = new Vector();
      setField(fieldName, c);
    }
    return c;
  }
  
  public void write() throws java.io.IOException {
    IDataXMLCoder xc = new IDataXMLCoder();
    xc.writeToFile(_file, _idata);
  }

  protected IData getIData() {
    return _idata;
  }

  protected void setIData(IData data) {
    _idata = data;
  }

  public abstract void initData();
  
  public void readFile() {
    IDataXMLCoder xc = new IDataXMLCoder();
    try {
      // On an IOException the error is ignored and _idata keeps its previous value, which is null
      // on first construction.
      _idata = xc.readFromFile(_file);
    } catch (java.io.IOException ioe) { }
  }
  
  public final void read() {
    // Only a missing file triggers initData(); an existing but unreadable file does not.
    if (_file.exists()) {
      readFile();
    } else {
      initData();
      try {
        write();
      } catch (java.io.IOException ioe) { }
    }
  }
}
