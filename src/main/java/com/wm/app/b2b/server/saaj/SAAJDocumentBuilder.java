package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.DocumentTreeBuilder;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.XMLTreeBuilder;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Generates the pseudo DOM representation of a SOAP encoded document.
 */
public class SAAJDocumentBuilder extends XMLTreeBuilder {
	/**
	 * Each factory is stateless and shared; each one maps the tokens at one depth of the envelope
	 * to node classes and gives the factory for their children.
	 */
	public static final SubFactory ENVELOPE_FACTORY = new EnvelopeFactory();
	public static final SubFactory SOAP_PART_FACTORY = new SoapPartFactory();
	public static final SubFactory SOAP_HEADER_FACTORY = new SOAPHeaderFactory();
	public static final SubFactory SOAP_BODY_FACTORY = new SOAPBodyFactory();
	public static final SubFactory SOAP_BODY_ELEMENT_FACTORY = new SOAPBodyElementFactory();
	public static final SubFactory SOAP_FAULT_FACTORY = new SOAPFaultFactory();
	public static final SubFactory SOAP_ELEMENT_FACTORY = new SOAPElementFactory();
	public static final SubFactory ELEMENT_FACTORY = new ElementFactory();
	public static final SubFactory SOAP_FAULT_DETAIL_FACTORY = new FaultDetailFactory();

	/**
	 * A non synchronized stack object.
	 * 
	 */
	class NonSynchStack<E> extends ArrayList<E> {
		private static final long serialVersionUID = -1534326342759640074L;
		/**
		 * index always equals size() - 1, so pop removes the last element; popping an empty stack
		 * throws IndexOutOfBoundsException.
		 */
		int index;

		NonSynchStack() {
			index = -1;
		}

		/**
		 * Places an element at the top of the stack.
		 * 
		 * @param e
		 *            the element to place in the stack
		 */
		public void push(E e) {
			add(e);
			index++;
		}

		/**
		 * Removes the top element on the stack
		 * 
		 * @return the element that was on the top of the stack
		 */
		public E pop() {
			E retval = remove(index);
			index--;

			return retval;
		}
	}

	/**
	 * The stack of factories being used to generate the nodes
	 */
	NonSynchStack<SubFactory> factoryStack;
	/**
	 * The current factory being utilized
	 */
	SubFactory theFactory;
	/**
	 * A flag that is true once the first tag is processed
	 */
	boolean started;

	/**
	 * A flag that is true if the message being built is a SOAPMessage
	 */
	boolean isSoapMessage = true;

	/**
	 * A flag that is true if every token must be processed as part of a
	 * SOAPMessage.
	 */
	boolean validateSoapMessage = true;

	public boolean isValidateSoapMessage() {
		return validateSoapMessage;
	}

	public void setValidateSoapMessage(boolean validateSoapMessage) {
		this.validateSoapMessage = validateSoapMessage;
	}

	/**
	 * Constucts an <code>SAAJDocumentBuilder</code> instance that is attached to
	 * the <code>DocumentTreeBuilder</code> instance passed as an argument.
	 * 
	 * @param treeBuilder
	 *            the tree builder that this instance is attached to
	 */
	public SAAJDocumentBuilder(DocumentTreeBuilder treeBuilder) {
		super(treeBuilder);

		soapInit();
	}

	/**
	 * Creates an instance of <code>SAAJDocumentBuilder</code> that is attached to
	 * <code>docnode</code> as it parent document.
	 * 
	 * @param docnode
	 *            the document that is the owner of this builder
	 */
	public SAAJDocumentBuilder(Document docnode) {
		super(docnode);

		soapInit();
	}

	/**
	 * Initializes internal state.
	 */
	protected void soapInit() {
		factoryStack = new NonSynchStack<SubFactory>();
		// Parsing begins at the envelope level; the first start tag must be Envelope or the
		// factory throws TokenException.
		theFactory = ENVELOPE_FACTORY;
	}

	/**
	 * Processes the received token.
	 * 
	 * @param token
	 *            the token to process
	 */
	public void processNextToken(Token token) throws IOException, TokenException {
		// Only without validation is the first start or empty tag probed to decide whether the
		// input is SOAP at all.
		if (!started && !validateSoapMessage) {
			int ttype = token.getType();
			// start tag (0) or empty tag (5)
			if (ttype == 0 || ttype == 5)
				doStartup(token);
		}

		// See if we are a SOAP message
		if (!isSoapMessage && (!validateSoapMessage))
			super.processNextToken(token);
		else
			processSoapToken(token);
	}

	protected void doStartup(Token token) {
		started = true;

		try {
			// The element made here is thrown away; the call only tests whether the root tag is
			// Envelope.
			ENVELOPE_FACTORY.getElementForToken(this.root, token);
			isSoapMessage = true;
		} catch (TokenException te) {
			isSoapMessage = false;
		}
	}

	/**
	 * Process a token by using the appropriate factory to generate a document
	 * token.
	 * 
	 * @throws IOException
	 * @throws TokenException
	 */
	protected void processSoapToken(Token token) throws IOException, TokenException {
		int tokenType = token.getType();
		ElementNode newNode;
		// 0: start tag, 5: empty tag, 4: end tag
		if (tokenType == 0) {
			newNode = this.theFactory.getElementForToken(this.root, token);

			// The parent factory is pushed before switching, so the matching end tag (type 4) can
			// restore it.
			this.factoryStack.push(this.theFactory);
			this.theFactory = this.theFactory.getFactoryForToken(token);

			addNodeToDocument(token, newNode);
		} else if (tokenType == 5) {
			// An empty tag has no children, so no factory is pushed and the stack stays balanced.
			newNode = this.theFactory.getElementForToken(this.root, token);
			addNodeToDocument(token, newNode);
			this.endElement(token);

			ElementNode sub = newNode;
			// The element is marked to be shown as an empty tag once it is in the tree.
			sub.isShownAsEmpty(true);
		} else {
			// Each end tag pops the factory pushed for its start tag; an end tag with no open
			// start tag would pop an empty stack.
			if (tokenType == 4)
				this.theFactory = this.factoryStack.pop();
			super.processNextToken(token);
		}
	}

	/**
	 * Both SOAP envelope namespaces are compared, but no namespace is ever rejected, so this never
	 * throws.
	 */
	private static void validateNamespace(ElementNode sub) throws TokenException {
		String namespace = sub.getNamespaceURI();
		if ((!"http://www.w3.org/2003/05/soap-envelope".equals(namespace))
				&& (!"http://schemas.xmlsoap.org/soap/envelope/".equals(namespace))) {
			// Unrecognized namespaces are accepted
		}
	}

	/**
	 * This interface describes the required methods for generating DOM <code>Node
	 * </code>s from <code>Token</code>s.
	 * 
	 */
	interface SubFactory {

		/**
		 * Return the appropriate SOAPElement factory for a given token.
		 * 
		 * @param token
		 *            The current SOAP element token then being processed by the
		 *            factory.
		 */
		public SubFactory getFactoryForToken(Token token) throws TokenException;

		/**
		 * Return an SOAPElement representation the given token.
		 * 
		 * @param root
		 *            The document, which owns the node.
		 * @param token
		 *            The current SOAP element token then being processed by the
		 *            factory.
		 */
		public ElementNode getElementForToken(Document root, Token token) throws TokenException;
	}

	/**
	 * This mechanism generates an appropriate <code>Envelope</code> object
	 */
	protected static class EnvelopeFactory implements SubFactory {

		public SOAPElement getElementForToken(Document root, Token t) throws TokenException {
			SOAPElement retval = null;
			String tagName = t.localName.toString();
			if ("Envelope".equals(tagName)) {
				retval = new SOAPEnvelope(root, t);
			} else {
				TokenException e = new TokenException("Invalid Value: " + t.localName + " expected, 'Envelope'");
				throw e;
			}

			return retval;
		}

		public SubFactory getFactoryForToken(Token t) {
			return SAAJDocumentBuilder.SOAP_PART_FACTORY;
		}
	}

	/**
	 * This mechanism generates SOAP <code>Header</code> or
	 * <code>Body</code> elements
	 *
	 */
	protected static class SoapPartFactory implements SubFactory {
		public ElementNode getElementForToken(Document root, Token token) throws TokenException {
			ElementNode retval = null;
			if ("Header".equals(token.localName.toString())) {
				retval = new SOAPHeader(root, token, null);
			} else if ("Body".equals(token.localName.toString())) {
				retval = new SOAPBody(root, token, null);
			} else {
				// An element other than Header or Body under the Envelope becomes a plain
				// ElementNode.
				retval = new ElementNode(root, token);
			}
			return retval;
		}

		public SubFactory getFactoryForToken(Token token) throws TokenException {
			SubFactory retval = null;
			if ("Header".equals(token.localName.toString())) {
				retval = SAAJDocumentBuilder.SOAP_HEADER_FACTORY;
			} else if ("Body".equals(token.localName.toString())) {
				retval = SAAJDocumentBuilder.SOAP_BODY_FACTORY;
			} else {
				retval = SAAJDocumentBuilder.ELEMENT_FACTORY;
			}
			return retval;
		}
	}

	/**
	 * This mechanism generates <code>SOAPHeaderElement</code> objects
	 */
	protected static class SOAPHeaderFactory implements SubFactory {
		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {

			return new SOAPHeaderElement(root, token);
		}

		public SubFactory getFactoryForToken(Token token) throws TokenException {
			return this;
		}
	}

	/**
	 * This mechanism generates <code>SOAPFault</code> or
	 * <code>SOAPBodyElement</code> objects
	 */
	protected static class SOAPBodyFactory implements SubFactory {

		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			SOAPElement retval = null;
			if ("Fault".equals(token.localName.toString())) {
				retval = new SOAPFault(root, token);
			} else {
				retval = new SOAPBodyElement(root, token);
			}
			return retval;
		}

		public SubFactory getFactoryForToken(Token token) throws TokenException {
			SubFactory retval = null;
			if ("Fault".equals(token.localName.toString())) {
				retval = SAAJDocumentBuilder.SOAP_FAULT_FACTORY;
			} else {
				retval = SAAJDocumentBuilder.SOAP_BODY_ELEMENT_FACTORY;
			}
			return retval;
		}
	}

	/**
	 * This mechanism generates Body elements
	 */
	protected static class SOAPBodyElementFactory implements SubFactory {

		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			return new SOAPBodyElement(root, token);
		}

		public SubFactory getFactoryForToken(Token token) throws TokenException {
			return this;
		}
	}

	/**
	 * This mechanism generates <code>Detail</code> or
	 * <code>SOAPFaultElement</code> objects within a SOAP <code>Fault</code>
	 */
	protected static class SOAPFaultFactory implements SubFactory {
		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			SOAPElement retval = null;
			// The match ignores case, so both the SOAP 1.1 "detail" and the SOAP 1.2 "Detail" give
			// a Detail.
			if ("Detail".equalsIgnoreCase(token.localName.toString())) {
				retval = new Detail(root, token);
			} else {
				retval = new SOAPFaultElement(root, token);
			}
			return retval;
		}

		public SubFactory getFactoryForToken(Token token) throws TokenException {
			SubFactory retval = null;
			if ("Detail".equalsIgnoreCase(token.localName.toString())) {
				retval = SAAJDocumentBuilder.SOAP_FAULT_DETAIL_FACTORY;
			} else {
				retval = SAAJDocumentBuilder.ELEMENT_FACTORY;
			}
			return retval;
		}
	}

	/**
	 * This mechanism generates the entries of the Detail element of a SOAPFault
	 */
	protected static class FaultDetailFactory implements SubFactory {

		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			return new DetailEntry(root, token);
		}

		public SubFactory getFactoryForToken(Token token) throws TokenException {
			// Elements below a detail entry are plain ElementNodes, not SOAP elements.
			return SAAJDocumentBuilder.ELEMENT_FACTORY;
		}
	}

	/**
	 * This mechanism generates <code>SOAPElement</code> objects
	 */
	protected static class SOAPElementFactory implements SubFactory {

		public SOAPElement getElementForToken(Document root, Token token) throws TokenException {
			return new SOAPElement(root, token);
		}

		public SubFactory getFactoryForToken(Token token) throws TokenException {
			return this;
		}
	}

	/**
	 * This mechanism generates plain <code>ElementNode</code> objects
	 */
	protected static class ElementFactory implements SubFactory {

		public ElementNode getElementForToken(Document root, Token token) throws TokenException {
			return new ElementNode(root, token);
		}

		public SubFactory getFactoryForToken(Token token) throws TokenException {
			return this;
		}

	}
}
