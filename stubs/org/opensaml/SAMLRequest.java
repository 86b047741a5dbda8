package org.opensaml;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.opensaml.artifact.Artifact;

/**
 * Stand-in for an OpenSAML 1.x request (samlp:Request) that asks a responder for
 * the assertions of one or more artifacts.
 */
public class SAMLRequest
{
    private String id = "_" + UUID.randomUUID().toString().replace("-", "");
    private int minorVersion = 1;
    private final List<Artifact> artifacts = new ArrayList<Artifact>();

    public void setId(String id)
    {
        this.id = id;
    }

    public void setMinorVersion(int minorVersion)
    {
        this.minorVersion = minorVersion;
    }

    public void addArtifact(Artifact artifact)
    {
        artifacts.add(artifact);
    }

    /** The request as XML. */
    String toXml()
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder();
        sb.append("<samlp:Request xmlns:samlp=\"").append(SAMLResponse.PROTOCOL_NS).append("\" RequestID=\"")
                .append(esc(id)).append("\" MajorVersion=\"1\" MinorVersion=\"").append(minorVersion)
                .append("\" IssueInstant=\"").append(f.format(new Date())).append("\">");
        for (Artifact a : artifacts) {
            sb.append("<samlp:AssertionArtifact>").append(esc(a.toString())).append("</samlp:AssertionArtifact>");
        }
        sb.append("</samlp:Request>");
        return sb.toString();
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
