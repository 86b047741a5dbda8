package com.wm.lang.ns;

/**
 * Helpers for fields made from XML schema declarations.
 */
public class NSXmlHelper
{
    /**
     * A field that refers to a global element's declaration, for use while one document is
     * read: a reference to the element's document type when it has one, otherwise a copy of
     * the element's field.
     */
    public static NSField createTempElementRef(NSField element)
    {
        if (element == null)
            return null;
        // Only a named document type that is not itself a reference gets a reference; a reference,
        // or a record without a name, falls through to a copy.
        if (element instanceof NSRecord && !(element instanceof NSRecordRef) && element.getNSName() != null) {
            NSRecordRef ref = new NSRecordRef(element.getNamespace(), element.getName(), (NSRecord) element, 0);
            ref.setGlobal(true);
            return ref;
        }
        NSField copy = NSField.createField(element.getNamespace(), element.getValues());
        // The copy may be null, and then null is returned as it is.
        if (copy != null)
            copy.setGlobal(true);
        return copy;
    }
}
