package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads HTML (or XML that is not well formed) into tokens for a tree builder, forgivingly:
 * elements HTML leaves empty (br, img...) are empty tags, end tags close any elements left open
 * inside them, stray end tags are dropped, and open elements are closed at the end. Entity
 * references for the XML entities and numeric characters are resolved; other ones are kept as
 * written.
 */
class HTMLTokenizer
{
    /**
     * Names are matched after lowercasing, so BR and br are both void. A void element becomes an
     * EMPTY_TAG token and is never pushed on the open stack.
     */
    private static final Set<String> VOID = new HashSet<String>();
    static {
        String[] v = { "area", "base", "br", "col", "embed", "hr", "img", "input", "keygen", "link", "meta",
            "param", "source", "track", "wbr", "basefont", "frame", "isindex" };
        for (String s : v)
            VOID.add(s);
    }

    private final String text;
    private int pos;
    private final List<String> open = new ArrayList<String>();
    private final XMLTreeBuilder builder;

    /**
     * The whole input is read into one string first, so the scan can look ahead with indexOf.
     */
    HTMLTokenizer(Reader in, XMLTreeBuilder builder) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            sb.append(buf, 0, n);
        this.text = sb.toString();
        this.builder = builder;
    }

    /**
     * Tokens go to the builder in document order. Any element still open at the end of input is
     * closed before returning.
     */
    void run() throws IOException, TokenException
    {
        while (pos < text.length()) {
            int lt = text.indexOf('<', pos);
            if (lt < 0) {
                text(text.substring(pos));
                break;
            }
            if (lt > pos)
                text(text.substring(pos, lt));
            pos = lt;
            // The "<!--" and "<![CDATA[" tests must come before the plain "<!" test. Otherwise
            // comments and CDATA sections would be taken as DOCTYPE tokens.
            if (text.startsWith("<!--", pos)) {
                int end = text.indexOf("-->", pos + 4);
                String c = end < 0 ? text.substring(pos + 4) : text.substring(pos + 4, end);
                builder.processNextToken(Token.text(Token.COMMENT, c));
                // An unterminated comment runs to the end of input. The same holds for CDATA,
                // DOCTYPE, PI and end tags below.
                pos = end < 0 ? text.length() : end + 3;
            } else if (text.startsWith("<![CDATA[", pos)) {
                int end = text.indexOf("]]>", pos + 9);
                String c = end < 0 ? text.substring(pos + 9) : text.substring(pos + 9, end);
                builder.processNextToken(Token.text(Token.CDATA, c));
                pos = end < 0 ? text.length() : end + 3;
            } else if (text.startsWith("<!", pos)) {
                int end = text.indexOf('>', pos);
                // Unlike comments and CDATA, the DOCTYPE text keeps its "<!" and ">" delimiters.
                builder.processNextToken(Token.text(Token.DOCTYPE, end < 0 ? text.substring(pos) : text.substring(pos, end + 1)));
                pos = end < 0 ? text.length() : end + 1;
            } else if (text.startsWith("<?", pos)) {
                int end = text.indexOf("?>", pos);
                String body = end < 0 ? text.substring(pos + 2) : text.substring(pos + 2, end);
                pos = end < 0 ? text.length() : end + 2;
                // The target is the text up to the first whitespace. For example, "<?php echo 1?>"
                // gives target "php" and text "echo 1".
                int sp = 0;
                while (sp < body.length() && !Character.isWhitespace(body.charAt(sp)))
                    sp++;
                String target = body.substring(0, sp);
                // The XML declaration, in any letter case, produces no token.
                if (!target.equalsIgnoreCase("xml")) {
                    Token t = new Token(Token.PI);
                    t.localName = com.wm.util.Name.create(target);
                    t.setText(body.substring(sp).trim());
                    builder.processNextToken(t);
                }
            } else if (text.startsWith("</", pos)) {
                int end = text.indexOf('>', pos);
                String name = (end < 0 ? text.substring(pos + 2) : text.substring(pos + 2, end)).trim();
                pos = end < 0 ? text.length() : end + 1;
                close(name);
            } else if (pos + 1 < text.length() && (Character.isLetter(text.charAt(pos + 1)) || text.charAt(pos + 1) == '_')) {
                tag();
            } else {
                text("<");
                pos++;
            }
        }
        // Elements are closed innermost first, so the builder always sees balanced tags.
        for (int i = open.size() - 1; i >= 0; i--)
            builder.processNextToken(Token.tag(Token.END_TAG, open.remove(i)));
    }

    /**
     * Precondition: pos is at a '<' that is followed by a name start character. On return, pos is
     * just past the tag (or, for script and style, past their body).
     */
    private void tag() throws IOException, TokenException
    {
        int i = pos + 1;
        // The name ends at whitespace, '>' or '/', so "<br/>" gives "br".
        while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '>' && text.charAt(i) != '/')
            i++;
        String name = text.substring(pos + 1, i);
        List<String[]> attrs = new ArrayList<String[]>();
        boolean empty = false;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '>') {
                i++;
                break;
            }
            if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '>') {
                empty = true;
                i += 2;
                break;
            }
            // A '/' not followed by '>' is skipped, as in "<a / href=x>".
            if (Character.isWhitespace(c) || c == '/') {
                i++;
                continue;
            }
            int s = i;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "=>/".indexOf(text.charAt(i)) < 0)
                i++;
            String an = text.substring(s, i);
            // An attribute without a value takes its own name as value: "<input checked>" gives
            // checked="checked".
            String av = an;
            while (i < text.length() && Character.isWhitespace(text.charAt(i)))
                i++;
            if (i < text.length() && text.charAt(i) == '=') {
                i++;
                while (i < text.length() && Character.isWhitespace(text.charAt(i)))
                    i++;
                if (i < text.length() && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
                    char q = text.charAt(i);
                    int e = text.indexOf(q, i + 1);
                    av = e < 0 ? text.substring(i + 1) : text.substring(i + 1, e);
                    i = e < 0 ? text.length() : e + 1;
                } else {
                    int vs = i;
                    // An unquoted value ends only at whitespace or '>'. For example, "<a href=x/>"
                    // gives href "x/" and a start tag, not an empty one.
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '>')
                        i++;
                    av = text.substring(vs, i);
                }
            }
            // A value without a name, as in "<a =x>", is scanned past and dropped.
            if (an.length() > 0)
                attrs.add(new String[] { an, decode(av) });
        }
        pos = i;
        // A void element is empty even without "/>".
        if (VOID.contains(name.toLowerCase()))
            empty = true;
        Token t = Token.tag(empty ? Token.EMPTY_TAG : Token.START_TAG, name);
        for (String[] a : attrs)
            t.addAttribute(a[0], a[1]);
        builder.processNextToken(t);
        if (!empty)
            open.add(name);
        String lower = name.toLowerCase();
        // The body of script and style is raw text. No tags are parsed and no entities are decoded
        // up to the matching end tag, which is found ignoring case. pos is left at that "</", so
        // the main loop closes the element.
        if (!empty && (lower.equals("script") || lower.equals("style"))) {
            int end = indexOfIgnoreCase("</" + name, pos);
            String body = end < 0 ? text.substring(pos) : text.substring(pos, end);
            if (body.length() > 0)
                builder.processNextToken(Token.text(Token.TEXT, body));
            pos = end < 0 ? text.length() : end;
        }
    }

    private int indexOfIgnoreCase(String s, int from)
    {
        return text.toLowerCase().indexOf(s.toLowerCase(), from);
    }

    /**
     * Closes the innermost open element with this name (ignoring case) and every element opened
     * after it. For example, with html, body, p, b open, "</p>" emits end tags for b and then p.
     * An end tag matching nothing open is dropped.
     */
    private void close(String name) throws IOException, TokenException
    {
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).equalsIgnoreCase(name)) {
                while (open.size() > i)
                    builder.processNextToken(Token.tag(Token.END_TAG, open.remove(open.size() - 1)));
                return;
            }
        }
    }

    private void text(String s) throws IOException, TokenException
    {
        if (s.length() > 0)
            builder.processNextToken(Token.text(Token.TEXT, decode(s)));
    }

    /**
     * Input without '&' is returned as is. A reference is only recognized when its ';' is at most
     * 10 characters after the '&', so the name is at most 9 characters. An unknown or invalid
     * reference, or an '&' with no ';', is copied one character at a time and so stays as written.
     */
    static String decode(String s)
    {
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String ent = s.substring(i + 1, semi);
                String r = null;
                if (ent.equals("amp")) r = "&";
                else if (ent.equals("lt")) r = "<";
                else if (ent.equals("gt")) r = ">";
                else if (ent.equals("quot")) r = "\"";
                else if (ent.equals("apos")) r = "'";
                else if (ent.equals("nbsp")) r = "\u00a0";
                else if (ent.startsWith("#x") || ent.startsWith("#X")) {
                    // A bad number or an out-of-range code point makes parseInt or toChars throw,
                    // and the reference is then kept as written. A code point above U+FFFF, such
                    // as "&#x1F600;", becomes a surrogate pair.
                    try { r = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16))); } catch (RuntimeException e) { r = null; }
                } else if (ent.startsWith("#")) {
                    try { r = new String(Character.toChars(Integer.parseInt(ent.substring(1)))); } catch (RuntimeException e) { r = null; }
                }
                if (r != null) {
                    sb.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
