package com.wm.util;

import java.util.Locale;

/**
 * An exception with a message id that is looked up in a named bundle, with parameters and a
 * default text used when the bundle has no entry for the id. It may wrap a Throwable.
 */
public class BasisException extends Exception implements SpecifiedLocale
{
    private static final long serialVersionUID = 1L;

    protected String msgId;
    protected String bundleName;
    protected String[] params;
    protected String defaultMessage;
    protected Throwable wrapped;

    public BasisException()
    {
        super();
    }

    public BasisException(String msg)
    {
        super(msg);
        // Kept as the default text so that getMessage, which goes through format, returns msg when
        // no bundle is named.
        defaultMessage = msg;
    }

    public BasisException(Throwable t)
    {
        // The wrapped error's toString is the raw message, and format returns it when neither an
        // id nor bundle text applies.
        super(t == null ? null : t.toString(), t);
        wrapped = t;
    }

    public BasisException(String msgId, String bundleName)
    {
        this(msgId, bundleName, (String[]) null, (String) null);
    }

    public BasisException(String msgId, String bundleName, String defaultMessage)
    {
        this(msgId, bundleName, (String[]) null, defaultMessage);
    }

    public BasisException(String msgId, String bundleName, String[] params, String defaultMessage)
    {
        super(defaultMessage);
        this.msgId = msgId;
        this.bundleName = bundleName;
        this.params = params;
        this.defaultMessage = defaultMessage;
    }

    public BasisException(String msgId, String bundleName, Throwable t)
    {
        super(t == null ? null : t.toString(), t);
        this.msgId = msgId;
        this.bundleName = bundleName;
        // The wrapped error's text is the only parameter, so the bundle entry can show it as {0}.
        this.params = new String[] { t == null ? null : t.toString() };
        this.wrapped = t;
    }

    public String getMsgID()
    {
        return msgId;
    }

    public String[] getParameters()
    {
        return params;
    }

    public Throwable getWrappedException()
    {
        return wrapped;
    }

    public String getMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        return format(msgId, bundleName, params, defaultMessage, wrapped, locale);
    }

    /**
     * The text of a message id: the bundle's entry with the parameters filled in, preceded by the
     * id; else the default text, the wrapped error's text or the id itself.
     */
    static String format(String msgId, String bundleName, Object[] params, String defaultMessage,
                         Throwable wrapped, Locale locale)
    {
        return format(msgId, bundleName, params, defaultMessage, wrapped, locale, null);
    }

    static String format(String msgId, String bundleName, Object[] params, String defaultMessage,
                         Throwable wrapped, Locale locale, ClassLoader loader)
    {
        // Fallback order: bundle text with the id, default text, wrapped error's text, id with
        // parameters, bare id. If all of these are null, the result is null.
        String text = null;
        // MissingResourceException covers both a missing bundle and a missing key; either one
        // falls through to the defaults below.
        if (msgId != null && bundleName != null) {
            try {
                Locale l = locale == null ? Locale.getDefault() : locale;
                java.util.ResourceBundle rb = loader == null ? java.util.ResourceBundle.getBundle(bundleName, l)
                                                             : java.util.ResourceBundle.getBundle(bundleName, l, loader);
                Object o = rb.getObject(msgId);
                if (o != null)
                    text = LocalizedException.fill(o.toString(), params, locale);
            } catch (java.util.MissingResourceException e) {
                text = null;
            }
        }
        if (text != null)
            // a wrapped error the text does not show follows it
            return "[" + msgId + "] " + text + (wrapped != null && !text.contains(wrapped.toString()) ? " " + wrapped : "");
        if (defaultMessage != null)
            return defaultMessage;
        if (wrapped != null)
            return wrapped.toString();
        // Example: id E1 with parameters a and b and no bundle text gives E1: a, b.
        if (msgId != null && params != null && params.length > 0) {
            StringBuilder sb = new StringBuilder(msgId);
            for (int i = 0; i < params.length; i++)
                sb.append(i == 0 ? ": " : ", ").append(params[i]);
            return sb.toString();
        }
        return msgId;
    }

    public String toString()
    {
        String m = getLocalizedMessage();
        // A null message, as from the no-argument constructor, prints the class name alone.
        return m == null ? getClass().getName() : getClass().getName() + ": " + m;
    }
}
