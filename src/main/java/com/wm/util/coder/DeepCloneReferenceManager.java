package com.wm.util.coder;

/**
 * The ReferenceManager used when a document is copied by encoding and decoding it in the same
 * JVM: objects that cannot be written are kept in memory and the copy shares them with the
 * original.
 */
public class DeepCloneReferenceManager extends DefaultReferenceManager
{
    public DeepCloneReferenceManager()
    {
        super();
    }
}
