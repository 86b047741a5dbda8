/*
 * Holds a localizable message as a bundle key with optional MessageFormat parameters, plus a
 * default text and the locale of that default. Each getValue or getLString call resolves the
 * message anew. With no key, or when the bundle lookup finds nothing, the default text is
 * returned. Otherwise the bundle pattern is returned as-is when there are no parameters, or
 * formatted with them. Constructors without an explicit bundle use ISMExceptionBundle, and those
 * without a locale start from the JVM default locale. setLString overwrites the default pair,
 * which is how persisted attribute values take effect.
 */
package com.wm.app.b2b.server.mon;

import java.text.MessageFormat;
import java.util.Locale;

public class MessageKey
{
    Locale   gDefaultLocale;    // the locale of the default value
    String   gMsgKey;           // the message key (reference)
    String   gDefaultValue;     // the default message
    Object[] gParams;           // message parameters. Do not exist if no parameter
    /**
     * Resource bundle searched for gMsgKey on every resolution.
     */
    String   gBundleId;

    public MessageKey()
    {
        super();

        gBundleId = "com.wm.app.b2b.server.mon.resources.ISMExceptionBundle"; //the default value        
        gDefaultLocale = Locale.getDefault();
    }

    public MessageKey(String defaultValue)
    {
        this();

        gDefaultValue = defaultValue;
    }

    public MessageKey(String defaultValue, String msgKey)
    {
        this();
        gDefaultValue = defaultValue;
        gMsgKey = msgKey;
    }

    public MessageKey(String defaultValue, String msgKey, String bundleId)
    {
        this();

        gDefaultValue = defaultValue;
        gMsgKey = msgKey;
        gBundleId = bundleId;
    }

    public MessageKey(String defaultValue, Locale locale)
    {
        this();

        gDefaultValue = defaultValue;
        gDefaultLocale = locale;
    }

    public MessageKey(String defaultValue, String msgKey, Locale locale)
    {
        this();

        gDefaultValue = defaultValue;
        gMsgKey = msgKey;
        gDefaultLocale = locale;
    }

    public MessageKey(String defaultValue, String msgKey, String bundleId, Locale locale)
    {
        this();

        gDefaultValue = defaultValue;
        gMsgKey = msgKey;
        gBundleId = bundleId;
        gDefaultLocale = locale;
    }

    /**
     * Key-only form with no default text, so getValue returns null when the bundle lacks the key.
     */
    public MessageKey(String msgKey, Object[] params)
    {
        this();
        gMsgKey = msgKey;
        gParams = params;
    }

    public MessageKey(String msgKey, Object[] params, String bundleId)
    {
        this();

        gMsgKey = msgKey;
        gBundleId = bundleId;
        gParams = params;
    }

    /**
     * Sets every field directly instead of chaining to this(), so the default bundle has to be
     * assigned explicitly below.
     */
    public MessageKey(String msgKey, Locale defaultLocale, String defaultValue, Object[] params)
    {
        super();
        gMsgKey        = msgKey;
        gDefaultLocale = defaultLocale;
        gDefaultValue  = defaultValue;
        gParams        = params;

        gBundleId = "com.wm.app.b2b.server.mon.resources.ISMExceptionBundle";  //the default value
    }

    public MessageKey(String msgKey, Locale defaultLocale, String defaultValue, Object[] params, String bundleId)
    {
        super();
        gMsgKey        = msgKey;
        gDefaultLocale = defaultLocale;
        gDefaultValue  = defaultValue;
        gParams        = params;
        gBundleId      = bundleId;
    }

    public Locale getDefaultLocale()
    {
        return gDefaultLocale;
    }
    public void setDefaultLocale( Locale newValue )
    {
        gDefaultLocale = newValue;
    }

    public String getMsgKey()
    {
        return gMsgKey;
    }
    public void setMsgKey( String newValue )
    {
        gMsgKey = newValue;
    }

    public String getDefaultValue()
    {
        return gDefaultValue;
    }
    public void setDefaultValue( String newValue )
    {
        gDefaultValue = newValue;
    }

    public Object[] getParams()
    {
        return gParams;
    }

    public void setParams( Object[] newValue )
    {
       gParams = newValue;
    }
    public void setBundleId( String bundleId )
    {
        gBundleId = bundleId;
    }

    public String getBundleId()
    {
        return gBundleId;
    }

    public String getValue()
    {
        return getValue(Util.getLocale());
    }

    /**
     * Example: a key whose pattern is Server {0} on {1}, with params hostA and 5555, yields Server
     * hostA on 5555; with null params the raw pattern comes back unformatted, braces included.
     */
    public String getValue(Locale locale)
    {
        if (gMsgKey == null)
        {
            return gDefaultValue;
        }
        else
        {
            String format = Util.getStringFromBundle( gBundleId, gMsgKey, locale );
            if(format == null){    //if we found nothing, use the default value
                return gDefaultValue;
            } else {
                //return the formated or unformated message
                //this case is usefull when the message is already formatted
                if (gParams == null)
                    return format;
                // MessageFormat treats single quotes as escape marks, so bundle text containing an
                // apostrophe comes out differently when parameters are supplied than when gParams
                // is null.
                MessageFormat mf = new MessageFormat(format);
                mf.applyPattern(format);
                return mf.format(gParams);
            }
        }
    }


    public LString getLString()
    {
        return getLString(Util.getLocale());
    }
    /**
     * Unlike getValue, the result carries a locale: the requested one when the bundle supplied the
     * text, or gDefaultLocale when the default text is used.
     */
    public LString getLString(Locale locale)
    {
        if (gMsgKey == null)
        {
            return new LString(gDefaultValue, gDefaultLocale);
        }
        else
        {
            String format = Util.getStringFromBundle(gBundleId, gMsgKey, locale );
            if(format == null){ //if we found nothing, use the default value
               return new LString(gDefaultValue, gDefaultLocale);
            } else {
               //return the formated or unformated message
               //this case is usefull when the message is already formatted
               if (gParams == null)
                    return new LString(format, locale);
                MessageFormat mf = new MessageFormat(format);
                mf.applyPattern(format);
                return new LString(mf.format(gParams), locale);
            }
        }
    }

    /**
     * Replaces only the default text and locale and keeps the key, so a bundle entry for gMsgKey
     * still takes precedence over this value in getValue and getLString.
     */
    public void setLString( LString lstr )
    {
        gDefaultLocale  = lstr.getLocale();
        gDefaultValue   = lstr.getValue();
    }

    /**
     * Resolves in Util.getLocale, so the text follows the locale in effect at call time.
     */
    public String toString()
    {
        return this.getValue();
    }
}
