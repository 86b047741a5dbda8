/*
 * Turns javax.transaction Status codes, XAResource flags and prepare votes into localized text
 * taken from the TranBundle resource bundle.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;

import java.util.ResourceBundle;

import javax.transaction.Status;
import javax.transaction.xa.XAResource;

public class StatusMessage
{
  /**
   * An extra status code outside the javax.transaction.Status constants, which run from 0 to 9, so
   * it cannot clash with them in the switch.
   */
  public static final int STATUS_TWO_LOCAL_TX = 15;

  /**
   * Loaded once, for the default locale, when the class initializes. If the bundle is missing,
   * getBundle throws MissingResourceException and class initialization fails.
   */
  private static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.jca.transactions.resources.TranBundle");

  public static String getString(int status)
  {
    switch(status)
    {
      case Status.STATUS_ACTIVE:
        return bundle.getString(TranBundle.STATUS_ACTIVE);
      case Status.STATUS_MARKED_ROLLBACK:
        return bundle.getString(TranBundle.STATUS_MARKED_ROLLBACK);
      case Status.STATUS_PREPARED:
        return bundle.getString(TranBundle.STATUS_PREPARED);
      case Status.STATUS_COMMITTED:
        return bundle.getString(TranBundle.STATUS_COMMITTED);
      case Status.STATUS_ROLLEDBACK:
        return bundle.getString(TranBundle.STATUS_ROLLEDBACK);
      case Status.STATUS_UNKNOWN:
        return bundle.getString(TranBundle.STATUS_UNKNOWN);
      case Status.STATUS_NO_TRANSACTION:
        return bundle.getString(TranBundle.STATUS_NO_TRANSACTION);
      case Status.STATUS_PREPARING:
        return bundle.getString(TranBundle.STATUS_PREPARING);
      case Status.STATUS_COMMITTING:
        return bundle.getString(TranBundle.STATUS_COMMITTING);
      case Status.STATUS_ROLLING_BACK:
        return bundle.getString(TranBundle.STATUS_ROLLING_BACK);
      case STATUS_TWO_LOCAL_TX:
        return bundle.getString(TranBundle.STATUS_TWO_LOCAL_TX);
      default:
        // An unknown status fails fast, and its message is only a colon and the code, so 42 gives
        // ":42".
        throw new IllegalArgumentException(":"+status);
    }
  }

  public static String getXARString(int flag)
  {
    // Only exact single flags match here, so a combined value such as TMSTARTRSCAN | TMENDRSCAN
    // hits no case and throws.
    switch(flag)
    {
      case XAResource.TMNOFLAGS:
        return bundle.getString(TranBundle.TMNOFLAGS);
      case XAResource.TMENDRSCAN:
        return bundle.getString(TranBundle.TMENDRSCAN);
      case XAResource.TMFAIL:
        return bundle.getString(TranBundle.TMFAIL);
      case XAResource.TMJOIN:
        return bundle.getString(TranBundle.TMJOIN);
      case XAResource.TMONEPHASE:
        return bundle.getString(TranBundle.TMONEPHASE);
      case XAResource.TMRESUME:
        return bundle.getString(TranBundle.TMRESUME);
      case XAResource.TMSUCCESS:
        return bundle.getString(TranBundle.TMSUCCESS);
      case XAResource.TMSTARTRSCAN:
        return bundle.getString(TranBundle.TMSTARTRSCAN);
      case XAResource.TMSUSPEND:
        return bundle.getString(TranBundle.TMSUSPEND);
      default:
        throw new IllegalArgumentException(":"+flag);
    }
  }

  public static String getVoteString(int flag)
  {
    switch(flag)
    {
      case XAResource.XA_OK:
        return bundle.getString(TranBundle.XA_OK);
      case XAResource.XA_RDONLY:
        return bundle.getString(TranBundle.XA_RDONLY);
      default:
        // Any other vote is returned as its decimal number instead of being rejected, so a vote of
        // 5 returns "5".
        return String.valueOf(flag);
    }
  }
}
