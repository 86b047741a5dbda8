/*
 * Keeps a message's attachment parts in insertion order in a list and indexes them in a map by
 * Content-ID and, when present, by Content-Location. Adding a part whose Content-ID is already in
 * the map takes the old part out of the list. Removal and header-filtered lookup walk the list and
 * test each part with containsAllHeaders.
 */
package com.wm.app.b2b.server.soap.attachments;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

public class AttachmentsHelper {

    /**
     * Content-ID and Content-Location keys share one key space, so a Content-Location equal to
     * another part's Content-ID overwrites that entry.
     */
    private Map<String, AttachmentPart> attachmentsMap = new HashMap<String, AttachmentPart>();

    private List<AttachmentPart> attachmentsList = new LinkedList<AttachmentPart>();

    public AttachmentPart createAttachmentPart() {
        return new AttachmentPartImpl();
    }

    public AttachmentPart addAttachmentPart(AttachmentPart attachment) {
        // The old part, if any, is returned to the caller. A HashMap accepts a null key, so parts
        // with a null Content-ID share one entry, and adding a second such part takes the first
        // out of the list.
        AttachmentPart oldAttachment = attachmentsMap.put(attachment.getContentId(), attachment);

        if (oldAttachment != null) {
            attachmentsList.remove(oldAttachment);
            // Removes the old part's entry, but only while that entry still maps to the old part,
            // so the new part just stored under the same Content-ID stays in the map.
            if (attachmentsMap.get(oldAttachment.getContentId()) == oldAttachment) {
                attachmentsMap.remove(oldAttachment.getContentId());
            }
        }

        // The new part always goes to the end of the list, even when it replaces an older part.
        attachmentsList.add(attachment);
        if (attachment.getContentLocation() != null) {
            attachmentsMap.put(attachment.getContentLocation(), attachment);
        }
        return oldAttachment;
    }

    public void removeAttachments(MimeHeaders headers) {
        Iterator iter = attachmentsList.iterator();
        while (iter.hasNext()) {
            AttachmentPart attachment = (AttachmentPart) iter.next();
            if (containsAllHeaders(attachment, headers)) {
                iter.remove();
                attachmentsMap.remove(attachment.getContentId());
            }
        }
    }

    public void removeAllAttachments() {
        Iterator iter = attachmentsList.iterator();
        while (iter.hasNext()) {
            AttachmentPart attachment = (AttachmentPart) iter.next();
            iter.remove();
            attachmentsMap.remove(attachment.getContentId());
        }
    }

    public Iterator getAttachments() {
        return attachmentsList.iterator();
    }

    public int countAttachments() {
        return attachmentsList.size();
    }

    /**
     * A part matches when, for every header in headers, one of its values under that name equals
     * the header's value ignoring case; for example, a part with Content-Type TEXT/XML matches
     * text/xml. Null headers match every part, so removeAttachments(null) removes everything from
     * the list.
     */
    boolean containsAllHeaders(AttachmentPart part, MimeHeaders headers) {
        if (headers != null) {
            for (Iterator itr = headers.getAllHeaders(); itr.hasNext();) {
                MimeHeader header = (MimeHeader) itr.next();
                String[] headerValues = part.getMimeHeader(header.getName());
                boolean found = false;
                if (headerValues != null) {
                    for (int i = 0; i < headerValues.length; i++) {
                        if (header.getValue().equalsIgnoreCase(headerValues[i])) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns an iterator over a new list, so removing through it does not change the stored
     * attachments.
     */
    public Iterator getAttachments(MimeHeaders headers) {
        List<AttachmentPart> list = new LinkedList<AttachmentPart>();
        Iterator iter = attachmentsList.iterator();

        while (iter.hasNext()) {
            AttachmentPart attachment = (AttachmentPart) iter.next();
            if (containsAllHeaders(attachment, headers)) {
                list.add(attachment);
            }
        }
        return list.iterator();
    }
}
