package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * An operation of a WSDL port type: its input and output, faults and headers.
 */
public class Operation
{
    private final String name;
    private final QName qname;
    private Signature input;
    private Signature output;
    /**
     * The fault and header arrays are never null, because the setters turn null into an empty
     * array. Callers can loop over them without checks. Arrays passed in are kept, not copied.
     */
    private Signature[] fault = new Signature[0];
    private Signature[] inputHeader = new Signature[0];
    private Signature[] outputHeader = new Signature[0];

    public Operation(QName qname)
    {
        this.qname = qname;
        // The name is the local part of the qualified name, or null when there is none.
        this.name = qname == null ? null : String.valueOf(qname.getLocalName());
    }

    public String getName() { return name; }
    public QName getQName() { return qname; }
    public Signature getInput() { return input; }
    public void setInput(Signature s) { input = s; }
    public Signature getOutput() { return output; }
    public void setOutput(Signature s) { output = s; }
    public Signature[] getFault() { return fault; }
    public void setFault(Signature[] s) { fault = s == null ? new Signature[0] : s; }
    public Signature[] getInputHeader() { return inputHeader; }
    public void setInputHeader(Signature[] s) { inputHeader = s == null ? new Signature[0] : s; }
    public Signature[] getOutputHeader() { return outputHeader; }
    public void setOutputHeader(Signature[] s) { outputHeader = s == null ? new Signature[0] : s; }

    /** The input and output headers together. */
    public Signature[] getHeader()
    {
        // Returns a new array on each call, with the input headers first. For example, 2 input and
        // 1 output header give length 3, with the output header at index 2.
        Signature[] all = new Signature[inputHeader.length + outputHeader.length];
        System.arraycopy(inputHeader, 0, all, 0, inputHeader.length);
        System.arraycopy(outputHeader, 0, all, inputHeader.length, outputHeader.length);
        return all;
    }
}
