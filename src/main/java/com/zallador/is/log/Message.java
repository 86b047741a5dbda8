package com.zallador.is.log;

/**
 * One message of a message bundle: its id in the form PRODUCT.MAJOR.MINOR (e.g. "ISS.0138.0001")
 * and its text, whose {0}, {1} ... placeholders are filled by position.
 */
public class Message
{
    private final String _id;
    private final String _text;
    private final int _major;
    private final int _minor;

    /**
     * Throws IllegalArgumentException when the id does not have three dot-separated parts with a
     * numeric major and minor.
     */
    public Message(String id, String text)
    {
        // split takes a regex, so the dot is escaped. A null id yields no parts and fails the same
        // check.
        String[] parts = id == null ? new String[0] : id.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("message id must be PRODUCT.MAJOR.MINOR: " + id);
        }
        try {
            // Leading zeros are allowed: "0138" parses as 138. The product part is not checked.
            _major = Integer.parseInt(parts[1]);
            _minor = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("message id must be PRODUCT.MAJOR.MINOR: " + id);
        }
        _id = id;
        _text = text;
    }

    public String getId()
    {
        return _id;
    }

    public String getText()
    {
        return _text;
    }

    /** The facility number, e.g. 138 for "ISS.0138.0001". */
    public int getMajor()
    {
        return _major;
    }

    /** The number within the facility, e.g. 1 for "ISS.0138.0001"; bundles key the text by it. */
    public int getMinor()
    {
        return _minor;
    }

    /** The text with the arguments filled in. */
    public String format(Object... args)
    {
        // Filled through LocalizedException, so log and exception texts are formatted alike.
        return com.wm.util.LocalizedException.fill(_text, args, null);
    }

    public String toString()
    {
        return _id + ": " + _text;
    }
}
