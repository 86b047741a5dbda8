package org.opensaml;

/**
 * Stand-in for an OpenSAML 1.x protocol binding: sends a request to a responder
 * and returns its response.
 */
public interface SAMLBinding
{
    SAMLResponse send(String endpoint, SAMLRequest request) throws SAMLException;
}
