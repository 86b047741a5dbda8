package org.opensaml.artifact;

/**
 * Stand-in for the OpenSAML 1.x artifact of type 0x0001: type code, 20-byte
 * source id and 20-byte assertion handle.
 */
public class SAMLArtifactType0001 extends SAMLArtifact
{
    static final int TYPE_CODE = 0x0001;

    private final byte[] sourceId;
    private final byte[] assertionHandle;

    public SAMLArtifactType0001(byte[] sourceId, byte[] assertionHandle)
    {
        if (sourceId == null || sourceId.length != 20 || assertionHandle == null || assertionHandle.length != 20) {
            throw new IllegalArgumentException("A type 0x0001 artifact has a 20-byte source id and assertion handle");
        }
        this.sourceId = sourceId.clone();
        this.assertionHandle = assertionHandle.clone();
    }

    public Artifact.TypeCode getTypeCode()
    {
        return new SAMLArtifact.Code(TYPE_CODE);
    }

    public byte[] getBytes()
    {
        byte[] b = new byte[42];
        b[0] = 0;
        b[1] = 1;
        System.arraycopy(sourceId, 0, b, 2, 20);
        System.arraycopy(assertionHandle, 0, b, 22, 20);
        return b;
    }

    /** Reads type 0x0001 artifacts. */
    public static class Parser implements Artifact.Parser
    {
        public Artifact parse(String base64) throws ArtifactParseException
        {
            byte[] b = SAMLArtifact.decode(base64);
            if (b.length != 42 || b[0] != 0 || b[1] != 1) {
                throw new ArtifactParseException("Not a type 0x0001 SAML artifact (" + b.length + " bytes)");
            }
            byte[] src = new byte[20];
            byte[] handle = new byte[20];
            System.arraycopy(b, 2, src, 0, 20);
            System.arraycopy(b, 22, handle, 0, 20);
            return new SAMLArtifactType0001(src, handle);
        }
    }
}
