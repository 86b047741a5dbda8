package com.wm.app.passman;

/**
 * The configuration of an outbound password manager: its data store, master password file,
 * encryptors and master password expiry (see OPMConfig for the file it is read from).
 */
public class PassManConfig extends com.webmethods.sc.security.passman.impl.PassManConfig {

    public PassManConfig() {
    }

    /** Appends the configuration as readable text, one setting a line. */
    public void dump(StringBuffer sb) {
        // One key=value line per setting; an unset setting prints as null.
        sb.append("DataStoreClass=").append(getDataStoreClass()).append('\n');
        sb.append("DataStoreParams=").append(getDataStoreParams()).append('\n');
        sb.append("MasterPwClass=").append(getMasterPasswordClass()).append('\n');
        sb.append("MasterPwParams=").append(getMasterPasswordParams()).append('\n');
        sb.append("Encryptors=").append(getEncryptors()).append('\n');
        sb.append("DefaultEncryptor=").append(getDefaultEncryptorCode()).append('\n');
        sb.append("MasterPwExpireInterval=").append(getMasterExpirationInterval()).append('\n');
    }
}
