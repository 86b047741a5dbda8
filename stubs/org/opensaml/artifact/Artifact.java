package org.opensaml.artifact;

/**
 * Stand-in for the OpenSAML 1.x artifact: a typed reference to an assertion,
 * carried in its base64 form (toString()).
 */
public interface Artifact
{
    /** The two-byte type code of an artifact, which knows the parser of its type. */
    interface TypeCode
    {
        Parser getParser();
    }

    /** Reads the base64 form of one type of artifact. */
    interface Parser
    {
        Artifact parse(String base64) throws ArtifactParseException;
    }

    TypeCode getTypeCode();

    byte[] getBytes();
}
