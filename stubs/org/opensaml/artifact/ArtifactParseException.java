package org.opensaml.artifact;

/**
 * Stand-in for the OpenSAML 1.x exception for an artifact that can't be read.
 */
public class ArtifactParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ArtifactParseException(String message)
    {
        super(message);
    }
}
