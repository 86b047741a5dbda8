/*
 * Converts a DOM or Axiom XML tree into nested IData. When built from an NSField, it also checks
 * elements and attributes against their NSRecord/NSField definitions and records XV-coded errors
 * in an XmlDataWorkspace. convertXmlDocument picks the root definition and hands the children to
 * convertChildren. That method returns text, walks a record's content model through convertGroup,
 * convertSingleGroup, consumeParticle and consumeSingleParticle, or falls back to an untyped
 * structure built by reformatData. The inner ElementCursor steps through sibling elements,
 * converts each through getNodeValue and convertXmlElement, and keeps every converted value in its
 * fallback IData with per-element xsi and namespace metadata. State shared across the recursive
 * walk includes curDepth, the per-depth hasError flags, the element id counter and the namespace
 * context stack; emptyMarker signals "optional part absent", while null signals a mismatch that
 * sends remaining elements to the fallback.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.XmlData;
import com.wm.data.XmlDataElementTag;
import com.wm.data.XmlDataHelper;
import com.wm.data.XmlDataSubstitutionTag;
import com.wm.data.util.NamespaceContext;
import com.wm.data.util.SchemaResolver;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSFieldRef;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSXmlHelper;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.XmlDataWorkspace;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlInfoSetToXmlData4 {
	/**
	 * Namespace URI that namespace-aware DOM parsers give to xmlns declaration attributes; such
	 * attributes become namespace metadata and are left out of the attribute data.
	 */
	static String XMLNS_2000 = "http://www.w3.org/2000/xmlns/";
	/**
	 * Error codes passed to processError together with the matching ValidationMessageBundle
	 * message; they are recorded only in PC_STRICT mode.
	 */
	private static final String CODE_INCORRECT_ELEMENT = "XV-20";
	private static final String CODE_MISSING_ELEMENT = "XV-21";
	private static final String CODE_EXTRANEOUS_ELEMENT = "XV-22";
	private static final String CODE_EXTRANEOUS_ATTRIBUTE = "XV-23";
	private static final String CODE_MISSING_ATTRIBUTE = "XV-24";
	private static final String CODE_FIXEDVALUEERROR = "XV-25"; 
	private static final String CODE_COMPLEXCONTENT_EXPECTED = "XV-26";
	private static final String CODE_EMPTYCONTENT_EXPECTED = "XV-27";
	private static final String CODE_DOCUMENTELEMENT_NOTFOUND = "XV-28";
	private static final String CODE_ELEMENTDEFINITION_NOTFOUND = "XV-28";
	private static final String CODE_INCOMPATIBLE_TYPE = "XV-30";
	private static final String CODE_EXPECTED_SIMPLE = "XV-31";
	private static final String CODE_TYPE_REQUIRED_FOR_ABSTRACT = "XV-32"; 

	/**
	 * Key under which a record's collected xsi attribute metadata is put at the front of its
	 * IData.
	 */
	public static String INSTANCE = "*instance"; 
	/**
	 * Key for collected namespace declarations; makeAnyResult writes the same literal for an
	 * any-element's namespace.
	 */
	public static String NAMESPACE = "*namespace";
	final static boolean trace = false;
	static String pad = "                                              ";
	/**
	 * Doctype domain for registry lookups; while null, getField finds no definitions at all.
	 */
	String _doctypeDomain;
	Namespace _ns;
	/**
	 * True only when built from an NSField; selects PC_STRICT mode and the root-definition checks
	 * in convertXmlDocument.
	 */
	boolean directed;
	/**
	 * Incremented by processError and again for each missing required attribute.
	 */
	int errorCount = 0;
	int maxErrors = -1;
	boolean ignoreContent;
	XmlDataWorkspace _context;
	IData xmlData;
	/**
	 * One flag per nesting depth, set when an error is recorded at that depth and checked so
	 * several error kinds are reported only once per depth; depths must stay below 1000.
	 */
	boolean[] hasError = new boolean[1000];
	/**
	 * Depth of the element most recently entered by convertXmlElement; processError marks hasError
	 * at this index.
	 */
	int curDepth = 0;
	/**
	 * Running count of elements reached by any ElementCursor; each element's number keys the push
	 * and pop of its namespace declarations in nscxt.
	 */
	int id = 0;
	/**
	 * Stack of in-scope prefix declarations, used to resolve prefixed xsi:type values.
	 */
	NamespaceContext nscxt = new NamespaceContext();
	/**
	 * Sentinel compared by identity: returned when an optional particle or group finds nothing,
	 * and never allowed out of convertXmlElement.
	 */
	EmptyMarker emptyMarker = new EmptyMarker();
	boolean useSubsHeadForDoc;

	/**
	 * No namespace or doctype domain is set, so getField returns null, directed stays false and
	 * conversion runs untyped in PC_SKIP mode.
	 */
	public XmlInfoSetToXmlData4() {
		_context = new XmlDataWorkspace();
	}
	
	/**
	 * Schema-directed conversion: the field's namespace and doctype domain drive the lookups, and
	 * convertXmlDocument runs in PC_STRICT so errors are recorded.
	 */
	public XmlInfoSetToXmlData4(NSField field) {
		this(field.getNamespace(), field.getDocTypeDomain());
		_context = new XmlDataWorkspace();
		directed = true;
	}
	
	/**
	 * Sets the lookup context and _schRes; the public NSField constructor adds the workspace on
	 * top of this.
	 */
	XmlInfoSetToXmlData4(Namespace ns, String domain) {
		_doctypeDomain = domain;
		_ns = ns;
		_schRes = new SchemaResolver(ns, domain);
	}

	public void setIgnoreContent(boolean ignore) {
		ignoreContent = ignore;
	}

	public void setMaximumErrors(int count) {
		maxErrors = count;
	}

	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * Makes convertXmlDocument replace a root element that belongs to substitution groups with a
	 * head element that itself belongs to none.
	 */
	public void useSubsHeadForDoc() {
		useSubsHeadForDoc = true;
	}

	/**
	 * Reflects errors added through processError and through content-type validation against the
	 * workspace.
	 */
	public boolean isValid() {
		return _context.isValid();
	}

	public Object getErrors() {
		return _context.getErrors();
	}

	/**
	 * Accepts a DOM Document or Element or an Axiom document or element. The children of the given
	 * node are what gets converted, so a document yields an IData holding its root element, while
	 * an element yields its own children.
	 */
	public IData convertXmlDocument (Object node) {
		int depth = 0;
		curDepth = depth;
		int mode = NSField.PC_SKIP;
		if (directed) {
			mode = NSField.PC_STRICT;
		}
		ArrayList<Object> nodes = getChildNodes(node);
		int n = nodes.size();
		Object docElement = null;
		// For a DOM Document the loop keeps the last Element child it finds.
		if (node instanceof Document) {
			for (int i = 0; i < n; i++) {
				Node item = (Node)nodes.get(i);
				if (item instanceof  Element) {
					docElement = item;
				}
			}
		} else if (node instanceof OMDocument) {
			docElement = ((OMDocument)node).getOMDocumentElement();
		} else if (node instanceof Element) {
			docElement = node;
		} else if (node instanceof OMElement) {
			docElement = node;
		}
		
		NSField format = null;
		if (directed) {
			if (node instanceof Document || node instanceof OMDocument) {
				// ensure incoming XML document root element is the one expected.
				NSField docField = getField(docElement);
				if (docField == null) {
					processError(CODE_DOCUMENTELEMENT_NOTFOUND, ValidationMessageBundle.MESSAGE_DOCUMENTELEMENT_NOTFOUND, mode);
					mode = NSField.PC_SKIP; // can't tell what is being talked about - we can still try the processing in that case.
				} else {
					// Space-separated names of the substitution groups the root element belongs
					// to.
					String s = docField.getSubstitutionGroupParents();
					if (s != null && useSubsHeadForDoc) {
						String altNode = null;
						String[] parents = s.split(" ");
						// Takes the first listed parent that is itself in no substitution group.
						// Example: parents "h1 h2", where h1 belongs to a group and h2 doesn't,
						// selects h2. If none qualifies, docField stays unchanged.
						for (String parent : parents) {
							NSName parNode = NSName.create(parent);
							NSNode nsNode = _ns.getNode(parNode);
							if (nsNode instanceof NSField) {
								if (((NSField)nsNode).getSubstitutionGroupParents() == null) {
									altNode = parent;
									break;
								}
							}
						}
						if (altNode != null) {
							NSName parNode = NSName.create(altNode);
							NSNode nsNode = _ns.getNode(parNode);
							docField = (NSField)nsNode;
						}
					}
					// The wrapper is used, cast to NSRecord, as the record that the document's
					// children must match.
					format = NSXmlHelper.createTempElementRef(docField);
				}
			} else {
				// Element input: the element's own global definition formats its children.
				format = getField(docElement);
			}
		}
		// For a document with no root definition, this second call passes PC_SKIP and records
		// nothing, so the error counts once.
		if (directed && format == null) { 
			processError(CODE_DOCUMENTELEMENT_NOTFOUND, ValidationMessageBundle.MESSAGE_DOCUMENTELEMENT_NOTFOUND, mode);
		}
		Object o = convertChildren(nodes, (NSRecord)format, depth, mode, false, false, false);
		return (IData) o;
	}

	/**
	 * Collects every child node in document order, including text and comments; any other input
	 * type raises a RuntimeException.
	 */
	ArrayList<Object> getChildNodes(Object o) {
		ArrayList<Object> result = new ArrayList<Object>();
		if (o instanceof Node) {
			NodeList nl = ((Node)o).getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				result.add(nl.item(i));
			}
		} else if (o instanceof OMContainer) {
			Iterator i = ((OMContainer)o).getChildren();
			while (i.hasNext()) {
				Object on = i.next();
				result.add(on);
			}
		}  else {
			throw new RuntimeException("bad call");
		}		
		return result;
	}

	/**
	 * DOM attribute maps also include xmlns declarations, which processAttributes skips later.
	 */
	ArrayList<Object> getAttributes(Object o) {
		ArrayList<Object> result = new ArrayList<Object>();
		if (o instanceof Element) {
			NamedNodeMap atts = ((Element)o).getAttributes();
			for (int i = 0; i < atts.getLength(); i++) {
				result.add(atts.item(i));
			}
		} else if (o instanceof OMElement) {
			Iterator i = ((OMElement)o).getAllAttributes();
			while (i.hasNext()) {
				Object on = i.next();
				result.add(on);
			}
		} else {
			throw new RuntimeException("bad call");
		}		
		return result;
	}

	/**
	 * Converts one element: attributes first, then children through convertChildren, then wraps
	 * content and attributes as XmlData simple or complex content. For simple text it applies
	 * default or fixed values and validates against the content type. ft is the element's
	 * definition; alt is an xsi:type-chosen global definition whose content type replaces ft's for
	 * validation; nil is the xsi:nil flag.
	 */
	public Object convertXmlElement(Object input, int depth, NSField ft, int thisId, int mode, boolean optional, boolean nil, NSField alt) {
		curDepth = depth;
		// Each newly entered element starts with a clean flag for its depth, so errors in an
		// earlier sibling don't suppress reports here.
		hasError[curDepth] = false;
		_context.setName(makeKey(input), depth);
		ArrayList<Object> nodes = getChildNodes(input);
		NSRecord rec = null;
		NSField simple = null;
		NSField[] fields = null;
		int model = 0;

		if (ft instanceof NSRecord) {  
			NSRecord trec = null;
			rec = (NSRecord)ft;
			fields = rec.getFields();
			model = rec.modelType();
			// For the mixed model, the first group (role 7 or substitution reference) or role-8
			// field found decides how children are read. A record offering neither requires the
			// element to have no child nodes, whitespace included.
			if ( model == NSRecord.MODEL_MIXED) {
				for (int j = 0; j < fields.length; j++) {
					if (fields[j] instanceof NSRecord) {
						if (fields[j].role() == 7 || isSubs(fields[j])) {
							trec = (NSRecord)fields[j];
							break;
						}
					} else {
						if (fields[j].role() == 8) {
							simple = fields[j];
							break;
						}
					}
				}
				if (trec == null && simple == null && nodes.size() != 0 && !hasError[curDepth]) {
					processError(CODE_EMPTYCONTENT_EXPECTED, ValidationMessageBundle.MESSAGE_EMPTYCONTENT_EXPECTED, mode);
				}
			} else if (model == NSRecord.MODEL_SIMPLE || model == NSRecord.MODEL_MIXED_SEQUENCE) {
				NSField[] fields2 = rec.getFields();
				for (int j = 0; j < fields2.length; j++) {
					if (fields2[j].role() == 8) {
						simple = fields2[j];
						break;
					}
				}
			}
		}

		// Attributes are read before children; the result is null when the element has only xsi
		// and xmlns attributes or none at all.
		IData attribs = processAttributes(input, ft, thisId, mode);

		NSField format = ft;
		if (rec != null) {
			format = rec;
		}
		// A role-8 field takes precedence, so convertChildren reads the children as text.
		if (simple != null) {
			format = simple;
		}
		
		boolean isMixed = false;
		if (ft instanceof NSRecord) {
			isMixed = ((NSRecord)ft).isMixedText();
		}
		Object content = convertChildren(nodes, format, depth, mode, optional, isMixed, nil);


		if (content == emptyMarker) {
			throw new RuntimeException("Unexpected state -- DOM to XmlData: 108; emptyMarker");
			
		}
		// Pops the namespace declarations pushed when the cursor reached this element; nested
		// elements were converted above, so they could still resolve its prefixes.
		nscxt.pop(thisId);

		if (ft != null && mode != NSField.PC_SKIP) {	// when PC_SKIP, we don't process the returned item below.	
			if (ft instanceof NSRecord) {
				if (((NSRecord)ft).modelType() == NSRecord.MODEL_MIXED || ((NSRecord)ft).modelType() == NSRecord.MODEL_MIXED_SEQUENCE) {
					if (((NSRecord)ft).getFieldByName("{1}*group") != null) {	// special case -- BW style
						if (content instanceof IData) {
							// BW style: IData content keeps the attributes as complex content,
							// text with attributes becomes simple content, and text without
							// attributes stays a plain string.
							content = XmlDataHelper.createComplexContent((IData)content, attribs, false);
						} else if (content instanceof String) {
							if (attribs != null) {
								content = XmlDataHelper.createSimpleContent((String)content, attribs, true);
							}
						}
					} else if (((NSRecord)ft).getFieldByName("*simple") != null) { // special case -- IS style - explicit *simple instance.
						if (content instanceof IData) {
							// An element without children under an explicit *simple record becomes
							// empty simple content carrying its attributes.
							if (isEmptyIData(content)) {
								content = XmlDataHelper.createSimpleContent("", attribs, false);
							} else {
								content = XmlDataHelper.createComplexContent((IData)content, attribs, true);
							}
						} else if (content instanceof String) {
							content = XmlDataHelper.createSimpleContent((String)content, attribs, false);
						}	
					} else {	// general simple style -- IS
						// An empty IData counts as no content, which gives simple content with a
						// null value.
						if (isEmptyIData(content)) {
							content = null;
						}
						if (content instanceof IData) {
							content = XmlDataHelper.createComplexContent((IData)content, attribs, true);
						} else if (content instanceof String || content == null) {
							content = XmlDataHelper.createSimpleContent((String)content, attribs, true);
						} else if (content == emptyMarker) {
							content = XmlDataHelper.createSimpleContent("", attribs, true);
						} else {
							throw new RuntimeException("Unexpected state -- DOM to XmlData: 100; unexpected conent: " + content);
						}	
					}
				} else if (attribs != null) {
					if (isEmptyIData(content)) {
						content = null;
					}
					if (content instanceof IData) {
						content = XmlDataHelper.createComplexContent((IData)content, attribs, true);
					} else if (content instanceof String || content == null) {
						content = XmlDataHelper.createSimpleContent((String)content, attribs, true);
					} else {
						throw new RuntimeException("Unexpected state -- DOM to XmlData: 103; unexpected conent: " + content);
					}
				} 
			} else {
				if (attribs != null) {  // simple element
					if (isEmptyIData(content)) {
						content = null;
					}
					if (content instanceof IData) {
						content = XmlDataHelper.createComplexContent((IData)content, attribs, true);
					} else if (content instanceof String || content == null) {
						content = XmlDataHelper.createSimpleContent((String)content, attribs, true);
					} else {
						throw new RuntimeException("Unexpected state -- DOM to XmlData: 103; unexpected conent: " + content);
					}
				} else { // simple with no attributes
					// Simple element without attributes: absent text becomes an empty string, an
					// empty string takes the schema default, and a fixed value must match exactly.
					// Example: fixed "A" with text "B" records XV-25, while empty text yields "A".
					if (content == null) {
						content = "";		
					}
					if (ft != null && content instanceof String) {
						String def = ft.getSchemaDefaultValue();
						if (def != null && ((String)content).isEmpty()) {
							content = def;
						}
						String fix = ft.getSchemaFixedValue();
						if (fix != null) {
							if (((String)content).isEmpty()) {
								content = fix;
							}
							if (!((String)content).equals(fix)) {
								processError(CODE_FIXEDVALUEERROR, ValidationMessageBundle.MESSAGE_FIXEDVALUEERROR, mode);
							}
						}
					
						ContentType ct = ft.getContentType();
						// An xsi:type global alternative supplies the content type used for
						// validation.
						if (alt != null) {
							ct = alt.getContentType();							
						}
						if (mode != NSField.PC_SKIP && ct != null) {
							if (!nil || !((String)content).isEmpty()) {	// don't validate empty nil content
								ct.validate((String)content, _context);
							}
						}
					}
				} 
			}
		} else if (content instanceof String) {
			if (attribs != null) {
				content = XmlDataHelper.createSimpleContent((String)content, attribs, true);
			}
		} else if (attribs != null) {
			content = XmlDataHelper.createComplexContent((IData)content, attribs, true);
		}
		if (content == emptyMarker) {
			throw new RuntimeException("Unexpected state -- DOM to XmlData: 107; emptyMarker");
		}
		return content;
	}
	
	/**
	 * Turns child nodes into content for the format ft. The text of text and CDATA nodes is
	 * concatenated, and elements are consumed through an ElementCursor. Returns a String, an
	 * IData, an IData[] for repeating groups, or the fallback IData from reformatData; emptyMarker
	 * becomes an empty string.
	 */
	Object convertChildren(ArrayList<Object> nodes, NSField ft, int depth, int mode, boolean optional, boolean isMixed, boolean nil) {
		Object content = null;
		int ecount = 0;
		int tcount = 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nodes.size(); i++) {
			Object  item = nodes.get(i);	
			if (item instanceof Element || item instanceof OMElement) {
				ecount++;
			} else if (item instanceof CharacterData && !(item instanceof Comment)) {
				sb.append(((CharacterData) item).getData());
				tcount++;
			} else if (item instanceof OMText) {
				sb.append(((OMText) item).getText());
				tcount++;
			}
		}	
		ElementCursor ec = null;
		// Simple format: text alone is the value; child elements are an error and send every
		// element to the fallback below.
		if (ft != null && !(ft instanceof NSRecord)) {
			if (ecount == 0) { // no elements and in a simple context, we want a string. 
				String result =  sb.toString();
				content = result;
			} else {
				processError(CODE_EXPECTED_SIMPLE, ValidationMessageBundle.MESSAGE_EXPECTED_SIMPLE, mode);
				ec = new ElementCursor(nodes, null);
				content = null;
			}
		} else if (ft == null) {
			if (ecount == 0) {
				content = sb.toString();
			} else {
				ec = new ElementCursor(nodes, null);
				while (ec.getNextElement(depth, mode) != null) { // consume the item
					ec.getDeferredNodeValue(mode, optional, null);
				}
				content = reformatData(ec.fallBack, ec.metaInfo);
			}			
		} else {	// real group case.
			NSRecord rec = (NSRecord)ft;
			// cursor to build the result IData
			IData result = newData();
			// rc is handed down as the fbc cursor; of the matching methods, only the all-model
			// branch writes to it.
			IDataCursor rc = result.getCursor();
			ec = new ElementCursor(nodes, rec);
			// Positions the cursor on the first element; the particles advance it as they consume
			// elements.
			ec.getNextElement(depth, mode);
			// The group becomes optional when the element is nil, the caller marked it optional,
			// or the record itself allows zero occurrences.
			content = convertGroup(ec, rec, depth, mode, rc, nil || optional || (rec.getMin() == 0));
			if (content != null && ec.element != null) {  // is there an element left over? That is an error
				// Converts the leftover element so it also lands in the fallback.
				ec.getDeferredNodeValue(mode, true, null);
				processError(CODE_EXTRANEOUS_ELEMENT, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, mode);
				content = null;	// we can't trust returned content since we have extra left-over elements - null it out.
			}
			if (tcount > 0 && !isWhiteSpace(sb.toString()) && !isMixed) {
				// whitespace string is ok to encounter between elements; with mixed content text is allowed.
				processError(CODE_COMPLEXCONTENT_EXPECTED, ValidationMessageBundle.MESSAGE_COMPLEXCONTENT_EXPECTED, mode);
				// Text-only children under a record keep the text as content; with elements mixed
				// in, content is dropped and everything goes to the fallback.
				if (ecount == 0) {
					content =  sb.toString();
				} else {
					content = null;
				}
			}
		}
		if (content == null) { // if content is null at this point, it means we need to put the remaining elements into the fallback doc
			// Elements already converted during matching stay in the fallback in order; only those
			// not yet reached are converted here.
			while (ec.getNextElement(depth, mode) != null) { // convert the rest of the nodes to fallback
				ec.getDeferredNodeValue(mode, optional, null);
			}
			content = reformatData(ec.fallBack, ec.metaInfo);
		}
		// An absent optional group yields an empty string rather than the internal sentinel.
		if (content == emptyMarker) {
			return "";
		}
		return content;		
	}

	/**
	 * Applies a record's repetition bounds; a negative max means unbounded and is capped at 1000.
	 * Records whose partial name lacks a leading "*" get min and max 1. Returns IData for one
	 * occurrence, IData[] for several, emptyMarker when none appeared, and null on mismatch.
	 * Example: min 1, max 3, two occurrences: repetition 0 is required and repetitions 1 and 2 are
	 * optional; the third finds nothing, so the result is an array of two.
	 */
	Object convertGroup(ElementCursor ec, NSRecord rec, int depth, int mode, IDataCursor fbc, boolean optional) {
		int max = rec.getMax();
		if (max < 0) {
			max = 1000;
		}
		int min = rec.getMin();
		if (!rec.getPartialName().startsWith("*")) {	// real record.
			min = 1;
			max = 1;
		}
		if (max == 1) {
			return convertSingleGroup(ec, rec, depth, mode, fbc, 0, false, optional);
		} else {			
			ArrayList<IData> list = new ArrayList<IData>();
			Object o;
			for (int rep = 0; rep < max; rep++) {
				o = convertSingleGroup(ec, rec, depth, mode, fbc, rep, true, (rep >= min || optional));
				// emptyMarker ends the repetitions; null aborts the whole group.
				if (o == emptyMarker) {
					break;
				} else if (o == null) {
					return null;
				} else {
					list.add((IData)o);
				}
			}
			if (list.size() == 0) {
				return emptyMarker;
			} else {
				return list.toArray(new IData[list.size()]);
			}
		}
	}

	/**
	 * True for a record reference whose target record has role 11; the group-walking code then
	 * recurses into it like an inline group.
	 */
	boolean isSubs(NSField f) {
		if  (f instanceof NSRecordRef) {
			NSRecord r = ((NSRecordRef)f).getNSRecord();
			return (r.role() == 11);
		}
		return false;
	}

	/**
	 * Matches one occurrence of a record's content model against the cursor. Returns a new IData
	 * keyed by field names, with collected xsi and namespace metadata put in front under INSTANCE
	 * and NAMESPACE. Returns emptyMarker when the occurrence is optional and nothing matched, and
	 * null on mismatch.
	 */
	Object convertSingleGroup(ElementCursor eCursor, NSRecord rec, int depth, int mode, IDataCursor fbc, int rep, boolean isArray, boolean optional) {
		// cursor to build the result IData
		IData result = newData();
		IDataCursor resCur = result.getCursor();
		
		NSField[] fields = rec.getFields();
		IData[] parentMetaData = new IData[2];  //  pos 0 is xsi meta data.   pos 1 is ns meta data.
		Object childResult;
		int m = rec.modelType();
		// With no elements left, an optional occurrence is simply absent.
		if (eCursor.element == null && optional) {
			return emptyMarker;
		}
		// Models 0, 1 and 6 walk the fields in order, 4 and 5 consume nothing, 2 takes one
		// alternative, and 3 accepts its fields in any order.
		switch (m) {
		case 0:
		case 1:
		case 6: {
			for (int i = 0; i < fields.length; i++) {
				NSField childField = rec.getField(i);
				// Nested groups recurse and become optional when they allow zero occurrences or
				// this occurrence is optional; empty results leave no key behind.
				if (childField.role() == 7 || isSubs(childField)) {
					childResult = convertGroup(eCursor, (NSRecord)childField, depth, mode, fbc, (childField.getMin() == 0) || optional);
					if (childResult == emptyMarker || isEmptyArray(childResult) || isEmptyIData(childResult)) {
						continue;
					} 
					if (childResult == null) {
						return null;
					} 
					if (childResult != emptyMarker) {
						resCur.insertAfter(childField.getName(), childResult);	
					}
				} else if (childField.role() == 12 || childField.role() == NSField.ROLE_ANYATTRIBUTE.byteValue()) {
					// special case, role 12 and any-attribute fields do not take part in "consume particle" operations, so skip 
				} else {
					// A single element particle; a null result means a required element was
					// missing or wrong, which fails the whole occurrence.
					eCursor.setLocalFormat(childField);
					childResult = consumeParticle(eCursor, childField, parentMetaData, depth, mode, fbc, optional || childField.getMin() == 0);
					if (childResult == null) {
						return null;
					} 
					if (childResult != emptyMarker) {
						resCur.insertAfter(childField.getName(), childResult);	
					}
				}
			}
			break;
		}
		case 4:
		case 5:
		{
			break;
		}
		case 2:
		{
			// Every alternative is tried as optional. The first one that yields content is stored
			// and ends the loop, and a null from any alternative fails the choice.
			int mcount = 0;
			for (int i = 0; i < fields.length; i++) {
				NSField childField = rec.getField(i);
				if (childField.role() == 7 || isSubs(childField)) {
					childResult = convertGroup(eCursor, (NSRecord)childField, depth, mode, fbc, true);
					if (childResult == null) {
						return null;
					} 
					if (childResult == emptyMarker || isEmptyArray(childResult) || isEmptyIData(childResult)) {
						mcount++;
						continue;
					} 
					if (childResult != emptyMarker) {
						resCur.insertAfter(childField.getName(), childResult);
					}
					mcount++;
					break;
				} else {
					eCursor.setLocalFormat(childField);
					childResult = consumeParticle(eCursor, childField, parentMetaData, depth, mode, fbc, true);
					if (childResult == null) {
						return null;
					} 
					if (childResult == emptyMarker) {
						mcount++;
						continue;
					} 
					if (childResult != emptyMarker) {
						resCur.insertAfter(childField.getName(), childResult);
					}
					mcount++;
					break;
				}
			}
			if (!optional && mcount == 0) { 
				// non optional choice with missing element. Throw it back up.
				processError(CODE_INCORRECT_ELEMENT, ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT, mode);
				return null;
			}
			break;
		}
		case 3:  {	 // not all cases are required to participate. Just consume what we see.
			HashSet<String> haveIt = null;
			while (eCursor.element != null) {
				// Fields are looked up by element key with a "{1}" prefix. An unknown element
				// stops the model and is still converted into the fallback.
				NSField childField = rec.getFieldByName("{1}" + eCursor.nodeName);
				if (childField == null) {
					if (! hasError[curDepth]) {
						processError(CODE_EXTRANEOUS_ELEMENT, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, mode);
					}
					eCursor.getDeferredNodeValue(mode, optional, null); // still need to process to fall back in this case.
					return null;
				}
				if (haveIt == null) {
					haveIt = new HashSet<String>();
				}
				// A second occurrence of a name fails the model as long as this depth has no
				// recorded error yet.
				if (haveIt.contains(eCursor.nodeName) && (! hasError[curDepth])) {
					processError(CODE_EXTRANEOUS_ELEMENT, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, mode);
					eCursor.getDeferredNodeValue(mode, optional, null);	
					return null;
				}
				haveIt.add(eCursor.nodeName);

				int ix = eCursor.index;
				// update metaData array with this entry		
				updateMetaEntry(parentMetaData, eCursor.metaInfo.get(ix), childField.getName(), 0, false);

				// doing deferred operation...
				eCursor.setLocalFormat(childField);
				// Both calls return the same cached conversion, because the cursor converts its
				// current element once per step. Mode 0 is passed here rather than the caller's
				// mode.
				fbc.insertAfter(eCursor.nodeName, eCursor.getDeferredNodeValue(0, (childField.getMin() == 0), null));
				resCur.insertAfter(childField.getName(), eCursor.getDeferredNodeValue(0, (childField.getMin() == 0), null));
				eCursor.getNextElement(depth, mode);
			
			}
			// With no element seen and a record min of 0, required fields go unchecked. Example:
			// fields a (min 1) and b (min 0) with only <b/> present: a isn't in haveIt by partial
			// name, so XV-21 is recorded and null returned.
			if (rec.getMin() > 0 || haveIt != null) {
				for (int j = 0; j < fields.length; j++) {
					NSField f = fields[j];
					String s = f.getPartialName();
					if (f.getMin() > 0 && (haveIt == null || !haveIt.contains(s)) && !hasError[curDepth]) {
						processError(CODE_MISSING_ELEMENT, ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, mode);
						return null;
					}
				}
			}
			break;
		}
		default: {
			throw new RuntimeException("Unexpected state -- DOM to XmlData: 101; model=" + rec.modelType());
		}
		}
		// A record occurrence that matched nothing disappears when optional.
		if (isEmptyIData(result) && optional) {
			return emptyMarker;
		}
		if (result != null) {
			IDataCursor contentCursor = result.getCursor();
			contentCursor.home();
			if (parentMetaData[0] != null) {
				contentCursor.insertBefore(INSTANCE, parentMetaData[0]);
			}
			if (parentMetaData[1] != null) {
				contentCursor.insertBefore(NAMESPACE, parentMetaData[1]);
			}
		}
		return result;
	}

	/**
	 * Applies an element particle's min and max, with a negative max capped at 1000. Repetitions
	 * from min onward are optional, and the loop stops at the end of elements, on null (failure)
	 * or on emptyMarker. Several values come back as String[] or IData[], chosen by the first
	 * value's type. Example: min 2, max 3, one matching element: the loop ends with no element
	 * left, one value is fewer than two, so XV-21 is recorded.
	 */
	Object consumeParticle(ElementCursor eCursor, NSField format, IData[] childMeta, int depth, int mode, IDataCursor fbc,
			boolean optional)
	{
		int min = format.getMin();
		int max = format.getMax();

		// Cases where particle <choice> <any> not all participate...consider (1) choice and then (2) any items.
		// (1)<any> it is required that we get the corresponding items -- in order and repetition
		//    (NOTE!! There is a max/min issue here -- a min of 1 and max of 3 means at least one except it is allowed
		//    to have repetition for each ANY item.)
		if (max < 0) {
			max = 1000;
		}
		if (max == 1) {
			return consumeSingleParticle(eCursor, format, childMeta, depth, mode, fbc, 
					(min == 0 || optional), 0, false);
		} else {
			ArrayList<Object> list = new ArrayList<Object>();
			for (int rep = 0; rep < max; rep++) {
				if (eCursor.element == null) {
					break;
				} 
				Object o = consumeSingleParticle(eCursor, format, childMeta, depth, mode, fbc, 
						(rep >= min || optional), rep, true);
				if (o == null) {
					return null;
				}
				if (o == emptyMarker) {
					break;
				}
				list.add(o);
			}
			if (list.size() > 0 && (list.size() >= min || optional)) {
				if (list.size() > max) {
					processError(CODE_EXTRANEOUS_ELEMENT, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, mode);
					eCursor.getDeferredNodeValue(mode, optional, null);
					return null;
				}
				if (list.get(0) instanceof IData) {
					return list.toArray(new IData[list.size()]);
				} else {
					return list.toArray(new String[list.size()]);
				}
			} else {										
				if (min == 0 || optional) {	
					return emptyMarker;
				}
			}
			processError(CODE_MISSING_ELEMENT, ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, mode); 			
			return null;
		}
	}

	/**
	 * Consumes the cursor's current element if it fits format; cond true means the particle may be
	 * absent. Any-particles accept elements whose namespace the field allows, while named
	 * particles need the element key to equal the field's partial name. A required mismatch
	 * records XV-20 (wrong element) or XV-21 (none left), converts the current element into the
	 * fallback and returns null. An optional one returns emptyMarker and leaves the element for
	 * the next particle.
	 */
	Object consumeSingleParticle(ElementCursor eCursor, NSField format, IData[] childMeta, int depth, int mode, IDataCursor fbc,
			boolean cond, int rep, boolean isArray)
	{
		String baseName = format.getPartialName();
		Object nodeValue;
		if (format.role() == NSField.ROLE_ANY.byteValue()) {
			if (eCursor.element != null && anyCheck(format, eCursor.nodeName)) {
				eCursor.setLocalFormat(null);	// don't allow format processing for _any items
				// Converted with the any field's own process mode rather than the caller's, then
				// wrapped by makeAnyResult.
				IData r = makeAnyResult(eCursor, eCursor.nodeName, 
						eCursor.getDeferredNodeValue(format.process(), cond, null));
				// update metaData array with this entry		
				int ix = eCursor.index;
				// Metadata goes under the field name, indexed by rep when the particle repeats.
				updateMetaEntry(childMeta, eCursor.metaInfo.get(ix), format.getName(), rep, isArray);
				eCursor.getNextElement(depth, mode);
				return r;
			} else if (! cond && format.getMin() != 0) {
				processError(CODE_INCORRECT_ELEMENT, ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT, mode);
				if (eCursor.element != null) {
					eCursor.getDeferredNodeValue(mode, cond, null);	
				}  // discard remains
				return null;
			} else {
				return emptyMarker;
			}
		} else {
			if (eCursor.element != null && baseName.equals(eCursor.nodeName))  { 	
				nodeValue = eCursor.getDeferredNodeValue(mode, cond, format); 
				// update metaData array with this entry		
				int ix = eCursor.index;
				updateMetaEntry(childMeta, eCursor.metaInfo.get(ix), format.getName(), rep, isArray);
				// Advancing loads the next element's metadata and clears the cached value.
				eCursor.getNextElement(depth, mode);
				return nodeValue;
			} else {
				if (! cond && format.getMin() != 0) {
					// this fragment enables treating missing wrong element for non-optional elements.
					if (eCursor.element != null) {
						processError(CODE_INCORRECT_ELEMENT, ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT, mode);
					} else {
						processError(CODE_MISSING_ELEMENT, ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, mode);
					}
					if (eCursor.element != null) {
						eCursor.getDeferredNodeValue(mode, cond, null);	
					}  // discard remains
					return null;
				} else {
					return emptyMarker;
				}
			}
		}
	}


	/**
	 * Resolves the definition for one element and converts it one level deeper. A role-11 record
	 * is replaced by its member whose partial name equals the element key. xsi:nil counts only for
	 * the text "true" in any case, so "1" leaves nil false. An xsi:type whose definition passes
	 * isDerivedFrom either replaces a local definition or, when global, only supplies the
	 * validating content type; otherwise XV-30 is recorded once per depth.
	 */
	Object getNodeValue(Object e, NSField childTypeRec, IData[] childMetaData, int id, int depth, int mode, boolean optional) {
		// convert the Element which represents an item to a result
		if (childTypeRec != null && childTypeRec.role() == 11) {
			// locate the suitable real type record
			NSField[] childFieldList = ((NSRecord) childTypeRec).getFields();
			for (int i = 0; i < childFieldList.length; i++) {
				if (makeKey(e).equals(childFieldList[i].getPartialName())) {
					childTypeRec = childFieldList[i];
					break;
				}
			}
		}
		if (directed && childTypeRec == null && mode == 0) {
			processError(CODE_ELEMENTDEFINITION_NOTFOUND, ValidationMessageBundle.MESSAGE_ELEMENTDEFINITION_NOTFOUND, mode);
		}
		boolean nil = false;
		IData meta = childMetaData[0];
		if (meta != null) {
			IDataCursor idc = meta.getCursor();
			if (idc.first("nil")) {
				String val = (String)idc.getValue();
				if (val.toUpperCase().equals("TRUE")) {
					nil = true;
				}
			}
			idc.destroy();
		}
		NSField alternate = null;
		String type = getXsiType(childMetaData[0]);
		if (type != null) {
			if (childTypeRec != null) {
				NSField typeField = getFieldForType(type);
				QName childQName = childTypeRec != null ? childTypeRec.getDeclaredSchemaType() : null;
				QName typeFieldQName = typeField != null ? typeField.getDeclaredSchemaType() : null;
				if (childQName != null && typeFieldQName != null &&
						_schRes.isDerivedFrom(childQName, typeFieldQName)) {
					if (typeField.isGlobal()) {
						alternate = typeField;
					} else {
						childTypeRec = typeField;
					}
				} else if (! hasError[curDepth]) {
					processError(CODE_INCOMPATIBLE_TYPE, ValidationMessageBundle.MESSAGE_INCOMPATIBLE_TYPE, mode);
					hasError[curDepth] = true;
				}
			}
		} else if (childTypeRec instanceof NSRecord && ((NSRecord)childTypeRec).isAbstract()) {
			// abstract record requires a type.
			processError(CODE_TYPE_REQUIRED_FOR_ABSTRACT, ValidationMessageBundle.MESSAGE_TYPE_REQUIRED_FOR_ABSTRACT, mode);
			// The element is still converted, with no definition, so its content reaches the
			// result untyped.
			return convertXmlElement(e, ++depth, null, id, mode, optional, nil, alternate);
		}
		return convertXmlElement(e, ++depth, childTypeRec, id, mode, optional, nil, alternate);
	}
	
	/**
	 * Wraps a single String or IData in a one-element array of the same type; other values give
	 * null.
	 */
	Object[] makeArray(Object value) {
		if (value instanceof String) {
			return  new String[] {(String)value};
		}
		if (value instanceof IData) {
			return new IData[] {(IData)value};
		}
		return null;
	}
	
	/**
	 * Replaces the cursor's array value with a copy one entry longer than index. The first index
	 * entries come from the old array and the last holds value; example: index 2 over ["a","b"]
	 * gives ["a","b",value]. The old array needs at least index entries, and a non-array value is
	 * replaced by null.
	 */
	void updateArray(IDataCursor idc, Object value, int index) {
		Object o = idc.getValue();
		Object[] res;
		if (o instanceof String[]) {
			String[] temp = new String[index + 1];
			System.arraycopy((Object[])o, 0, temp, 0, index);
			temp[index] = (String)value;
			res = temp;
		} else if (o instanceof IData[] ) {
			IData[] temp = new IData[index + 1];
			System.arraycopy((Object[])o, 0, temp, 0, index);
			temp[index] = (IData)value;
			res = temp;
		} else {
			res = null;
		}
		idc.setValue(res);
	}
	
	/**
	 * Regroups the fallback, which holds each converted element under its plain key in document
	 * order. A run of equal keys becomes one array entry, and each run is keyed "{n}name", where n
	 * counts runs of that name. Example: a, a, b, a gives "{1}a" = [a1, a2], "{1}b" and "{2}a".
	 * metaInfo must hold one entry per fallback entry in the same order; its data is filed under
	 * the new keys.
	 */
	IData reformatData(IData input, ArrayList<IData[]> metaInfo) {
		IData[] metaData = new IData[2];  //  pos 0 is xsi meta data.   pos 1 is ns meta data.
		IDataCursor ic = input.getCursor();
		IData output = newData();
		IDataCursor oc = output.getCursor();
		HashMap<String, Integer> id = new HashMap<String, Integer>();
		Integer ix;
		String name;
		String prev = null;
		Object prevVal = null;
		ArrayList<Object> items = new ArrayList<Object>();
		IData[] meta;
		int iy = 0;
		int iz = 0;
		String fullName = null;
		String prevFullName = null;
		IData[] prevMeta = null;

		while (ic.next()) {
			String key = ic.getKey();
			Object val = ic.getValue();
			meta = metaInfo.get(iy++);
			// Same key as the previous entry: start or extend the run, moving the run's first
			// value into items as well.
			if (key.equals(prev)) {
				if (items.size() == 0) {
					iz = 0;
					items.add(prevVal);
					updateMetaEntry(metaData, prevMeta, fullName, iz++, true); 
				}
				items.add(ic.getValue());
				updateMetaEntry(metaData, meta, fullName, iz++, true);
				continue;
			}
			ix = id.get(key);
			if (ix == null) {
				ix = new Integer(1);
			} else {
				ix = ix + 1;
			}
			id.put(key, ix); 

			// A new key closes the previous run, which is inserted under the name computed when
			// that run began.
			prevFullName = fullName;
			fullName = "{" + String.valueOf(ix) + "}" + key;
			if (prev != null) {
				if (items.size() > 0) {		
					prevVal = items.toArray();
					items.clear();
				}
				oc.insertAfter(prevFullName, prevVal );	
				if (! (prevVal instanceof Object[])) {
					updateMetaEntry(metaData, prevMeta, prevFullName, 0, false);
				}
			}
			prev = key;
			prevVal = val;
			prevMeta = meta;
		}
		// The final run is written after the loop, using the latest count for its key.
		if (items.size() > 0) {		
			prevVal = items.toArray();
		}
		if (prev != null) {
			ix = id.get(prev);
			name = "{" + String.valueOf(ix) + "}" + prev;
			oc.insertAfter(name, prevVal);
			if (! (prevVal instanceof Object[])) {
				updateMetaEntry(metaData, prevMeta, name, 0, false);
			}
		}

		oc.home();
		if (metaData[0] != null) {
			oc.insertBefore(INSTANCE, metaData[0]);
		}

		if (metaData[1] != null) {
			oc.insertBefore(NAMESPACE, metaData[1]);
		}			
		oc.destroy();
		return output;
	}
	
	/**
	 * Returns the xsi:type value, which the metadata preprocessing has already rewritten to
	 * "local#namespace" when a prefix or default namespace applied.
	 */
	String getXsiType(IData metaData) {
		if (metaData == null) {
			return null;
		}
		String answer = null;
		IDataCursor idc = metaData.getCursor();
		if (idc.first("type")) {
			answer = (String)idc.getValue();
		}
		idc.destroy();
		return answer;
	}

	/**
	 * Resolves the type name through SchemaDoctypeRegistry for the doctype domain. If the name
	 * isn't found but the schema resolver knows a simple type by that name, a copy of the type is
	 * wrapped in a new global "*simple" field so it can serve as an alternative definition.
	 */
	NSField getFieldForType(String type) {
		QName qn = QName.create(
				XmlDataHelper.getXmlNamespaceNull(type),
				XmlDataHelper.getNCName(type));
		NSName n = SchemaDoctypeRegistry.resolve(qn, _doctypeDomain, 3);
		if (n == null) {
			SimpleType st = _schRes.findSimpleType(qn);
			if (st == null) {
				return null;
			}
			SimpleType clone = null;
			try {
				clone = SimpleTypeUtil.cloneSmartly(_ns, st, _doctypeDomain);
			} catch (Exception e) {}
			clone.setOwner(st.getOwner());
			// wrap the simple type in a global "*simple" field
			NSField f = new NSField(_ns, "*simple", 1, 0);
			f.setContentType(clone);
			f.setXml(true);
			f.setRole((byte)1);
			f.setGlobal(true);
			return f;
		}
		return (NSField)_ns.getNode(n);
	}

	/**
	 * "*simple" never matches; an item without a namespace part is passed to isAny as null.
	 */
	boolean anyCheck(NSField f, String itemName) {
		if (itemName.equals("*simple")) {
			return false;
		}
		String itemNS = XmlDataHelper.getXmlNamespace(itemName);
		if (itemNS.isEmpty()) {
			itemNS = null;
		}
		return f.isAny(itemNS);
	}

	/**
	 * Builds the record stored for an any-particle match, holding *ncName, *namespace and
	 * *content. When the element has a global role-11 definition, the value is wrapped as a
	 * substitution tagged with that record's first actual field, and the tag's string becomes the
	 * name.
	 */
	IData makeAnyResult(ElementCursor eCursor, String name, Object value) {
		Object o = eCursor.nodes.get(eCursor.nodeIndex);
		if (o instanceof Element || o instanceof OMElement) {
			NSField docField = getField(eCursor.nodes.get(eCursor.nodeIndex));
			if (docField != null && docField.role() == 11) {
				XmlDataElementTag et = new XmlDataElementTag(((NSRecord)docField).getActualField(0).getPartialName());
				value = XmlData.createSubstitution(et, value);
				name = new XmlDataSubstitutionTag(et).toString();
			}
		}	

		IData result = newData();
		IDataCursor idc = result.getCursor();

		String ncName = XmlDataHelper.getNCName(name);
		String namespace = XmlDataHelper.getXmlNamespace(name);

		idc.insertAfter("*ncName", ncName);
		idc.insertAfter("*namespace", namespace);
		idc.insertAfter("*content", value);
		idc.destroy();
		return result;
	}

	/**
	 * Separates a DOM element's xsi attributes (slot 0) from its xmlns declarations (slot 1). The
	 * declarations are pushed under thisId before xsi:type is resolved, so a prefix declared on
	 * the same element resolves. Example: xmlns:p="urn:x" with xsi:type="p:T" stores "T#urn:x"; an
	 * unprefixed type gets the default namespace only when one is in scope.
	 */
	IData[] preProcessMetaData(Element input, int thisId) {
		IData[] metaInfo = new IData[2]; //  pos 0 is xsi meta data.   pos 1 is ns meta data.
		// run through and get namespace meta data in first.
		NamedNodeMap atts = input.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			Attr at = (Attr)atts.item(i);
			String nsuri = at.getNamespaceURI();
			if (nsuri != null && nsuri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
				makeSimpleEntry(at, metaInfo, 0);
			} else if (nsuri != null && nsuri.equals(XMLNS_2000)) {	// namespace prefixes declared as attributes.
				makeSimpleEntry(at, metaInfo, 1);
			}
		}
		// put it all into the context
		nscxt.push(metaInfo[1], thisId);
		if (metaInfo[0] != null) {
			IDataCursor tc = metaInfo[0].getCursor();
			if (tc.first("type")) {
				String typeName = ((String)tc.getValue()).trim();
				int x = typeName.indexOf(":");
				if (x > 0) {
					String px = typeName.substring(0, x);
					String nsuri =  nscxt.getNSForPrefix(px);
					if (px == null) {
						throw new RuntimeException("Unexpected state -- DOM to XmlData: 102; bad DOM tree input");
					}								
					tc.setValue(typeName.substring(x + 1) + "#" + nsuri);
				} else {
					String nsuri =  nscxt.getNSForPrefix("");
					if (nsuri != null) {
						tc.setValue(typeName  + "#" + nsuri);
					}
				}				
			}
			tc.destroy();		
		}
		return metaInfo;
	}

	/**
	 * Axiom variant: namespace declarations come from the element's declared-namespace list, keyed
	 * by prefix, instead of from attributes; xsi:type is then resolved the same way.
	 */
	IData[] preProcessOMMetaData(OMElement input, int thisId) {
		IData[] metaInfo = new IData[2]; //  pos 0 is xsi meta data.   pos 1 is ns meta data.
		// run through and get namespace meta data in first.
		Iterator iter = input.getAllDeclaredNamespaces();
		while (iter.hasNext()) {
			OMNamespace ns = (OMNamespace)iter.next();
			makeSimpleEntry(ns, metaInfo, 1);
		}	
		// pick up xsi attributes
		iter = input.getAllAttributes();
		while (iter.hasNext()) {
			OMAttribute oa = (OMAttribute)iter.next();
			String nsuri = oa.getNamespaceURI();
			if (nsuri != null && nsuri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
				makeSimpleEntry(oa, metaInfo, 0);
			}
		}


		nscxt.push(metaInfo[1], thisId);

		// resolve the xsi meta data element with the namespace info.
		if (metaInfo[0] != null) {
			IDataCursor tc = metaInfo[0].getCursor();
			if (tc.first("type")) {
				String typeName = ((String)tc.getValue()).trim();
				int x = typeName.indexOf(":");
				if (x > 0) {
					String px = typeName.substring(0, x);
					String nsuri =  nscxt.getNSForPrefix(px);
					if (px == null) {
						throw new RuntimeException("Unexpected state -- DOM to XmlData: 102; bad DOM tree input");
					}								
					tc.setValue(typeName.substring(x + 1) + "#" + nsuri);
				} else {
					String nsuri =  nscxt.getNSForPrefix("");
					if (nsuri != null) {
						tc.setValue(typeName  + "#" + nsuri);
					}
				}				
			}
			tc.destroy();		
		}
		return metaInfo;
	}

	/**
	 * Collects an element's ordinary attributes into an IData keyed "local#namespace", or by local
	 * name alone without a namespace; returns null when there are none. Under an "*attributes"
	 * record, declared attributes get default, fixed and content-type checks. Undeclared ones pass
	 * only an "*anyAttribute" namespace test, and declared ones with min above 0 must be present.
	 */
	IData processAttributes(Object input, NSField format, int thisId, int mode) {
		IDataCursor resultCursor = null;
		IData result = null;
		boolean haveRecordForElement = format != null;
		NSRecord rec = null;
		if (format instanceof NSRecord) {
			rec = (NSRecord)format;
		}

		NSField anyAt = null;
		NSRecord attFields = null;
		if (rec != null) {
			anyAt = rec.getFieldByName("*anyAttribute");	
			attFields = (NSRecord) rec.getFieldByName("*attributes");	// there may be no such field.
		}
		ArrayList<Object> atts = getAttributes(input);
		HashSet<String> haveIt = new HashSet<String>();
		for (int i = 0; i < atts.size(); i++) {
			boolean valid = true;
			Object at = atts.get(i);
			String nsuri = null;
			if (at instanceof OMAttribute) {
				nsuri = ((OMAttribute)at).getNamespaceURI();
			} else {
				nsuri = ((Attr)at).getNamespaceURI();
			}
			if ((nsuri != null && nsuri.equals("http://www.w3.org/2001/XMLSchema-instance")) ||
					(nsuri != null && nsuri.equals(XMLNS_2000))) {
				continue;	// we deal with these separately. Skip them.
			}
			// Created lazily, so an element without ordinary attributes yields null, which
			// convertXmlElement treats as having no attributes.
			if (result == null) {
				result = newData();
				resultCursor = result.getCursor();
			}
			String atName = makeAttributeKey(at);
			if (attFields != null) {
				NSField atField = attFields.getFieldByName(atName);
				if (atField == null) {
					if (haveRecordForElement) {
						if (anyAt != null) {			// consult the any attribute 
							if (!anyCheck(anyAt, atName)) {
								valid = false;
							}
						} else {
							valid = false;
						}
					}
				} else {
					String content = null;
					if (at instanceof Attr) {
						content = ((Attr)at).getValue();
					} else if (at instanceof OMAttribute) {
						content = ((OMAttribute)at).getAttributeValue();
					}
					if (content == null) {
						content = "";		
					}
					String def = atField.getSchemaDefaultValue();
					if (def != null && content.isEmpty()) {
						content = def;
					}
					String fix = atField.getSchemaFixedValue();
					if (fix != null) {
						if (content.isEmpty()) {
							content = fix;
						}
						if (!content.equals(fix)) {
							processError(CODE_FIXEDVALUEERROR, ValidationMessageBundle.MESSAGE_FIXEDVALUEERROR, mode);
						}
					}
						
					ContentType ct = atField.getContentType();
					// Empty values skip content-type validation.
					if (ct != null && !content.isEmpty()) {
						ct.validate(content, _context);
					}
				}
			}
			if (at instanceof Attr) {
				addItemAfter(resultCursor, ((Attr)at).getNamespaceURI(), ((Attr)at).getLocalName(), ((Attr)at).getValue());
			} else if (at instanceof OMAttribute) {
				addItemAfter(resultCursor, ((OMAttribute)at).getNamespaceURI(), 
						((OMAttribute)at).getLocalName(), ((OMAttribute)at).getAttributeValue());
			}
			haveIt.add(atName);
			// Extraneous attributes are reported once per depth.
			if (!valid && !hasError[curDepth]) {
				processError(CODE_EXTRANEOUS_ATTRIBUTE, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ATTRIBUTE, mode);
			}
		}		
		if (attFields != null) {
			for (int i = 0; i < attFields.getFieldCount(); i++) {
				NSField f = attFields.getField(i);
				String s = f.getPartialName();
				if (f.getMin() > 0 && !haveIt.contains(s)) {
					processError(CODE_MISSING_ATTRIBUTE, ValidationMessageBundle.MESSAGE_MISSING_ATTRIBUTE, mode);
					hasError[curDepth] = true;
					errorCount++;
				}
			}
		}
		if (resultCursor != null) {
			resultCursor.destroy();
		}
		return result;
	}

	/**
	 * Appends the attribute's local name and value to slot i, creating the IData on first use; the
	 * default declaration "xmlns" is stored under the empty prefix.
	 */
	void makeSimpleEntry(Attr attr, IData[] infoList, int i) {
		IData d = infoList[i];
		if (d == null) {
			d = newData();
			infoList[i] = d;
		}
		IDataCursor idc = d.getCursor();
		idc.last();
		String atLocal = attr.getLocalName();
		if (atLocal.equals("xmlns")) {
			atLocal = "";
		}
		addItemAfter(idc, atLocal, 	attr.getValue());
	}

	/**
	 * Axiom attribute variant, keyed by local name.
	 */
	void makeSimpleEntry(OMAttribute attr, IData[] infoList, int i) {
		IData d = infoList[i];
		if (d == null) {
			d = newData();
			infoList[i] = d;
		}
		IDataCursor idc = d.getCursor();
		idc.last();
		String atLocal = attr.getLocalName();
		addItemAfter(idc, atLocal, attr.getAttributeValue());  
	}

	/**
	 * Stores a declared namespace keyed by its prefix, with the URI as value.
	 */
	void makeSimpleEntry(OMNamespace ns, IData[] infoList, int i) {
		IData d = infoList[i];
		if (d == null) {
			d = newData();
			infoList[i] = d;
		}
		IDataCursor idc = d.getCursor();
		idc.last();
		String atLocal = ns.getPrefix();
		addItemAfter(idc, atLocal, ns.getNamespaceURI());  
	}



	/**
	 * Copies a child's xsi and namespace metadata into the parent's slots under name. A
	 * non-repeating entry is appended. Otherwise an IData[] of size repeat+1 is rebuilt, keeping
	 * an earlier single entry at index 0 or copying earlier array entries, with the new data at
	 * index repeat. Example: repeat 2 over [m0, m1] gives [m0, m1, m2]; occurrences without
	 * metadata leave null gaps.
	 */
	void updateMetaEntry(IData[] parentDataArray, IData[] childDataArray, String name, int repeat, boolean isArray) {
		for (int i = 0; i < parentDataArray.length; i++) {
			if (childDataArray != null && childDataArray[i] != null) {
				IData childData = childDataArray[i];
				IData parentData = parentDataArray[i];
				if (parentData == null) {
					parentData = newData();
					parentDataArray[i] = parentData;
				}
				IDataCursor idc = parentData.getCursor();
				if (repeat == 0 && !isArray) {
					idc.last();
					idc.insertAfter(name, childData);
				} else {	// process repeats and arrays as the can pop up 
					Object curEntry = null;
					if (idc.first(name)) {
						curEntry = idc.getValue();
					}
					IData[] temp = new IData[repeat + 1];
					if (curEntry instanceof IData) {
						temp[0] = (IData)curEntry;
						temp[repeat] = childData;
					} else if (curEntry instanceof IData[]) {
						System.arraycopy((Object[])curEntry, 0, temp, 0, Math.min(((Object[])curEntry).length, repeat));
						temp[repeat] = childData;
					} else if (curEntry == null) {
						temp[repeat] = childData;
					} else {
						temp[repeat] = childData;
					}
					if (curEntry != null) {
						idc.setValue(temp);
					} else {
						idc.insertAfter(name, temp);
					}
				}
			}
		}
	}

	/**
	 * Other modes drop the error entirely, without counting it or marking the depth.
	 */
	void processError(String code, String message, int mode) {
		if (mode != NSField.PC_STRICT) {
			return;
		}
		_context.addError(code, new LocalizedMessage(ValidationMessageBundle.class, message, null));
		errorCount++;
		hasError[curDepth] = true;
	}

	public IData convert(XMLStreamReader input, IData output) {
		return null;
	}
	

	/**
	 * The key is the local name, or "local#uri" when the element has a namespace; example: <a
	 * xmlns="urn:x"/> gives "a#urn:x". Anything but an element raises a RuntimeException.
	 */
	private String makeKey(Object o) {
		if (o instanceof Element) {
			Node n = (Node)o;
			String nsuri = n.getNamespaceURI();

			if (nsuri == null || nsuri.isEmpty()) {
				return n.getLocalName();
			} else {
				return n.getLocalName()+ "#"+ nsuri;
			}
		}
		if (o instanceof OMElement) {
			OMElement n = (OMElement)o;
			String nsuri = n.getNamespaceURI();

			if (nsuri == null || nsuri.isEmpty()) {
				return n.getLocalName();
			} else {
				return n.getLocalName()+ "#"+ nsuri;
			}
		} 
		throw new RuntimeException("wrong type");
	}

	/**
	 * Same key format for attributes, matching the names looked up in the *attributes record.
	 */
	private String makeAttributeKey(Object o) {
		String nsuri;
		if (o instanceof Attr) {
			Attr attr = (Attr)o;
			nsuri = attr.getNamespaceURI();

			if (nsuri == null || nsuri.isEmpty()) {
				return attr.getLocalName();
			} else {
				return attr.getLocalName()+ "#"+ nsuri;
			}
		}
		if (o instanceof OMAttribute) {
			OMAttribute attr = (OMAttribute)o;
			nsuri = attr.getNamespaceURI();

			if (nsuri == null || nsuri.isEmpty()) {
				return attr.getLocalName();
			} else {
				return attr.getLocalName()+ "#"+ nsuri;
			}
		} 
		throw new RuntimeException("bad call 22");
	}

	/**
	 * Finds the global element definition for the element's qualified name in the doctype domain;
	 * without a domain there is no lookup.
	 */
	NSField getField(Object o) {
		if (_doctypeDomain == null) {
			return null;
		}
		if (o instanceof Element) {
			Element e = (Element)o;
			QName qn = QName.create(e.getNamespaceURI(), e.getLocalName());
			NSName n = SchemaDoctypeRegistry.resolve(qn, _doctypeDomain, 1);
			if (n == null) {
				return null;
			}
			return (NSField)_ns.getNode(n);
		}
		if (o instanceof OMElement) {
			OMElement e = (OMElement)o;
			QName qn = QName.create(e.getNamespaceURI(), e.getLocalName());
			NSName n = SchemaDoctypeRegistry.resolve(qn, _doctypeDomain, 1);
			if (n == null) {
				return null;
			}
			return (NSField)_ns.getNode(n);
		}
		throw new RuntimeException("bad call");
	}

	/**
	 * Prefers a global definition, where a role-11 record gives its first field; otherwise looks
	 * the element key up among the parent record's local elements.
	 */
	NSField getFormatField(NSField r, Object e) {
		NSField f = getField(e);
		if (f != null) {
			if (f.role() == 11) {
				return ((NSRecord)f).getField(0);
			}
			return f;
		}
		if (r instanceof NSRecord) {
			HashMap<String, NSField> map = ((NSRecord)r).getLocalElements();
			return map.get(makeKey(e));
		} 
		return null;
	}
	

	/**
	 * Steps through a list of sibling nodes one element at a time for the particle-matching code.
	 * For the current element it holds the key, metadata, definition and cached converted value.
	 * Every converted value is appended to fallBack under the element key, and metaInfo gets one
	 * entry per element reached, so reformatData can rebuild an untyped result.
	 */
	class ElementCursor {
		ArrayList<Object> nodes;
		/**
		 * Count of elements reached minus one; indexes metaInfo for the current element.
		 */
		int index;
		/**
		 * Position of the current node within nodes, counting non-element nodes too.
		 */
		int nodeIndex = -1;
		IData fallBack = newData();
		IDataCursor fbc = fallBack.getCursor();
		NSField nodeTypeRec;
		NSRecord parentRecord;
		/**
		 * Converted value of the current element; null until converted and reset on each step.
		 */
		private Object nodeValueP;
		boolean conforms;
		String nodeName;
		String prevNodeName;
		IData[] nodeMetaData;
		ArrayList<IData[]> metaInfo = new ArrayList<IData[]>();
		int curId;
		Object element;
		int depth;
		int mode;
		String lastName;
		String x;
		HashMap<String, Integer> partId = new HashMap<String, Integer>();
		NSField formatField;

		ElementCursor(ArrayList<Object> nodes, NSRecord parentRecord) {
			this.nodes = nodes;
			this.index = -1;
			this.parentRecord = parentRecord;
		}

		/**
		 * Moves to the next element, skipping text and other nodes. It assigns a new id,
		 * preprocesses metadata (pushing the element's namespace declarations), adds a metaInfo
		 * entry and looks up the definition. At the end of the list it clears element and returns
		 * null.
		 */
		Object getNextElement(int depth, int mode) {
			while (++nodeIndex < nodes.size()) {
				Object node = nodes.get(nodeIndex);
				if (node instanceof Element || node instanceof OMElement) {
					element = node;
					index++;  // actual index of element in elements
				} else {
					element = null;
					nodeName = "";
					continue;
				}
				// at this point, element is an element of some sort.
				nodeName =  makeKey(element);
				_context.setName(nodeName, depth);	
				id++;	// full element processing id.
				curId = id;
				if (element instanceof Node) {
					nodeMetaData = preProcessMetaData((Element)element, id);
				} else {
					nodeMetaData = preProcessOMMetaData((OMElement)element, id);
				}
				metaInfo.add(nodeMetaData);  // holds meta information throughout the particle consumption
				nodeTypeRec = getFormatField(parentRecord, element);
				this.depth = depth;
				this.mode = mode;
				nodeValueP = null;	// null out the deferred node value!!!
				return element;
			}
			element = null;
			return null;
		}

		/**
		 * Converts the current element and caches the value, so matching code can ask repeatedly
		 * while the fallback receives it once. A localFormat that isn't a reference overrides the
		 * looked-up definition.
		 */
		Object getDeferredNodeValue(int mode, boolean optional, NSField localFormat) {
			if (nodeValueP == null) {		
				NSField target = nodeTypeRec;
				if (localFormat != null && !(localFormat instanceof NSFieldRef) && !(localFormat instanceof NSRecordRef)) {
					target = localFormat;
				}
				// targets of field type 3 are converted untyped in PC_SKIP mode
				if (target == null || target.getType() != 3) {
					nodeValueP = getNodeValue(element, target, 
							nodeMetaData, curId, depth, mode, optional); 	
				} else {
					nodeValueP = getNodeValue(element, null /* new _any type */, 
							nodeMetaData, curId, depth, NSField.PC_SKIP, optional); 		
				}
				fbc.insertAfter(nodeName, nodeValueP);
			}
			return nodeValueP;
		}

		void setLocalFormat(NSField format) {
			formatField = format;
		}
		
		public String toString() {
			if (element == null) {
				return "--none-- " + index;
			}
			return element.toString() + " " + index;
		}
	}



	/**
	 * Type of the identity sentinel emptyMarker.
	 */
	class EmptyMarker {}

	boolean isEmptyArray(Object o) {
		if (! (o instanceof  Object[])) {
			return false;
		}
		return (((Object[])o).length == 0);
	}

	/**
	 * True only for an IData with no entries; null and non-IData values don't count as empty.
	 */
	boolean isEmptyIData(Object o) {
		if (o == null) {
			return false;
		}
		if (! (o instanceof  IData)) {
			return false;
		}
		IDataCursor idc = ((IData)o).getCursor();
		boolean res = idc.first();
		idc.destroy();
		return !res;
	}

	/**
	 * Example: "\n\t " counts as whitespace, and so does an empty string.
	 */
	boolean isWhiteSpace(String s) {
		return s.replace("\n", " ").replace("\r", " ").replace("\t", " ").trim().length() == 0;
	}

	IData newData() {
		return IDataFactory.create();
	}
	
	/**
	 * Keys an item "name#uri", or by the plain name when the namespace is null.
	 */
	void addItemAfter(IDataCursor idc, String nsuri, String ncname, Object value) {
		if (nsuri == null) {
			idc.insertAfter(ncname, value);
		} else {
			idc.insertAfter(ncname + "#" + nsuri, value);
		}
	}

	void addItemAfter(IDataCursor idc, String name, Object value) {
		idc.insertAfter(name, value);
	}

	/**
	 * Writes to standard output.
	 */
	void tracePrint(String s) {
		System.out.println(s);
	}
	
	/**
	 * Resolver for the namespace and domain, used to test xsi:type derivation and to find simple
	 * types; it stays null under the no-argument constructor.
	 */
	public SchemaResolver _schRes = null;
}
