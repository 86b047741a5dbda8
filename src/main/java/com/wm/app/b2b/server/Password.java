/*
 * Checks a candidate password against minimum counts of length, upper-case letters, digits,
 * non-alphanumeric characters and lower-case letters read from server configuration, and reports
 * whether password changes are enabled. Each constructor call rereads the configuration into the
 * shared static minimums, so qualityCheck uses whatever the latest construction loaded.
 * qualityCheck returns the code of the first failing rule, or zero on success.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;

public class Password
{
    /**
     * These are shared by all instances and overwritten on each construction. A property that does
     * not parse as an integer falls back to the number in its catch block.
     */
    public static int MINIMUM_PASSWD_LENGTH;
    public static int MINIMUM_UPPER_CHARS;
    public static int MINIMUM_LOWER_CHARS;
    public static int MINIMUM_DIGITS;
    public static int MINIMUM_SPECIAL_CHARS;

    /**
     * These are the result codes of qualityCheck; zero means every rule passed.
     */
    static int QUALITY_CHECK_SUCCESS = 0;
    static int LENGTH_FAILS = 1;
    static int UPPER_CHARS_CHECK_FAILS = 2;
    static int DIGITS_CHECK_FAILS = 3;
    static int SPECIAL_CHARS_CHECK_FAILS = 4;
    static int LOWER_CHARS_CHECK_FAILS = 5;
		    
    String pass;
    
    public Password(String pass)
    {
     this.pass = pass;
     // Minimum Password Length
   	 
     try {
         MINIMUM_PASSWD_LENGTH = Integer.parseInt(Config.getProperty("8","watt.server.password.minLength"));
     }		 
     catch (NumberFormatException nfe){
	 MINIMUM_PASSWD_LENGTH = 8; 
     }
		 
     // Minimum Number of upper case characters in the password
     try {
         MINIMUM_UPPER_CHARS = Integer.parseInt(Config.getProperty("2","watt.server.password.minUpperChars"));
     }		 
     catch (NumberFormatException nfe){
     MINIMUM_UPPER_CHARS = 2; 
     }
		 
     // Minimum number of digits in the password
     try {
         MINIMUM_DIGITS = Integer.parseInt(Config.getProperty("1","watt.server.password.minDigits"));
     }		 
     catch (NumberFormatException nfe){
     MINIMUM_DIGITS = 1; 
     }
		 
     // Minimum number of special characters in the password
     try {
       MINIMUM_SPECIAL_CHARS = Integer.parseInt(Config.getProperty("1","watt.server.password.minSpecialChars"));
     }		 
     catch (NumberFormatException nfe){
     MINIMUM_SPECIAL_CHARS = 1; 
     }
		 
     // Minimum number of lower case characters in the password
     try {
       MINIMUM_LOWER_CHARS = Integer.parseInt(Config.getProperty("2","watt.server.password.minLowerChars"));
     }		 
     catch (NumberFormatException nfe){
     MINIMUM_LOWER_CHARS = 2; 
    }

    }
    
    /**
     * Rules are tested in the order length, upper, digit, special, lower, and only the first
     * failure is reported. With the fallback minimums, "Abc12345" passes length 8 but has one
     * upper-case letter, so it returns 2.
     */
    public int qualityCheck()
    {

       // Check against minimum length
       if ( pass.length() < MINIMUM_PASSWD_LENGTH)
	   return LENGTH_FAILS;

       // Check for upper case , numeric and special characters
       int len = pass.length();
       int cnt1 = 0;
       int cnt2 = 0;
       int cnt3 = 0;
       int cnt4 = 0;

       for (int i = 0; i < len; i++)
       {
          char ch = pass.charAt(i);

          if (Character.isUpperCase(ch))
              cnt1++;
          if (Character.isDigit(ch))
              cnt2++;;
	  // Any character that is neither a letter nor a digit, such as a space or punctuation, counts
	  // as special.
	  if (!Character.isLetterOrDigit(ch))
	      cnt3++;;
          if (Character.isLowerCase(ch))
              cnt4++;
       }

       // Check counters against input parameters
       if (cnt1 < MINIMUM_UPPER_CHARS)
           return UPPER_CHARS_CHECK_FAILS;
       if (cnt2 < MINIMUM_DIGITS)
           return DIGITS_CHECK_FAILS;
       if (cnt3 < MINIMUM_SPECIAL_CHARS)
           return SPECIAL_CHARS_CHECK_FAILS;
       if (cnt4 < MINIMUM_LOWER_CHARS)
           return LOWER_CHARS_CHECK_FAILS;
       
       return QUALITY_CHECK_SUCCESS;


    }

    public static boolean enablePasswdChange()
    {
	    String passwdChangeSetting = Config.getProperty("watt.server.enablePasswordChange");
            // Boolean parsing gives true only for "true" in any letter case, and false for a
            // missing property or other text.
            return new Boolean(passwdChangeSetting).booleanValue();

    }
}
