package com.wm.app.passman;

import com.webmethods.sc.security.passman.impl.PassManFactory;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.passman.PasswordManagerException;

/**
 * Makes outbound password managers from their configuration; their messages go to the journal
 * log of the given manager.
 */
public class PasswordManagerFactory {

    private PasswordManagerFactory() {
    }

    public static PassMan create(PassManConfig config, JournalLogManager logManager, JournalLogHandler logHandler)
            throws PasswordManagerException {
        // A missing configuration fails with the same checked exception as a failed creation, with
        // an IllegalArgumentException as cause.
        if (config == null)
            throw new PasswordManagerException(new IllegalArgumentException("No password manager configuration"));
        try {
            return new PassMan(PassManFactory.create(config));
        } catch (com.webmethods.sc.security.passman.PasswordManagerException e) {
            throw new PasswordManagerException(e);
        }
    }
}
