package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * A service of the namespace: its implementation type, its signature (or the specification
 * that gives it one), its audit settings and the validation options of its input and output.
 * Subclasses run it.
 */
public abstract class NSService extends NSNode
{
    public static final NSType TYPE = NSType.create("service");

    /** Audit option: never audit, audit per the settings, or leave it to the server. */
    public static final int AUDIT_NEVER = 0;
    public static final int AUDIT_SETTINGS = 1;
    public static final int AUDIT_DEFAULT = 2;

    protected NSServiceType serviceType;
    protected NSSignature signature;
    protected NSName specification;
    protected int auditOption = AUDIT_NEVER;
    protected AuditSettings auditSettings = new AuditSettings();
    /** Validation of input and output: 2 means validate, anything else does not. */
    protected int inputValidatorOptions;
    protected int outputValidatorOptions;

    protected NSService()
    {
        super();
        nodeType = TYPE;
    }

    protected NSService(Namespace ns, NSName name, NSServiceType type)
    {
        super(ns, name, TYPE);
        serviceType = type;
    }

    /** The qualified name the service is known by in SOAP messages; null when it has none. */
    public com.wm.util.QName getUniversalName()
    {
        return null;
    }

    public NSServiceType getServiceType()
    {
        return serviceType;
    }

    public void setServiceType(NSServiceType t)
    {
        serviceType = t;
    }

    /**
     * The signature: the specification's when the service has one and it is in the namespace,
     * otherwise the service's own.
     */
    public NSSignature getSignature()
    {
        if (specification != null && ns != null) {
            NSNode n = ns.getNode(specification);
            if (n instanceof NSService && n != this) {
                NSSignature s = ((NSService) n).getSignature();
                if (s != null)
                    return s;
            }
        }
        return signature;
    }

    public void setSignature(NSSignature sig)
    {
        signature = sig;
    }

    public NSName getSpecification()
    {
        return specification;
    }

    public void setSpecification(NSName spec)
    {
        specification = spec;
    }

    public int getAuditOption()
    {
        return auditOption;
    }

    public void setAuditOption(int option)
    {
        auditOption = option;
    }

    public AuditSettings getAuditSettings()
    {
        return auditSettings;
    }

    public void setAuditSettings(AuditSettings s)
    {
        auditSettings = s == null ? new AuditSettings() : s;
    }

    public int getInputValidatorOptions()
    {
        return inputValidatorOptions;
    }

    public void setInputValidatorOptions(int vo)
    {
        inputValidatorOptions = vo;
    }

    public int getOutputValidatorOptions()
    {
        return outputValidatorOptions;
    }

    public void setOutputValidatorOptions(int vo)
    {
        outputValidatorOptions = vo;
    }

    /**
     * Reads the service keys of node.ndf: type, signature, specification and audit settings.
     */
    public void setNodeValues(Values v)
    {
        super.setNodeValues(v);
        if (v == null)
            return;
        String t = v.getString("svc_type");
        if (t != null)
            serviceType = NSServiceType.create(t, v.getString("svc_subtype"));
        String spec = v.getString("svc_spec");
        specification = (spec == null || spec.length() == 0) ? null : NSName.create(spec);
        IDataCursor c = v.getCursor();
        try {
            if (c.first("svc_sig") && c.getValue() instanceof IData)
                signature = NSSignature.create(ns, (IData) c.getValue());
            if (c.first("auditsettings") && c.getValue() instanceof IData)
                auditSettings.setFromData((IData) c.getValue());
        } finally {
            c.destroy();
        }
        auditOption = getInt(v, "auditoption", auditOption);
        inputValidatorOptions = getInt(v, "svc_in_validator_options", inputValidatorOptions);
        outputValidatorOptions = getInt(v, "svc_out_validator_options", outputValidatorOptions);
    }

    public Values getValues()
    {
        Values v = super.getValues();
        if (serviceType != null) {
            v.put("svc_type", serviceType.getType());
            v.put("svc_subtype", serviceType.getSubtype());
        }
        if (specification != null)
            v.put("svc_spec", specification.getFullName());
        if (signature != null)
            v.put("svc_sig", signature.getValues());
        v.put("auditoption", Integer.toString(auditOption));
        v.put("auditsettings", auditSettings.getAsData());
        v.put("svc_in_validator_options", Integer.toString(inputValidatorOptions));
        v.put("svc_out_validator_options", Integer.toString(outputValidatorOptions));
        return v;
    }
}
