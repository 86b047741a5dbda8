package com.wm.app.buscontext;

import com.zallador.lang.ArrayExt;
import com.zallador.lang.StringExt;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
Business context representation used for activation identification.
The business context is serialized using the pattern:

<code>IS_prefix:Audit-Contexts:Activation-Stack:Process-Section:Reserved-Section:Audited-Contexts</code>

The IS_prefix is currently wm6.<br>
The Activation-stack is a list of activation id strings. The latest
activation id in the chain is at the head of the string.
Process-section is used to carry any process context. There are no imposed
structure or format for this section.
<br>
Audit-Contexts is a list of a maximum of 3 audit contextid strings separated
by a ':'. Index 0 should always be the root audit context id. Index 1 the parent and
index 2 the local context id.<br>
Unused values MUST still have the separator ':' <br>
*/
public class BusinessContext {
	public static final String IS_PREFIX = "wm6";
	public static final String IS_61_RESERVED = "IS_61";
	public static final String FIELD_SEPARATOR = ":";
	public static final String AUDIT_SEPARATOR = ":";
	public static final String ACTIVATION_SEPARATOR = ":";
	public static final String ACTIVATION_PREFIX = "wm6";
	public static final String SEPARATOR_CONVERT_CHAR = "\\s";
	public static final String SPECIAL_CHAR = "\\";
	public static final String SPECIAL_CONVERT_CHAR = "\\\\";
	
	protected String _protocol;
	protected String _activation_stack;
	protected String _audit_contexts;
	protected String _audited_contexts;
	protected String _process_section;
	protected String _reserved;
    
    public static String[] source_pattern  = new String[] { FIELD_SEPARATOR,SPECIAL_CHAR };
    public static String[] replace_pattern = new String[] { SEPARATOR_CONVERT_CHAR,SPECIAL_CONVERT_CHAR};

	public BusinessContext() {
		
	}
	
	//Populate using the serialized Business Info text
	public BusinessContext(String business_context) {
		setBusinessContextFromString(business_context);
	}	
	
	public BusinessContext(BusinessContext business_context) {
		init();
		
		if(null != business_context) {
			if(null != business_context._activation_stack)
				_activation_stack = business_context._activation_stack;
			
			if(null != business_context._audit_contexts)
				_audit_contexts = business_context._audit_contexts;
			
			if(null != business_context._audited_contexts)
				_audited_contexts = business_context._audited_contexts;
			
			if(null != business_context._protocol)
				_protocol = business_context._protocol;
			
			if(null != business_context._process_section)
				_process_section = business_context._process_section;
			
			if(null != business_context._reserved)
				_reserved = business_context._reserved;
		}
	}
	
	final void init()
	{
		_activation_stack		= "";
		_audit_contexts			= "";
		_audited_contexts		= "";
		_protocol				= "";
		_process_section		= "";
		_reserved				= "";
	}
	
	/**
	 * Fields not present in the text keep their current values, which stay null when the
	 * no-argument or String constructor was used. An empty field is read as empty and keeps every
	 * later field in its place.
	 */
	public final void setBusinessContextFromString(String business_context) {
		if (StringExt.isEmpty(business_context)) return;
		// Text without the wm6 prefix is ignored and leaves the object unchanged.
		if (business_context.startsWith(IS_PREFIX)==false) return;
		StringTokenizer tokenstring = new StringTokenizer(business_context, FIELD_SEPARATOR, true);
		if (tokenstring.hasMoreTokens()) {
			_protocol = decodeNextToken(tokenstring);
			if (tokenstring.hasMoreTokens()) {
				_audit_contexts = decodeNextToken(tokenstring);
				if (tokenstring.hasMoreTokens()) {
					_activation_stack = decodeNextToken(tokenstring);
					if (tokenstring.hasMoreTokens()) {
						_process_section = decodeNextToken(tokenstring);
						if (tokenstring.hasMoreTokens()) {
							_reserved = decodeNextToken(tokenstring);
						}
					}
				}
			}
		}
		// A reserved field that is absent or lacks the IS_61 marker means the audit field still
		// uses the older ordering. _reserved can be null here because a parsed string may stop
		// before the fifth field.
		if (_reserved==null || !_reserved.startsWith(IS_61_RESERVED)) {
			// detect pre-61 BC. It only has a single field auditcontexts containing upto 3 ctxids
			cleanPre61AuditContextStack();
		}
        // The audited contexts are the sixth token, read only after the reordering above. The
        // reordering touches _audit_contexts alone.
        if (tokenstring.hasMoreTokens()) {
			_audited_contexts = decodeNextToken(tokenstring);
        }
	}
    
    private final String decodeNextToken(StringTokenizer st) {
        // A separator read in place of a field ends an empty field; a field's own separator is
        // skipped.
        String token = st.nextToken();
        if (FIELD_SEPARATOR.equals(token)) return "";
        if (st.hasMoreTokens()) st.nextToken();
        return decode(token);
    }
	
	/** Rearranges the Audit Context stack of a pre-6.1 Business Context as per the
	 * new Audit Contexts order. The method is a best effort and may not always
	 * be accurate.
	 */
	protected final void cleanPre61AuditContextStack()
	{
		// Reads the stored, still-encoded field. Its ':' separators split the ids, while an
		// encoded ':' inside an id appears as "\s".
		String[] auditContextArray = getAuditContextArray();

		if(false == ArrayExt.isEmpty(auditContextArray))
		{
			ArrayList<String> newStack = new ArrayList<String>(3);
			
			if(1 == auditContextArray.length)
			{
				newStack.add(auditContextArray[0]);
			}
			else if(2 == auditContextArray.length)
			{
				if(auditContextArray[0].equals(auditContextArray[1]))
				{
					newStack.add(auditContextArray[0]);
				}
				else
				{
					newStack.add(auditContextArray[0]);
					newStack.add(auditContextArray[1]);
				}
			}
			else if(3 == auditContextArray.length)
			{
				// A third id equal to the second is a duplicate and is dropped, so a,b,b becomes
				// a:b:. Otherwise the last two swap places, so a,b,c becomes a:c:b:.
				if(auditContextArray[2].equals(auditContextArray[1]))
				{
					newStack.add(auditContextArray[0]);
					newStack.add(auditContextArray[1]);
				}
				else
				{
					newStack.add(auditContextArray[0]);
					newStack.add(auditContextArray[2]);
					newStack.add(auditContextArray[1]);
				}
			}

			// Each id is followed by a separator, so the result ends in ':'. Tokenizing ignores
			// that trailing separator.
			if(false == newStack.isEmpty())
			{
				StringBuffer buffer = new StringBuffer();
				for (String str: newStack)
				{
					buffer.append(str);
					buffer.append(AUDIT_SEPARATOR);
				}
				_audit_contexts = buffer.toString();
			}
		}				
	}
	
	public String generateBusinessContext() {
		// Protocol
		StringBuffer buffer = new StringBuffer(encode(IS_PREFIX));
		buffer.append(FIELD_SEPARATOR);
		// Audit-Contexts
		buffer.append(encode(_audit_contexts));
		buffer.append(FIELD_SEPARATOR);
		// Activation-Stack
		buffer.append(encode(_activation_stack));
		buffer.append(FIELD_SEPARATOR);
		// Process-Section
		buffer.append(encode(_process_section));
		buffer.append(FIELD_SEPARATOR);
		// Reserved-Section 
		if (!_reserved.startsWith(IS_61_RESERVED)) {
			buffer.append(encode(IS_61_RESERVED+_reserved));
		} else {
			buffer.append(encode(_reserved));
		}
		buffer.append(FIELD_SEPARATOR);
		// Audited-Contexts
		buffer.append(encode(_audited_contexts));
		return buffer.toString();
	}
	
	/** Returns the current activation Id from a given Activation Stack String
	 * @param activation_stack
	 * @return <code>String</code> containing the active (most recent) activation Id
	 */
	public static String getCurrentActivationFromStack(String activation_stack){
		// Null for an empty stack. Otherwise the head token, because pushActivation puts the
		// newest id first.
		String current_activation = null;
		if (StringExt.isEmpty(activation_stack)) return current_activation;
		StringTokenizer tokenstring = new StringTokenizer(activation_stack, ACTIVATION_SEPARATOR);
		if (tokenstring.hasMoreTokens()) {
			current_activation = decode(tokenstring.nextToken());
		}
		return current_activation;
	}

	/** Adds a new activation to the activation stack.
	 * @param activation is a <code>String</code> containing the Activation to push.
	 * @return <code>String</code> containing the activation.
	 */
	public String pushActivation(String activation,boolean to_prefix) {
		// The id is encoded before it is stored, so a ':' inside it cannot split the stack. The
		// prefix check therefore runs on the encoded form.
		String activation_to_add = encode(activation);
		if (!StringExt.isEmpty(activation_to_add)) {
			if (!activation_to_add.startsWith(IS_PREFIX) && to_prefix) {
				StringBuilder sb = new StringBuilder(activation_to_add);
				sb.insert(0, ACTIVATION_PREFIX);
				activation_to_add = sb.toString();
			}
			if (StringExt.isEmpty(_activation_stack)) {
				_activation_stack = activation_to_add;
            } else {
                StringBuilder sb =
                    new StringBuilder(activation_to_add);
                sb.append(ACTIVATION_SEPARATOR);
                sb.append(_activation_stack);
                _activation_stack = sb.toString();
            }
		}
		// The caller gets the stored form decoded, including any added wm6 prefix. Nothing is
		// pushed when the encoded id is empty.
		return decode(activation_to_add);
	}
	
	/** Removes an activation from the activation stack and returns it.
	 * The last (root) activation is never removed.
	 * @return <code>String</code> containing the most recently added activation.
	 */
	public String popActivation() {
		String pop_activation = null;
		if (!StringExt.isEmpty(_activation_stack)) {
			StringTokenizer tokenstring = new StringTokenizer(_activation_stack, ACTIVATION_SEPARATOR);
			// A stack with a single token is left as it is, and the method then returns null.
			if (tokenstring.countTokens() > 1) { 
				pop_activation = tokenstring.nextToken();
				String temp_string =_activation_stack;
				int index = temp_string.indexOf(ACTIVATION_SEPARATOR);
				if (index > -1) {
					// Only the head token and its separator are cut. For "x:y:z" the stack becomes
					// "y:z" and the method returns x.
					_activation_stack = temp_string.substring(index + ACTIVATION_SEPARATOR.length());
				}
			}
		}
		return decode(pop_activation);
	}


	/** Sets the audit context stack from an array.
	 * @param audit_array <code>String</code> array of size 1 to 3. 
	 * Extra slots are generally ignored or processed as error states.
	 */
	public void setAuditContextStack(String[] audit_array) {
		_audit_contexts = contextArrayToString(audit_array);
	}

	/** Sets the audited context stack from an array.
	 * @param audit_array <code>String</code> array of size 1 to 3. 
	 * Extra slots are generally ignored or processed as error states.
	 */
	public void setAuditedContextStack(String[] audit_array) {
		_audited_contexts = contextArrayToString(audit_array);
	}

    private String contextArrayToString(String[] audit_array) {
        // Returns null for a null or empty array, which clears the stored field.
        if (ArrayExt.isEmpty(audit_array)) return null; 
        String[] auditIDs = new String[3];
			//index 0 ROOT
        int rootctx = 0;
			//index 1 PARENT
        int parentctx = -1;
			//index 2 LOCAL
        int currctx = audit_array.length-1;
        // Slots 1 and 2 are filled only when the array has at least three entries. For longer
        // arrays they take the last two entries, so {a,b,c,d} gives a:c:d. A two-entry array keeps
        // only its first entry.
        if (audit_array.length>1) parentctx = audit_array.length-2;
        if (audit_array[rootctx]==null) {
            auditIDs[0]="";
        } else {
            auditIDs[0] = audit_array[rootctx];
        }
        if (parentctx>=1) {
            if (audit_array[parentctx]==null) {
                auditIDs[1]="";
            } else {
                auditIDs[1] = audit_array[parentctx];
            }
        }
        if (currctx>=2) {
            if (audit_array[currctx]==null) {
                auditIDs[2]="";
            } else {
                auditIDs[2] = audit_array[currctx];
            }
        }
        // An unfilled slot is null, and StringBuffer appends it as the text "null". {a} therefore
        // becomes "a:null:null", which contextArrayFromString filters out again.
        StringBuffer buffer = new StringBuffer(auditIDs[0]);
        buffer.append(AUDIT_SEPARATOR);
        buffer.append(auditIDs[1]);
        buffer.append(AUDIT_SEPARATOR);
        buffer.append(auditIDs[2]);
        return buffer.toString();
    }
    
    /** Gets the audit context array from the audit context stack.
	 *      Note that the index numbers for this array may not match
	 *      the indices in the generation context strings.
	 * @return An array of <code>String</code> with length 1..3, or null if empty
	 */
	public final String[] getAuditContextArray() {
        if (StringExt.isEmpty(_audit_contexts)) return null;
        return contextArrayFromString(_audit_contexts);
	}
    
    /** Gets the audited context array from the audited context stack.
	 *      Index 0 is the root context, index 1 parent and index 2 local.
	 * @return An array of <code>String</code> with length 1..3, or null if empty
	 */
	public String[] getAuditedContextArray() {
        if (StringExt.isEmpty(_audited_contexts)) return null;
        return contextArrayFromString(_audited_contexts);
	}
    
    private final String[] contextArrayFromString(String contextIDs) {
        int i;
        ArrayList<String> auditIds = new ArrayList<String>(3);
        StringTokenizer tokenstring = new StringTokenizer(contextIDs, AUDIT_SEPARATOR);
			//expecting token[0] to be root audit id
			//expecting token[1] to be parent id
			//expecting token[2] to be local id
        if (tokenstring!=null) {
			// i only advances when a token is kept. The loop stops after three kept ids, or
			// earlier if the tokens run out.
			for (i=0; tokenstring.hasMoreTokens() && i < 3;)
			{	
                String context = tokenstring.nextToken();
				// Skips the "null" text written for unused slots by contextArrayToString.
				if (context != null && !"null".equals(context))
				{
                    auditIds.add(i++,context);				
                }
			}
		}		
        // Null when no usable id was found, so callers never receive an empty array.
        return auditIds.isEmpty() ? null : auditIds.toArray(new String[auditIds.size()]);
    }
	
	/** Sets an audit context stack from a hierarchically serialized string
	 * @param audit_contexts <code>String</code> audit contexts list in the standard
	 * &lt;description string &gt;:&lt;instance id&gt; pattern.
	 */
	public void setAuditContexts(String audit_contexts) {
		_audit_contexts = (audit_contexts == null ? "" : audit_contexts);
	}
	
	/** Returns a hierarchically serialized audit context stack
	 * @return String in the standard &lt;description string &gt;:&lt;instance id&gt;
	 *         pattern for other document id variations.
	 */
	public String getAuditContexts() {
		return _audit_contexts;
	}
	
	/** Returns a hierarchically serialized audited context stack
	 * @return String in the standard &lt;description string &gt;:&lt;instance id&gt;
	 *         pattern for other document id variations.
	 */
	public String getAuditedContexts() {
		return _audited_contexts;
	}
	
	
	/** Sets the activation stack from a list of activation Id strings.
	 * Any previous activation stack information will be lost.
	 * @param activation_stack is a hierarchically serialized stack with any latest 
	 * information as the top of the stack.
	 */
	public void setActivationStack(String activation_stack) {
		_activation_stack = (activation_stack == null ? "" : activation_stack); 
		
	}

	/** Gets the activation stack from the business context structure
	 * @return String containing the activation stack list.
	 */
	public String getActivationStack() {
		return _activation_stack;
	}
	/** Sets the process section for the business context contained
	 * in this object.
	 * @param process_section is a section for passes to the user of the context
	 * no formatting or validation requirements are enforced on this field.
	 */
	public void setProcessSection(String process_section) {
		_process_section = (process_section == null ? "" : process_section);		
	}
	
	/** Returns the process section from this businesscontext object.
	 * @returns String which is the process section.
	 */
	public String getProcessSection() {
		return _process_section;
	}
	
	/** Sets the reserved section for the business context contained
	 * in this object.
	 * @param reserved is a section is reserved for future/internal use 
	 * Setting this section will destroy any existing information.
	 */
	public void setReservedSection(String reserved) {
		_reserved = (reserved == null ? "" : reserved);		
	}
	
	/** Returns the reserved section in the businesscontext object.
	 * @returns String which is the contents of the reserved section.
	 */
	public String getReservedSection() {
		return _reserved;
	}
	
	// Utility function looks for all instances of the source_pattern array list
	// and makes the 1 to 1 exchange of those elements. This function works very
	// well for simple exchanges where no double replacement is possible (A->B->C)
	// returns null if something went wrong.
	public static String replace (String source_string, String[] source_pattern, 
			String[] replace_pattern){
		// Returns null for an empty source as well as for bad patterns. decode of "" therefore
		// gives null too.
		if (StringExt.isEmpty(source_string) ||
			ArrayExt.isEmpty(source_pattern) ||
			ArrayExt.isEmpty(replace_pattern) ||
			source_pattern.length != replace_pattern.length){
			return null;
		}
		StringBuffer buffer= new StringBuffer(source_string);
		int index = 0;
		int replace_index = 0;
		
		// index walks the unchanged source_string while replace_index tracks the same position in
		// buffer. The two drift apart whenever a match changes length.
		while (index < source_string.length()) {
			for (int count = 0; count < source_pattern.length; count++) {
				if (source_string.charAt(index)==source_pattern[count].charAt(0)) {
					// make sure the pattern matches
					boolean pattern_matched = true;
					for (int itr = 1; itr < source_pattern[count].length(); itr++) {
						if (index+itr>=source_string.length() || 
								source_pattern[count].charAt(itr)!=
								   source_string.charAt(index+itr)) {
							pattern_matched = false;
							break;
						}
					}
					if (pattern_matched) {
						// For "a:b" with the encode patterns, the ':' at index 1 becomes "\s" and
						// the result is "a\sb". replace_index then moves one further than index.
						buffer.replace(replace_index, replace_index+source_pattern[count].length(), replace_pattern[count]);
						// Jumps past the matched text so that replaced characters are never
						// matched again. Without this jump, decoding "\\s" would not give back
						// "\s".
						index = index + source_pattern[count].length() - 1;
						replace_index = replace_index + replace_pattern[count].length()-1;
						break;
					}
				}
			}
			index++;
			replace_index++;
		}
		return buffer.toString();
	}

	//encodes a String to handle the ':' character as well as the '\' character
	public static String encode(String string_to_encode) {
		// ':' becomes "\s" and '\' becomes "\\". Escaping '\' keeps decode from reading an
		// original "\s" as an encoded separator. An empty string stays empty.
		return (StringExt.isEmpty(string_to_encode) ? string_to_encode : replace(string_to_encode, source_pattern,replace_pattern));
	}	
	//decodes a string produced by encode
	public static String decode(String string_to_decode) {
		// Scans left to right and takes the first pattern that matches at each position, which
		// reverses encode exactly.
		return (string_to_decode == null ? null : replace(string_to_decode,replace_pattern,source_pattern));
	}	
	
	/** Rerturn the activation stack as an array of strings.
	 * @return An array of <code>String</code> that contains the activation stack
	 */
	public String[] getActivationStackArray() {
		String[] activation_array = null;
		if (StringExt.isEmpty(_activation_stack)) return activation_array;
		
		// Tokens are decoded one by one. Index 0 is the most recent activation.
		StringTokenizer tokenstring = new StringTokenizer(_activation_stack, ACTIVATION_SEPARATOR);
		int token_count = tokenstring.countTokens();
		activation_array = new String[token_count];
		for (int index = 0; index < token_count; index++) {
			activation_array[index] = decode(tokenstring.nextToken());
		}

		return activation_array;
	}
	
	public void setActivationStack(String[] activation_array){
		// A null or empty array leaves the existing stack untouched, unlike
		// setActivationStack(String), which resets to "".
		if (ArrayExt.isEmpty(activation_array)) return;
		
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < activation_array.length; index++) {
			String actstr = activation_array[index];
			if(index>0) sb.append(ACTIVATION_SEPARATOR);
            // Each id is encoded so that its own ':' characters are not read as stack separators.
            sb.append(encode(actstr));
		}
		setActivationStack(sb.toString());
	}
}
