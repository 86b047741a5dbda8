package com.wm.util.security;

import java.util.Arrays;

/**
 * A password or other secret held as characters rather than as an interned String. Two secure
 * strings are equal when they hold the same characters.
 */
public class WmSecureString {

    private final char[] _chars;

    public WmSecureString(String value) {
        // A null value is held as no characters, so it equals a secure string made from "".
        this._chars = value == null ? new char[0] : value.toCharArray();
    }

    /** A copy of the characters; clearing it leaves this object unchanged. */
    public char[] getChars() {
        // A clone, so a caller that wipes the returned array does not wipe this object.
        return this._chars.clone();
    }

    public String toString() {
        return new String(this._chars);
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof WmSecureString))
            return false;
        // Compares contents, not array identity. hashCode follows the same rule.
        return Arrays.equals(this._chars, ((WmSecureString) o)._chars);
    }

    public int hashCode() {
        return Arrays.hashCode(this._chars);
    }
}
