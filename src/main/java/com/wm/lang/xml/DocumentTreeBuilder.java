package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.Locator2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a document with the JDK's XML parser and hands its tokens, in document order, to a
 * tree builder. External DTDs and entities are only read when asked for, through the host
 * services.
 */
public class DocumentTreeBuilder
{
    private final Document doc;

    public DocumentTreeBuilder(Document doc)
    {
        this.doc = doc;
    }

    public Document getDocument()
    {
        return doc;
    }

    /**
     * Parses the source and feeds each token to the builder.
     */
    public void parse(InputSource source, final XMLTreeBuilder builder, final boolean expandDTD) throws WMDocumentException
    {
        try {
            // Any failure, whether from the parser, the builder or the setup, reaches the caller
            // as a WMDocumentException.
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(false);
            f.setValidating(false);
            // All three features follow expandDTD, so with it false neither external entities nor
            // an external DTD are read.
            trySet(f, "http://xml.org/sax/features/external-general-entities", expandDTD);
            trySet(f, "http://xml.org/sax/features/external-parameter-entities", expandDTD);
            trySet(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", expandDTD);
            SAXParser p = f.newSAXParser();
            Handler h = new Handler(builder, expandDTD);
            // Comments, CDATA sections and the DOCTYPE only reach the handler as a lexical
            // handler. Without this property they never arrive, and CDATA content comes in as
            // plain text.
            p.setProperty("http://xml.org/sax/properties/lexical-handler", h);
            p.parse(source, h);
        } catch (SAXParseException e) {
            // SAXParseException is a SAXException, so this catch must stay ahead of the next one
            // or the line and column would be lost.
            throw new WMDocumentException("XML is not well formed at line " + e.getLineNumber()
                + ", column " + e.getColumnNumber() + ": " + e.getMessage(), e);
        } catch (SAXException e) {
            // The builder's IOException and TokenException come wrapped by send. They are
            // unwrapped here so the caller sees the builder's own message and cause.
            Exception inner = e.getException();
            throw new WMDocumentException(inner != null ? inner.getMessage() : e.getMessage(), inner != null ? inner : e);
        } catch (Exception e) {
            throw new WMDocumentException(e.getMessage(), e);
        }
    }

    /**
     * Reads a document that need not be well formed (HTML) and feeds its tokens to the builder.
     */
    public void parseLenient(java.io.Reader in, XMLTreeBuilder builder) throws WMDocumentException
    {
        try {
            new HTMLTokenizer(in, builder).run();
        } catch (Exception e) {
            throw new WMDocumentException(e.getMessage(), e);
        }
    }

    /**
     * A parser that lacks the feature throws. It then keeps its default for that feature and
     * parsing goes on.
     */
    private static void trySet(SAXParserFactory f, String feature, boolean v)
    {
        try {
            f.setFeature(feature, v);
        } catch (Exception e) {
            // the parser does not know this feature
        }
    }

    private final class Handler extends DefaultHandler2
    {
        private final XMLTreeBuilder builder;
        private final boolean expandDTD;
        /**
         * SAX may split one run of text over several characters calls. The run is gathered here
         * and sent as a single token at the next markup event.
         */
        private final StringBuilder text = new StringBuilder();
        private boolean inCDATA;
        private boolean inDTD;
        private Locator locator;

        Handler(XMLTreeBuilder builder, boolean expandDTD)
        {
            this.builder = builder;
            this.expandDTD = expandDTD;
        }

        private void send(Token t) throws SAXException
        {
            try {
                builder.processNextToken(t);
            } catch (IOException e) {
                throw new SAXException(e);
            } catch (TokenException e) {
                throw new SAXException(e);
            }
        }

        /**
         * Every other token is sent after this call, so pending text always comes out in document
         * order. An empty buffer sends nothing.
         */
        private void flush() throws SAXException
        {
            if (text.length() > 0) {
                Token t = Token.text(Token.TEXT, text.toString());
                text.setLength(0);
                send(t);
            }
        }

        public void setDocumentLocator(Locator l)
        {
            locator = l;
        }

        public void startDocument()
        {
            // Only a SAX2 extension locator reports the version and encoding. With a plain locator
            // the declaration is not recorded.
            if (locator instanceof Locator2) {
                doc.setParsedDeclaration(((Locator2) locator).getXMLVersion(), ((Locator2) locator).getEncoding());
            }
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
        {
            flush();
            Token t = Token.tag(Token.START_TAG, qName);
            for (int i = 0; i < atts.getLength(); i++)
                t.addAttribute(atts.getQName(i), atts.getValue(i));
            send(t);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            flush();
            send(Token.tag(Token.END_TAG, qName));
        }

        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (inCDATA) {
                text.append(ch, start, length);
                return;
            }
            text.append(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
        {
            text.append(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException
        {
            flush();
            Token t = new Token(Token.PI);
            t.localName = com.wm.util.Name.create(target);
            t.setText(data);
            send(t);
        }

        public void startCDATA() throws SAXException
        {
            // Text before the section goes out as its own TEXT token. The buffer then holds only
            // the section's content, which endCDATA sends as CDATA even when it is empty.
            flush();
            inCDATA = true;
        }

        public void endCDATA() throws SAXException
        {
            inCDATA = false;
            Token t = Token.text(Token.CDATA, text.toString());
            text.setLength(0);
            send(t);
        }

        public void comment(char[] ch, int start, int length) throws SAXException
        {
            // Comments inside the DTD are dropped. The DTD itself appears only as the DOCTYPE
            // token.
            if (inDTD)
                return;
            flush();
            send(Token.text(Token.COMMENT, new String(ch, start, length)));
        }

        public void startDTD(String name, String publicId, String systemId) throws SAXException
        {
            inDTD = true;
            // For example, name "a", public id "p" and system id "s" give <!DOCTYPE a PUBLIC "p"
            // "s">. The internal subset is not included.
            StringBuilder sb = new StringBuilder("<!DOCTYPE ").append(name);
            if (publicId != null)
                sb.append(" PUBLIC \"").append(publicId).append("\" \"").append(systemId).append('"');
            else if (systemId != null)
                sb.append(" SYSTEM \"").append(systemId).append('"');
            sb.append('>');
            send(Token.text(Token.DOCTYPE, sb.toString()));
        }

        public void endDTD()
        {
            inDTD = false;
        }

        public void endDocument() throws SAXException
        {
            flush();
        }

        public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException
        {
            // An empty source makes the entity resolve to nothing, whereas returning null would
            // let the parser fetch it itself.
            if (!expandDTD || systemId == null)
                return new InputSource(new StringReader(""));
            XmlHostServices hs = Document.getHostServices();
            // Only http and https ids are fetched, through the host services. Any other scheme, or
            // a null stream, gives empty content.
            if (hs != null && (systemId.startsWith("http:") || systemId.startsWith("https:"))) {
                InputStream in = hs.getInputStream(systemId);
                if (in != null) {
                    InputSource s = new InputSource(in);
                    s.setSystemId(systemId);
                    return s;
                }
            }
            return new InputSource(new StringReader(""));
        }
    }
}
