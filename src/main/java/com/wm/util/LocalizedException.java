package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An exception whose text is a message of a resource bundle, looked up by key when the text is
 * asked for, with arguments filled into its {n} placeholders. It may also carry a plain text or
 * just wrap another Throwable. The source id names where the error arose (a URL, registry key or
 * similar) and is shown after the text when given.
 */
public class LocalizedException extends Exception implements SpecifiedLocale
{
    private static final long serialVersionUID = 1L;

    protected String bundleName;
    /**
     * A class loader cannot be serialized, so after deserialization this is null and bundles are
     * looked up without it.
     */
    protected transient ClassLoader bundleLoader;
    protected String bundleKey;
    protected String sourceId;
    protected Object[] args;
    protected String plainMessage;
    protected Throwable wrapped;

    public LocalizedException()
    {
        super();
    }

    public LocalizedException(String msg)
    {
        super(msg);
        plainMessage = msg;
    }

    public LocalizedException(Throwable t)
    {
        // With no text of its own, the message is the wrapped throwable's toString, or null when t
        // is null.
        super(t == null ? null : t.toString(), t);
        wrapped = t;
    }

    public LocalizedException(String msg, Throwable t)
    {
        super(msg, t);
        plainMessage = msg;
        wrapped = t;
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId)
    {
        this(bundleClass, bundleKey, sourceId, (Throwable) null, (Object[]) null);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, String arg)
    {
        this(bundleClass, bundleKey, sourceId, (Throwable) null, new Object[] { arg });
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, Object[] args)
    {
        this(bundleClass, bundleKey, sourceId, (Throwable) null, args);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, Throwable t)
    {
        this(bundleClass, bundleKey, sourceId, t, (Object[]) null);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] args)
    {
        // No text is stored here; every getMessage call builds it from the bundle.
        super(null, t);
        // The bundle's base name is the class's fully qualified name, loaded through that class's
        // loader.
        this.bundleName = bundleClass == null ? null : bundleClass.getName();
        this.bundleLoader = bundleClass == null ? null : bundleClass.getClassLoader();
        this.bundleKey = bundleKey;
        this.sourceId = sourceId;
        this.args = args;
        this.wrapped = t;
    }

    public LocalizedException(String bundleName, String bundleKey, ClassLoader loader)
    {
        this(bundleName, bundleKey, (Object[]) null, loader);
    }

    public LocalizedException(String bundleName, String bundleKey, Object[] args, ClassLoader loader)
    {
        super();
        this.bundleName = bundleName;
        this.bundleKey = bundleKey;
        this.args = args;
        this.bundleLoader = loader;
    }

    /** A message of the named bundle, found with the loader (this class's loader for null), caused by t. */
    public LocalizedException(String bundleName, String bundleKey, Throwable t, Object[] args, ClassLoader loader)
    {
        super(null, t);
        this.bundleName = bundleName;
        this.bundleKey = bundleKey;
        this.args = args;
        this.bundleLoader = loader;
        this.wrapped = t;
    }

    /** The bundle key of the message, or null for a plain text. */
    public String getBundleKey()
    {
        return bundleKey;
    }

    public String getBundleName()
    {
        return bundleName;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    public Object[] getArgs()
    {
        return args;
    }

    /** The bundle, key and arguments of the message; null for a plain text or wrapped error. */
    public LocalizedExceptionInfo getInfo()
    {
        if (bundleKey == null)
            return null;
        return new LocalizedExceptionInfo(bundleName, bundleKey, args, bundleLoader);
    }

    /** The Throwable this one wraps, if any. */
    public Throwable getWrappedException()
    {
        return wrapped;
    }

    /** The id of the message, e.g. ISS.0084.9001; null for a plain text or wrapped error. */
    public String getMsgId()
    {
        // Looked up in the default locale whatever locale the text is shown in.
        if (bundleKey == null || bundleName == null)
            return null;
        try {
            ResourceBundle rb = bundleLoader == null ? ResourceBundle.getBundle(bundleName)
                                                     : ResourceBundle.getBundle(bundleName, Locale.getDefault(), bundleLoader);
            if (rb instanceof B2BListResourceBundle)
                return ((B2BListResourceBundle) rb).getMessageId(bundleKey);
        } catch (MissingResourceException e) {
            // no bundle: the key is the id
        }
        // When the bundle is missing or not a B2BListResourceBundle, the key itself is the id.
        return bundleKey;
    }

    /**
     * Details of the error beyond its message, as the error records keep them ($details): the
     * message's key and bundle, the source id, the arguments and the message.
     */
    public IData getErrorDetails()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("id", bundleKey);
        c.insertAfter("bundle", bundleName);
        c.insertAfter("sourceId", sourceId);
        c.insertAfter("parameters", args);
        // The message here is always in the default locale.
        c.insertAfter("message", getLocalizedMessage());
        c.destroy();
        return d;
    }

    public String getMessage()
    {
        // Same as getLocalizedMessage(), so both give the formatted bundle text.
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        // Texts not from a bundle are shown as given, not localized. The order is the plain text,
        // then the wrapped message, then the wrapped toString.
        if (bundleKey == null) {
            if (plainMessage != null)
                return plainMessage;
            if (wrapped != null) {
                String m = wrapped.getLocalizedMessage();
                return m == null ? wrapped.toString() : m;
            }
            // Null when no text or cause was given at all.
            return super.getMessage();
        }
        String text = format(bundleName, bundleLoader, bundleKey, args, locale);
        if (sourceId != null && sourceId.length() > 0)
            text = text + " (" + sourceId + ")";
        // The cause's text is appended unless the cause is already one of the arguments, so it
        // isn't shown twice. For example "Cannot read (file.xml): Connection reset".
        if (wrapped != null && (args == null || !contains(args, wrapped))) {
            String m = wrapped.getLocalizedMessage();
            text = text + ": " + (m == null ? wrapped.toString() : m);
        }
        return text;
    }

    /**
     * Compares by identity, not equals.
     */
    private static boolean contains(Object[] a, Object o)
    {
        for (int i = 0; i < a.length; i++)
            if (a[i] == o)
                return true;
        return false;
    }

    /**
     * The message of key in the named bundle with args filled in, preceded by its message id
     * when the bundle is a B2BListResourceBundle. A missing bundle or key gives the key and args.
     */
    public static String format(String bundleName, ClassLoader loader, String key, Object[] args, Locale locale)
    {
        if (locale == null)
            locale = Locale.getDefault();
        ResourceBundle rb = null;
        try {
            // With no bundle name there is no lookup, and the text is the key and its arguments.
            if (bundleName != null)
                rb = loader == null ? ResourceBundle.getBundle(bundleName, locale)
                                    : ResourceBundle.getBundle(bundleName, locale, loader);
        } catch (MissingResourceException e) {
            rb = null;
        }
        String pattern = null;
        if (rb != null) {
            try {
                Object o = rb.getObject(key);
                // A resource that is not a string is shown through its toString.
                pattern = o == null ? null : o.toString();
            } catch (MissingResourceException e) {
                pattern = null;
            }
        }
        StringBuilder sb = new StringBuilder();
        // The id prefix is added even when the key is missing, e.g. "[ISS.0084.9001] text".
        if (rb instanceof B2BListResourceBundle)
            sb.append('[').append(((B2BListResourceBundle) rb).getMessageId(key)).append("] ");
        if (pattern == null) {
            sb.append(key);
            if (args != null)
                for (int i = 0; i < args.length; i++)
                    sb.append(i == 0 ? ": " : ", ").append(args[i]);
            return sb.toString();
        }
        sb.append(fill(pattern, args, locale));
        return sb.toString();
    }

    /** Fills {n} placeholders with args; a pattern that MessageFormat cannot read is returned as is. */
    public static String fill(String pattern, Object[] args, Locale locale)
    {
        // With no arguments the pattern is not parsed, so quotes and braces stay exactly as
        // written.
        if (args == null || args.length == 0)
            return pattern;
        try {
            MessageFormat mf = new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale);
            Object[] a = new Object[args.length];
            java.text.Format[] f = mf.getFormatsByArgumentIndex();
            for (int i = 0; i < args.length; i++) {
                Object v = args[i];
                // numbers are shown as given, without grouping, unless the placeholder has its own format
                a[i] = (v instanceof Number || v instanceof java.util.Date) && (i >= f.length || f[i] == null) ? v.toString() : v;
                // A Throwable argument shows its message, or its toString when it has none.
                if (v instanceof Throwable) {
                    String m = ((Throwable) v).getLocalizedMessage();
                    a[i] = m == null ? v.toString() : m;
                }
            }
            return mf.format(a);
        } catch (IllegalArgumentException e) {
            // A pattern MessageFormat rejects, such as one with an unbalanced brace, comes back
            // with no arguments filled in.
            return pattern;
        }
    }

    public String toString()
    {
        String m = getLocalizedMessage();
        // Never null: with no text the class name stands in.
        return m == null ? getClass().getName() : m;
    }
}
