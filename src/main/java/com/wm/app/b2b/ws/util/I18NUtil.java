package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;

import java.io.File;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static helpers for locale-aware formatting, parsing, collation and message building; every
 * formatter and the collator are shared across all callers and threads.
 */
public class I18NUtil
{
        /**
         * Created once with the default locale at class load, so later changes to the session or
         * default locale do not affect number formatting or parsing.
         */
        private static NumberFormat numberFormatter = NumberFormat.getInstance();
        private static NumberFormat percentageFormatter = NumberFormat.getPercentInstance();
        private static SimpleDateFormat dateFormatter = new SimpleDateFormat();
        private static Collator     coll = Collator.getInstance();

    // statically set the number of fraction digits for percentage formatter
    static{
        // Fixed at two decimals, so 0.12345 formats as 12.35% in an English locale.
        percentageFormatter.setMinimumFractionDigits(2);
        percentageFormatter.setMaximumFractionDigits(2);
    }

    /**
     * Builds a base name under packages/<packageName>/lib/, e.g. package P and bundle a.b become
     * packages/P/lib/a/b with the platform separator.
     */
    public static ResourceBundle getBundle(String packageName, String bundleName) throws MissingResourceException
    {
            ResourceBundle resourceBundle = null;
            String fileSeparator = File.separator;
            char fileSeparatorChar = File.separatorChar;
            char dot = '.';
            char colon = ':';
            packageName = "packages"+fileSeparator+packageName+fileSeparator+"lib"+fileSeparator;
            bundleName = packageName+bundleName;
            // Dots and colons are replaced in the package part as well as the bundle part, since
            // both are already joined.
            bundleName = bundleName.replace(dot,fileSeparatorChar);
            bundleName = bundleName.replace(colon,fileSeparatorChar);
            // dots and colons in bundleName are now platform file separators
            String duName = bundleName;
            // Needs a current session; with none the locale lookup fails, and the bundle follows
            // the session locale, not the default one.
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            resourceBundle = ResourceBundle.getBundle(duName,locale);
            return resourceBundle;
    }


    public static String getString(ResourceBundle resourceBundle,String key) throws MissingResourceException
    {
        return resourceBundle.getString(key);
    }


    public static synchronized String formatNumber(int value) {
    return numberFormatter.format(value);
  }

  public static synchronized String formatNumber(long value) {
        return numberFormatter.format(value);
  }

  /**
   * Null pattern forces exactly two fraction digits, so 3.0 formats as 3.00 in an English locale.
   */
  public static String formatNumber(double value) {
        return formatNumber(value,null);
  }

    public static String formatNumber(float value) {
        return formatNumber(value,null);
    }

    /**
     * The pattern or the two-digit setting applies to a copy of the shared formatter, so later
     * format and parse calls, including int and long ones, are not changed by it.
     */
    public static synchronized String formatNumber(double value, String pattern) {
        // The cast holds only when the default locale's NumberFormat is a DecimalFormat.
        DecimalFormat formatter = (DecimalFormat)numberFormatter.clone();
        if (pattern != null) {
            formatter.applyPattern(pattern);
        } else {
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
        }

        return formatter.format(value);
    }
	
    /**
     * Parses the longest leading number, so "12abc" gives 12; fractions are truncated and values
     * beyond int range wrap per Number.intValue.
     */
    public static synchronized int parseInt(String text) throws ParseException {
        return numberFormatter.parse(text).intValue();
    }

    public static synchronized double parseDouble(String text) throws ParseException {
        return numberFormatter.parse(text).doubleValue();
    }

    public static synchronized float parseFloat(String text) throws ParseException {
        return numberFormatter.parse(text).floatValue();
    }
    
    public static synchronized long parseLong(String text) throws ParseException {
        return numberFormatter.parse(text).longValue();
    }
    

    /**
     * The value is narrowed to short before being widened back to double, so 70000 returns 4464.0.
     */
    public static synchronized double parseShort(String text) throws ParseException {
        return numberFormatter.parse(text).shortValue();
    }

    public static String formatPercentage(double d) {
        return percentageFormatter.format(d);
    }

  /**
   * date is formatted using the shared formatter's default pattern
   */
  public static String formatDate(Date date) {
      return I18NUtil.formatDate(date,null);
  }

  /**
   * A non-null pattern applies to a copy of the shared formatter, so later calls, including
   * formatDate(Date), keep the default pattern.
   */
  public static String formatDate(Date date, String pattern) {
      SimpleDateFormat formatter = (SimpleDateFormat)dateFormatter.clone();
      if (pattern != null) {
          formatter.applyPattern(pattern);
      }
      return formatter.format(date);
  }
  /** 
   * Compare two strings subject to the collation rules of the default Locale.
   * A null string sorts before any non-null string.
   */
        // 0 means that the two source strings are equivalent.
        // a negative integer iff target is greater than source
        // a positive integer iff source is greater than target.

        public final static synchronized int equals ( String a, String b )
        // compare with collation
        {
            // Each comparison method sets the strength on the shared collator first and runs
            // synchronized, so concurrent callers do not see each other's strength.
            coll.setStrength(Collator.TERTIARY);
            if ( a == null ) {
                if ( b == null )
                    return 0;
                else
                    return -1;
            } else {
                if ( b == null )
                    return 1;
                else
                    return coll.compare(a,b);
            }

        }

        public final static synchronized int equalsIgnoreCase ( String a, String b )
        // ignore case
        {
            // Secondary strength drops case differences but keeps accent differences.
            coll.setStrength(Collator.SECONDARY);
            if ( a == null ) {
            if ( b == null )
                return 0;
            else
                return -1;
            } else {
                if ( b == null )
                    return 1;
                else
                    return coll.compare(a,b);
            }

         }



    /**
     * Determine if two strings are equal subject to Locale specific rules.
     * @return true if the strings are equal according to the collation
     *         rules of the default Locale, or both are null.
     */
        public final static synchronized boolean isEqual ( String a, String b )
        // compare with collation
        {
            // Tertiary strength treats strings differing only in case as unequal.
            coll.setStrength(Collator.TERTIARY);
            if ( a == null ) {
                if ( b == null )
                    return true;
                else
                    return false;
            } else {
                if ( b == null )
                    return false;
                else
                    return coll.equals(a,b);
            }
        }

    /**
     * Determine if two strings are equal subject to Locale specific rules, ignoring case.
     * @return true if the strings are equal according to the collation
     *         rules of the default Locale, or both are null.
     */
        public final static synchronized boolean isEqualIgnoreCase ( String a, String b )
        // ignore case
        {
            coll.setStrength(Collator.SECONDARY);
            if ( a == null ) {
                if ( b == null )
                    return true;
                else
                    return false;
            } else {
                if ( b == null )
                    return false;
                else
                    return coll.equals(a,b);
            }
        }



            /** Format the specified string using the supplied parameter.
              * @param formatStr a string in the format accepted by
              * the java.text.MessageFormat class
              * @param parm the parameter used for substitution in the resultant
              * formatted string.
              * @return the resultant formatted string
              */
            public final static String get(String formatStr, String parm) {
                // The single parameter fills placeholder {0}.
                String [] parms = { parm };
                return getFormatted(formatStr,parms);
            }



            public static final String get(String formatStr, String[] parms) {
                return getFormatted(formatStr,parms);
            }


            public final static String getFormatted(String formatStr, String[] parms) {
              // Quotes and braces in formatStr follow MessageFormat syntax, so an unmatched brace
              // throws IllegalArgumentException.
              return MessageFormat.format(formatStr,(Object[])parms);
            }


                /** Concatenates any number of strings through MessageFormat,
                  * nine at a time when there are ten or more; null entries
                  * print as "null".
                  */
            public final static String concat(String[] strs) {
                // Null entries in the passed array are overwritten with "null" in place, so the
                // caller's array changes.
                if (strs == null) {
                    return null;
                } else {
                    StringBuffer fmt = new StringBuffer();
                    // Below ten, one pattern {0}..{n-1} covers all entries; an empty array returns
                    // "".
                    if (strs.length < 10) {
                        for (int i = 0; i < strs.length; i++) {
                            if (strs[i] == null)
                                strs[i] = "null";
                            fmt.append("{");
                            fmt.append(Integer.toString(i));
                            fmt.append("}");
                        }
                        return MessageFormat.format(fmt.toString(), (Object[])strs);
                    } else {
                        StringBuffer tmpBuf = new StringBuffer();

                        // Format in chunks of up to nine arguments.
                        boolean more = true;
                        String s;
                        int i = 0;
                        int len = 0;
                        String[] strs2;
                        while (more) {
                            // The loop starts at index 1, so strs[0] is neither tested for null
                            // nor converted, and the last chunk is copied at i == length before
                            // its entry is checked.
                            i++;
                            len++;
                            if (i == strs.length) {
                                more = false;
                            }
                            if (more && strs[i] == null)
                                strs[i] = "null";
                            // With 20 entries, chunks flush at i = 9 (indexes 0 to 8), 18 (9 to
                            // 17) and 20 (18 to 19).
                            if (((i % 9) == 0) || (!more)) {
                                strs2 = new String[len];
                                System.arraycopy(strs, i-len, strs2, 0, len);
                                tmpBuf.setLength(0);
                                for (int j = 0; j < strs2.length; j++) {
                                    tmpBuf.append("{");
                                    tmpBuf.append(Integer.toString(j));
                                    tmpBuf.append("}");
                                }
                                s = MessageFormat.format(tmpBuf.toString(), (Object[])strs2);
                                fmt.append(s);
                                len = 0;
                            }
                        }
                        return fmt.toString();
                    }
                }
            }


            /** Concatenates two strings; null prints as "null".
              */

            public final static String concat(String s1, String s2) {
                if (s1 == null)
                    s1 = "null";
                if (s2 == null)
                    s2 = "null";
                // MessageFormat is used instead of +, so arguments pass through MessageFormat's
                // formatting step.
                return MessageFormat.format("{0}{1}", s1,s2);
            }


            /** Concatenates three strings; null prints as "null".
              */
            public final static String concat(String s1, String s2, String s3) {
                if (s1 == null)
                    s1 = "null";
                if (s2 == null)
                    s2 = "null";
                if (s3 == null)
                    s3 = "null";
                return MessageFormat.format("{0}{1}{2}", s1,s2,s3);
            }


            /** Concatenates four strings; null prints as "null".
              */
            public final static String concat(String s1, String s2, String s3, String s4) {
                if (s1 == null)
                    s1 = "null";
                if (s2 == null)
                    s2 = "null";
                if (s3 == null)
                    s3 = "null";
                if (s4 == null)
                    s4 = "null";
                return MessageFormat.format("{0}{1}{2}{3}", s1,s2,s3,s4);
            }

}
