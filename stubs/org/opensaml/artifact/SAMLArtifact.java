package org.opensaml.artifact;

import java.util.Base64;

/**
 * Stand-in for the OpenSAML 1.x artifact base: the base64 form and the type code
 * that its first two bytes give. Type 0x0001 is known.
 */
public abstract class SAMLArtifact implements Artifact
{
    /** A type code of an artifact: two bytes. */
    static final class Code implements Artifact.TypeCode
    {
        private final int code;

        Code(int code)
        {
            this.code = code;
        }

        public Artifact.Parser getParser()
        {
            if (code == SAMLArtifactType0001.TYPE_CODE) {
                return new SAMLArtifactType0001.Parser();
            }
            // Only type 0x0001 has a parser here; OpenSAML 1.x also reads type 0x0002 artifacts.
            throw new IllegalArgumentException("Unknown SAML artifact type code " + String.format("0x%04X", code));
        }

        public boolean equals(Object o)
        {
            return o instanceof Code && ((Code) o).code == code;
        }

        public int hashCode()
        {
            return code;
        }

        public String toString()
        {
            return String.format("0x%04X", code);
        }
    }

    /**
     * @return the type code of the base64 artifact
     * @throws ArtifactParseException when it is not base64 or is shorter than two bytes
     */
    public static Artifact.TypeCode getTypeCode(String base64) throws ArtifactParseException
    {
        byte[] b = decode(base64);
        if (b.length < 2) {
            throw new ArtifactParseException("SAML artifact is too short");
        }
        return new Code(((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    static byte[] decode(String base64) throws ArtifactParseException
    {
        if (base64 == null) {
            throw new ArtifactParseException("No SAML artifact");
        }
        try {
            return Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw new ArtifactParseException("SAML artifact is not base64: " + e.getMessage());
        }
    }

    public String toString()
    {
        return Base64.getEncoder().encodeToString(getBytes());
    }
}
