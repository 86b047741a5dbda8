package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;
import com.wm.util.Name;

import java.io.IOException;

/**
 * Builds a document's tree from its tokens: a start tag adds an element and descends into it,
 * an end tag climbs back out, text, CDATA, comments and processing instructions become leaf
 * nodes. Subclasses choose the element classes by overriding how tokens are processed.
 */
public class XMLTreeBuilder
{
    /** The <code>xml</code> prefix, declared in every document. */
    public static final NamespaceDecl xmlNamespaceDecl =
        new NamespaceDecl(Name.create("xml"), Name.create("http://www.w3.org/XML/1998/namespace"));

    /** The default namespace when none is declared: no namespace. */
    public static final NamespaceDecl defaultNamespaceDecl = new NamespaceDecl(null, Name.create(""));

    static {
        // Runs once when the class loads and attaches the xml declaration to the shared default
        // declaration.
        defaultNamespaceDecl.attachNamespaceDecl(xmlNamespaceDecl);
    }

    protected Document root;
    /**
     * The node that receives the next children. It starts at the document and moves down on start
     * tags and up on end tags.
     */
    protected Node current;

    public XMLTreeBuilder(Document doc)
    {
        root = doc;
        current = doc;
    }

    public XMLTreeBuilder(DocumentTreeBuilder treeBuilder)
    {
        this(treeBuilder.getDocument());
    }

    public Document getDocument()
    {
        return root;
    }

    public void processNextToken(Token token) throws IOException, TokenException
    {
        switch (token.getType()) {
        case Token.START_TAG:
            addNodeToDocument(token, new ElementNode(root, token));
            break;
        // An empty tag is added and then closed at once, so the current node returns to its
        // parent.
        case Token.EMPTY_TAG: {
            ElementNode e = new ElementNode(root, token);
            addNodeToDocument(token, e);
            endElement(token);
            e.isShownAsEmpty(true);
            break;
        }
        case Token.END_TAG:
            endElement(token);
            break;
        case Token.TEXT:
            current.addChild(new TextNode(root, token.getText()));
            break;
        case Token.CDATA:
            current.addChild(new CDATANode(root, token.getText()));
            break;
        case Token.COMMENT:
            current.addChild(new CommentNode(root, token.getText()));
            break;
        case Token.PI:
            current.addChild(new PINode(root, String.valueOf(token.localName), token.getText()));
            break;
        case Token.DOCTYPE:
            root.setDocumentTypeString(token.getText());
            break;
        // Other token types add nothing to the tree.
        default:
            break;
        }
    }

    /** Adds an element under the current node and makes it the current node. */
    protected void addNodeToDocument(Token token, ElementNode node)
    {
        // An element not yet owned by a document is given the builder's document.
        if (node.getDocument() == null)
            node.setOwnerDocument(root);
        current.addChild(node);
        current = node;
    }

    /** Closes the current element. */
    protected void endElement(Token token) throws TokenException
    {
        // At document level there is no open element for the end tag to close.
        if (current == root || current == null)
            throw new TokenException("End tag " + token.getQName() + " without a start tag");
        // Only local names are compared, not prefixes. An end tag without a name is not checked.
        if (current instanceof ElementNode && token.localName != null) {
            ElementNode e = (ElementNode) current;
            if (!token.localName.equals(e.getLocalNameWm()))
                throw new TokenException("End tag " + token.getQName() + " does not match start tag " + e.getTagName());
        }
        current = current.getParent();
    }
}
