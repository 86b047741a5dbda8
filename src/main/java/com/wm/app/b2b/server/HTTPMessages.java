package com.wm.app.b2b.server;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Contains constant message IDs for the Http messages that need to be 
 * localized. Actual messages are stored in com.wm.resources.HttpMessageBundle
 * for the default locale. In addition, if there are resources available
 * for other locales, they are stored in HttpMessageBundle_XX
 * in the same package.
 *
 */

public class HTTPMessages {

  public final static String SERVER_ERROR_OCCURRED = "1";
  public final static String INVALID_SESSION_ID = "2";
  public final static String IS_QUIESCED = "3";
  public final static String REACHED_CLIENT_LIMIT = "4";
  public final static String UNKNOWN_SERVICE = "5";
  public final static String SERVICE_ERROR = "6";
  public final static String NOT_IMPLEMENTED = "8";
  public final static String NO_SUCH_OBJECT = "9";
  public final static String OBJECT_NOT_FOUND = "10";
  public final static String DIRECTORY_REDIRECT = "11";
  public final static String ACCESS_FORBIDDEN = "12";
  public final static String ACCESS_DENIED = "13";
  public final static String CONTINUE = "16";
  public final static String URLALIAS_ADD_FAIL = "19";
  public final static String URLALIAS_ADD = "20";
  public final static String URLALIAS_EDIT_FAIL = "21";
  public final static String URLALIAS_EDIT = "22";
  public final static String URLALIAS_DELETE = "23";
  public final static String METHOD_NOT_ALLOWED = "27";
  public final static String INTERNAL_SERVER_ERROR = "28";
  public final static String CSRF_ATTACK = "29";
  public final static String INVALID_INPUT = "30";
  /**
   * returns localized message string
   * @param msgid message id
   */
  public static final String getClientMessage(String msgid) {
    Locale locale = null;
    // The locale comes from the session bound to the current thread; with no session, the JVM
    // default locale applies.
    Session session = InvokeState.getCurrentSession();
    if (session != null) {
      locale = session.getLocale();
    }
    return getMessage(msgid, locale);
  }

  /**
   * returns localized message string
   * @param msgid message id
   * @param locale Locale
   */
  private static String getMessage(String msgid, Locale locale) {
    // A null locale would make ResourceBundle.getBundle throw, so it is replaced with the default
    // first.
    if (locale == null)
      locale = Locale.getDefault();
    ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.HttpMessageBundle", locale);
    String msg = null;
    // getBundle throws rather than returning null when no bundle exists, and getString throws
    // MissingResourceException for an unknown id.
    if (bundle != null)
      msg = bundle.getString(msgid);
    else
      msg = new String();
    return msg;
  }
}
