package com.wm.app.b2b.server;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.buscontext.BusinessContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.text.UUID;

/**
 * used by InvokeState to hold the parts of the envelope used within the server
 * in an easy to access manner.
 */

public class EnvelopeData {
    // Envelope data
    /**
     * the actual envelope as given in the execute() call
     */
    protected IData _envelope;

    /**
     * the pushed activation (null if none supplied)
     */
    protected String _current_activation;

    /**
     * the BusinessContext object containing the parsed values of the
     * <code>businessContext strings</code>
     */
    protected BusinessContext _bus_context;

    /**
     * Default constructor, starts from an empty envelope
     */
    public EnvelopeData() {
        // The empty envelope keeps initialize() from handling a null _envelope; with no activation
        // or context present it pushes a freshly generated activation.
        this._envelope = IDataFactory.create();
        this.initialize();
    }

    /**
     * Constructor taking IData
     * 
     * @param envelope
     *            the IData of the envelope or null if non provided
     */
    public EnvelopeData(IData envelope) {
        // A fresh map is always created, so a null argument behaves like the default constructor.
        this._envelope = IDataFactory.create();
        // do a shallow copy on the envelope for faster processing.
        if (envelope != null) {
            // The copy is shallow: nested values stay shared with the caller's envelope, but
            // adding or removing top-level keys here does not touch it.
            IDataUtil.copy(envelope, this._envelope);
        }
        this.initialize();
    }

    /**
     * Constructor takes EnvelopeData, mainly used for thread forking (parallel
     * and async)
     * 
     * @param envelope_data
     *            what to carry to a new thread
     */
    public EnvelopeData(EnvelopeData envelope_data) {
        // A non-null source is copied field by field and initialize() is not run, so no activation
        // is pushed or regenerated for the forked thread.
        if (envelope_data != null) {
            // copy strings
            if (envelope_data._current_activation != null) {
                this._current_activation = new String(
                        envelope_data._current_activation);
            } else {
                // A missing activation becomes an empty string, not null, in the copy.
                this._current_activation = new String();
            }

            // copy bus context
            if (envelope_data._bus_context != null) {
                // Each thread gets its own BusinessContext, so pushes and pops after a fork do not
                // reach the source.
                this._bus_context = new BusinessContext(
                        envelope_data._bus_context);
            } else {
                this._bus_context = new BusinessContext();
            }

            // copy envelope for faster processing
            this._envelope = IDataFactory.create();
            // If the source has no envelope, the copy still gets an empty map, so _envelope is
            // never null after this constructor.
            if (envelope_data._envelope != null) {
                IDataUtil.copy(envelope_data._envelope, this._envelope);
            }
        } else {
            // A null source falls through to initialize() with _envelope unset, so the static
            // accessors see a null envelope and a new activation is generated and pushed.
            this.initialize();
        }
    }

    /**
     * initializes the EnvelopeData object various data members from the
     * envelope. This could be from a new execution or a restore via a
     * continuation. The various members are: _bus_context and
     * _current_activation.
     */
    public void initialize() {
        // initialize!
        this._current_activation = new String();

        // create our buscontext
        this._bus_context = new BusinessContext();

        // get the activation
        this._current_activation = EnvelopeData
                .getActivationFromEnvelope(this._envelope);

        // set the bus context from the envelope
        this.extractStackFromBusinessContext();

        // see if there is a push_activation
        String cur_stack_activation = EnvelopeData
                .getCurrentActivationFromStack(this._bus_context
                        .getActivationStack());

        // An empty activation string counts as absent, just as null does.
        if ((this._current_activation == null)
                || (this._current_activation.length() < 1)) {
            // no activation given, let's see if we can get it from the bus stack
            if (cur_stack_activation != null) {
                // Adopting the stack's top avoids pushing a duplicate of an activation that is
                // already current.
                this._current_activation = cur_stack_activation;
            } else {
                // we have nothing, generate a new one
                this.pushActivation();
            }
        } else {
            // given a push activation, find out if it is different from the
            // stack
            if (!this._current_activation.equals(cur_stack_activation)) {
                // The envelope activation is pushed without the prefix because it was given by the
                // caller, not generated here.
                this.pushActivation(this._current_activation, false);
            }
        }
    }

    /**
     * extractStackFromBusinessContext
     * extracts the _bus_context from the
     * <code>_envelope.businessContext</code> string.
     * 
     */
    public void extractStackFromBusinessContext() {

        // get _business_context from envelope
        String activation_stack = null;
        // Null when the envelope is null or its businessContext entry is missing or empty; the
        // parser then receives null.
        String business_context = EnvelopeData
                .getBusinessContextFromEnvelope(this._envelope);

        // set _bus_context from business context string
        this._bus_context.setBusinessContextFromString(business_context);
    }

    /**
     * static accessor
     */
    public static String getActivationFromEnvelope(IData envelope) {
        // A null envelope is treated the same as one with no activation.
        if (envelope == null) {
            return null;
        }
        IDataCursor cur = envelope.getCursor();
        String activation = IDataUtil.getString(cur, "activation");
        cur.destroy();
        // An empty value is normalized to null so callers only need a null check.
        if ((activation == null) || (activation.length() < 1)) {
            return null;
        }
        return activation;
    }

    /**
     * static accessor
     */
    public static String getBusinessContextFromEnvelope(IData envelope) {
        // Follows the same rules as getActivationFromEnvelope: null envelope, missing key or empty
        // string all give null.
        if (envelope == null) {
            return null;
        }
        IDataCursor cur = envelope.getCursor();
        String businesscontext = IDataUtil.getString(cur, "businessContext");
        cur.destroy();
        if ((businesscontext == null) || (businesscontext.length() < 1)) {
            return null;
        }
        return businesscontext;
    }

    /**
     * uses _bus_context to generate the buscontext string holding the
     * audit stacks and the pushed activations
     * 
     */
    public String generateBusinessContext() {
        return this._bus_context.generateBusinessContext();
    }

    public String[] getAuditContextArray() {
        return this._bus_context.getAuditContextArray();
    }

    public String[] getAuditedContextArray() {
        return this._bus_context.getAuditedContextArray();
    }

    /**
     * static accessor
     */
    public static String getCurrentActivationFromStack(String activation_stack) {
        return BusinessContext
                .getCurrentActivationFromStack(activation_stack);
    }

    /**
     * return the current activation
     */
    public String getCurrentActivationID() {
        // Read from the stack, not from _current_activation, so it reflects pops that do not
        // update that field.
        return BusinessContext
                .getCurrentActivationFromStack(this._bus_context
                        .getActivationStack());
    }

    /**
     * pushActivation() pushes a newly generated activation onto the stack,
     * also stashes the new current activation in _current_activation.
     * Returns: the added activation or null if none added
     */
    public String pushActivation() {
        // The generated ID already carries the wm6 marker, and it is then pushed with to_prefix
        // set to true.
        String activation = EnvelopeData.generateActivation();
        return this.pushActivation(activation, true);
    }

    /**
     * pushActivation() pushes the given activation onto the stack, also
     * stashes the new current activation in _current_activation.
     * Returns: the added activation or null if none added
     */
    public String pushActivation(String activation) {
        return this.pushActivation(activation, true);
    }

    /**
     * pushActivation() pushes ID as the _current_activation with specified for
     * ISGenerated hook
     * 
     * @param activation_id
     *            -> the activation to add to the stack
     * @param to_prefix
     *            -> if the activation should get prefixed 
     * @return
     *  the added activation or null if none added
     */
    public String pushActivation(String activation_id, boolean to_prefix) {
        String added_activation = this._bus_context.pushActivation(
                activation_id, to_prefix);
        // _current_activation changes only when the push really added something, so a refused push
        // leaves the old value.
        if ((added_activation != null) && (added_activation.length() > 0)) {
            this._current_activation = added_activation;
        }
        return added_activation;
    }

    /**
     *  popActivation() pops the activation at the end of the stack Returns:the
     * string popped or null if none removed
     */
    public String popActivation() {
        // _current_activation is not updated here, so it can keep the popped value;
        // getCurrentActivationID() reads the stack instead.
        return this._bus_context.popActivation();
    }

    /**
     * return an activation based on auditruntime Returns:the audit active
     * activation or newly generated uuid
     */
    public static String generateActivation() {
        // Every result starts with "wm6", which isISGenerated() then recognizes.
        String activation = null;

        IAuditRuntime auditRuntime = null;
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            auditRuntime = state.getAuditRuntime();
        }
        if (auditRuntime != null) {
            // The innermost audit context is reused when there is one, so activation and audit
            // trail share an ID; for example, stack [a, b] gives "wm6b".
            String[] ctx = auditRuntime.getContextStack();
            if ((ctx != null) && (ctx.length > 0)) {
                // return last ID on stack
                activation = "wm6" + ctx[ctx.length - 1];
            } else
                // return new ISGenerated ID
                activation = "wm6"
                        + UUID.generate();
        } else
            // return first pushed ISGenerated ID
            activation = "wm6"
                    + UUID.generate();
        // Never null: every branch assigns a prefixed value.
        return activation;
    }

    /**
     * updates the _current_activation*
     * 
     * @param activation
     *            what to use unless its empty or reflects the current activation
     * @return	return the id newly added to the stack or null if activation is
     * the same as the current activation
     */
    public String updateActivation(String activation) {
	
        // Empty input is ignored, and null means nothing was pushed.
        if ((activation == null) || (activation.length() < 1)) {
            return null;
        }
        // compare given activation to current
        String current_activation = this.getCurrentActivationID();
        // return null if activations are the same, otherwise return newly added
        // id
        if (activation.equals(current_activation)) {
            // Returning null on a match keeps repeated updates with the same ID from growing the
            // stack.
            return null;
        } else {
            return this.pushActivation(
                    activation);
        }
    }

    /**
     *  Set the internal audit context from an IAuditRuntime
     * 
     * @param audit_runtime
     *            the audit runtime
     */
    public void setAuditContextStackFromAuditRuntime(
            IAuditRuntime audit_runtime) {
        // With no runtime the business context keeps whatever stacks it already had.
        if (audit_runtime == null) {
            return;
        }

        // An empty context stack gets one pushed context first, so the saved audit stack is never
        // empty.
        String[] audit_array = audit_runtime.getContextStack();

        if (audit_array.length == 0) {
            // create a new context stack
            audit_runtime.pushContext();
            audit_array = audit_runtime.getContextStack();
        }
        // set the standard context stack
        this.setAuditContextStack(audit_array);

        // set the audited context stack as well

        audit_array = audit_runtime.getAuditedContextStack();
        this.setAuditedContextStack(audit_array);
    }

    /**
     * pushes the given contexts onto the saved audit stack
     * 
     * @param audit_array
     *            The audit stack
     */
    public void setAuditContextStack(String[] audit_array) {
        this._bus_context.setAuditContextStack(audit_array);
    }

    /**
     * set the AuditedContextStack
     * 
     * @param audit_array
     *            The array contexts which were audited
     */
    public void setAuditedContextStack(String[] audit_array) {
        this._bus_context.setAuditedContextStack(audit_array);
    }

    /**
     * isISGenerated(String activation) checks if the activation passed has an
     * ISGenerated hook to it
     *  
     * @param activation
     *            The string to check
     * ret true if the activation had a isgenerated hook
     */
    public static boolean isISGenerated(String activation) {
        // Null and empty strings give false rather than throwing.
        if (activation != null && activation.length() > 0) {
            return activation.startsWith("wm6");
        }
        return false;
    }

    /**
     * Generate the business context string from the passed invoke state:
     * gets the audit runtime from the invoke state, copies its context stacks
     * and generates the business context string.
     * 
     * @param state
     *            The invoke state at the time we are going to generate
     * @return
     * the businesscontext for the audit, or null if no state is given
     *            
     */
    public String createBusinessContext(InvokeState state) {
        IAuditRuntime audit_runtime = null;
        if (state == null) {
            return null;
        }

        // get auditruntime from invoke state
        audit_runtime = state.getAuditRuntime();

        // if auditruntime is null, get one
        if (audit_runtime == null) {
            // If the runtime cannot be created, the code continues with null;
            // setAuditContextStackFromAuditRuntime then returns early and the existing stacks are
            // encoded.
            try {
                audit_runtime = state.initializeAuditRuntime();
            } catch (AuditException ex) {
                // ignored; continue without an audit runtime
            }
        }

        // set the context stacks into the business context
        this.setAuditContextStackFromAuditRuntime(audit_runtime);

        // now that we've captured the context stack, generate the bus context
        return generateBusinessContext();
    }

    /**
     * sets the current process section
     *  
     * @param process_section
     *            the section name
     */
    public void setProcessSection(String process_section) {
        this._bus_context.setProcessSection(process_section);
    }

    /**
     * return the current process section
     *  
     * @return the current process
     */
    public String getProcessSection() {
        return this._bus_context.getProcessSection();
    }

}
