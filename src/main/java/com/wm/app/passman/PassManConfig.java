package com.wm.app.passman;

/**
 * The configuration of an outbound password manager: its data store, master password file,
 * encryptors and master password expiry (see OPMConfig for the file it is read from).
 */
public class PassManConfig extends com.webmethods.sc.security.passman.impl.PassManConfig {

    public PassManConfig() {
    }
}
