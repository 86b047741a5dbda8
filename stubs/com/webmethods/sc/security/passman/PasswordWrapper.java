package com.webmethods.sc.security.passman;

/**
 * Stand-in for the holder of one password and its encryption code, as carried
 * from one password store to another.
 */
public class PasswordWrapper
{
    private final String password;
    private final String encryptionCode;

    public PasswordWrapper(String password, String encryptionCode)
    {
        this.password = password;
        this.encryptionCode = encryptionCode;
    }

    public String getPassword()
    {
        return password;
    }

    public String getEncryptionCode()
    {
        return encryptionCode;
    }
}
