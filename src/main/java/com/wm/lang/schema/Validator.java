package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;

import java.util.Locale;

/**
 * Checks an object against a namespace node (a document type or signature record) and
 * returns the result as IData: <code>isValid</code> and the <code>errors</code> found
 * (pathName, errorCode, errorMessage). create gives the validator for the kind of object, or
 * null when there is none for it.
 */
public abstract class Validator
{
    protected ValidatorOptions options;
    protected Namespace namespace;
    protected Locale locale = Locale.getDefault();

    protected Validator(ValidatorOptions options)
    {
        // The options are copied, so this validator's setters never change the caller's object.
        // Null means defaults.
        this.options = options == null ? getDefaultOptions() : options.copy();
    }

    public static ValidatorOptions getDefaultOptions()
    {
        return new ValidatorOptions();
    }

    public static Validator create(IData data, NSRecord record)
    {
        return create(data, record, (ValidatorOptions) null);
    }

    public static Validator create(IData data, NSRecord record, ValidatorOptions options)
    {
        // Always a ValuesValidator, whatever the options.
        return new ValuesValidator(data, record, options);
    }

    public static Validator create(IData data, NSNode node)
    {
        // Checks without a schema domain.
        return create((Object) data, node, null);
    }

    /**
     * The validator for this object and node: IData, an XML document or element, or XML text,
     * against a record; null for any other pair.
     */
    public static Validator create(Object object, NSNode node, String schemaDomain)
    {
        // Only records can be checked; any other node gives null.
        if (!(node instanceof NSRecord))
            return null;
        if (object instanceof IData)
            return new ValuesValidator((IData) object, (NSRecord) node, null);
        if (object instanceof com.wm.lang.xml.Node)
            return new XmlNodeValidator((com.wm.lang.xml.Node) object, (NSRecord) node, null);
        // Text is parsed as an XML document. Text that fails to parse gives null instead of an
        // exception.
        if (object instanceof String) {
            try {
                return new XmlNodeValidator(new com.wm.lang.xml.Document((String) object), (NSRecord) node, null);
            } catch (com.wm.lang.xml.WMDocumentException e) {
                return null;
            }
        }
        return null;
    }

    public void setMaximumErrors(int max)
    {
        // Changes only this validator's copy of the options.
        options.setMaximumErrors(max);
    }

    public void setIgnoreContent(boolean b)
    {
        options.setIgnoreContent(b);
    }

    public void setVerbose(boolean b)
    {
        options.setVerbose(b);
    }

    public void setNamespace(Namespace ns)
    {
        namespace = ns;
    }

    public void setLocale(Locale locale)
    {
        // Null keeps the current locale, which starts as the JVM default.
        if (locale != null)
            this.locale = locale;
    }

    /** Runs the check and returns <code>isValid</code> and <code>errors</code>. */
    public IData validate() throws com.wm.lang.xml.WMDocumentException
    {
        // A new workspace for each call, so errors are never carried from one call to the next.
        XmlDataWorkspace ws = new XmlDataWorkspace();
        ws.setMaximumErrors(options.getMaximumErrors());
        check(ws);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        // Stored as the string "true" or "false".
        c.insertAfter("isValid", String.valueOf(ws.isValid()));
        IData[] errs = ws.getErrors();
        // When there are no errors, the key is left out rather than set to an empty list.
        if (errs.length > 0) {
            com.wm.util.Values[] errors = new com.wm.util.Values[errs.length];
            for (int i = 0; i < errs.length; i++)
                errors[i] = com.wm.util.Values.use(errs[i]);
            c.insertAfter("errors", errors);
        }
        c.destroy();
        return out;
    }

    protected abstract void check(XmlDataWorkspace ws);
}
