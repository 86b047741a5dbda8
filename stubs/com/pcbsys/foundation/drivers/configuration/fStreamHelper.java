package com.pcbsys.foundation.drivers.configuration;

import com.pcbsys.foundation.io.fEventInputStream;

import java.io.IOException;

/**
 * Stand-in for the messaging foundation library's fStreamHelper: reads one interface entry of an
 * adapter file. An entry is the protocol, name and adapter as UTF strings, the port as an int and
 * the allow-client-connections flag as a boolean. A protocol no driver exists for throws
 * ClassNotFoundException after the entry is read, so the next entry can still be read.
 */
public class fStreamHelper {

    private static final String[] PROTOCOLS = { "nsp", "nhp", "nsps", "nhps", "shm" };

    public static fDriverConfig read(fEventInputStream in, int version) throws IOException, ClassNotFoundException {
        String protocol = in.readUTF();
        String name = in.readUTF();
        String adapter = in.readUTF();
        int port = in.readInt();
        boolean allowClients = in.readBoolean();
        for (int i = 0; i < PROTOCOLS.length; i++) {
            if (PROTOCOLS[i].equalsIgnoreCase(protocol)) {
                return new fDriverConfig(protocol, name, adapter, port, allowClients);
            }
        }
        throw new ClassNotFoundException("No driver for protocol " + protocol);
    }
}
