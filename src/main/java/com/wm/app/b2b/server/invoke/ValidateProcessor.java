package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.ValidatorOptions;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * If a service is marked as to perform schema validation on input
 * or output this processor (inv proc) performs the same.
 *
 */
public class ValidateProcessor
        implements InvokeChainProcessor {

    /**
     * Direction selectors for validateData; they choose the input or output validator options and
     * signature record.
     */
    private static final int VALIDATE_IN = 0;
    private static final int VALIDATE_OUT = 1;
    /**
     * Shared by all instances, so the startup log entry is written once.
     */
    static boolean running;

    public ValidateProcessor() {
        init();
    }

    static synchronized void init() {
        if (running) return;

        JournalLogger.logInfo(20, 25);
        running = true;
    }

    /**
     * Performs validation of input of the services
     * if mandated by the service and call the rest of the processors
     * in the chain.
     *
     * @see ValidateProcessor#validateData
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status)
            throws ServerException {

        // Input is checked before any later processor runs; a failure throws and the service is
        // never called.
        validateData(se, pipeline, VALIDATE_IN);

        if (chain.hasNext()) {
            ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
        }

        // Output is checked only if no processor recorded an exception, since a failed run has no
        // output to validate.
        validateData(se, pipeline, VALIDATE_OUT, status);

    }

    /**
     * Perform the data validation. Skip it if an exception
     * was already recorded by a processor in the chain.
     *
     * @param data -
     * @throws ServerException
     */
    private static void validateData(NSService se, IData data, int opt, ServiceStatus status)
            throws ServerException {
        // A recorded exception means the output is not meaningful, so validation is skipped rather
        // than reporting a second error.
        if (status.getException() != null) return;
        validateData(se, data, opt);
    }

    /**
     * Does the processing
     *
     * @param data -
     * @throws ServerException
     */
    private static void validateData(NSService se, IData data, int opt)
            throws ServerException {

        NSRecord nsr;
        ValidatorOptions vtorOpts;
        Validator vtor;
        boolean valid;
        boolean inOpt = (opt == VALIDATE_IN);
        int vo;

        // Only the value 2 turns validation on; any other value skips it for this direction.
        vo = inOpt ? se.getInputValidatorOptions() : se.getOutputValidatorOptions();

        // 2 means validation is switched on for this direction
        if (vo == 2) {
            nsr = inOpt ? se.getSignature().getInput() : se.getSignature().getOutput();
            vtorOpts = Validator.getDefaultOptions();
            vtor = Validator.create(data, nsr, vtorOpts);
            vtor.setLocale(InvokeState.getCurrentLocale());
            IData val;
            try {
                val = vtor.validate();
            } catch (Exception e) {
                // Errors raised by the validator itself become a ServiceException, so callers deal
                // with a single exception type.
                throw new ServiceException(e);
            }
            IDataCursor ic = val.getCursor();
            // A result without an isValid entry counts as invalid.
            valid = false;
            if (ic.first("isValid")) {
                valid = IDataUtil.getBoolean(ic);
            }
            ic.destroy();
            if (!valid) {
                // Substitution values for the message: the full service name, then the validation
                // messages.
                Object[] subs = new Object[2];
                subs[0] = se.getNSName().getFullName();
                subs[1] = FlowInvoke.getValidationMsgs(val);
                throw new ServiceException(FlowExceptionBundle.class,
                        inOpt ? FlowExceptionBundle.FAILED_INPUT_VALIDATION : FlowExceptionBundle.FAILED_OUTPUT_VALIDATION,
                        "",
                        subs);
            }
        }
    }
}
