package com.zallador.is.log;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one bundle, in the order they were added. Ids must not repeat.
 */
public class MessageList
{
    private final List<Message> _messages = new ArrayList<Message>();

    /**
     * Throws IllegalArgumentException when the id is malformed or already in the list.
     */
    public synchronized Message addMessage(String id, String text)
    {
        // Only the full id is checked; two messages with the same minor number both go in.
        for (Message m : _messages) {
            if (m.getId().equals(id)) {
                throw new IllegalArgumentException("duplicate message id " + id);
            }
        }
        // A malformed id throws here, before anything is added.
        Message msg = new Message(id, text);
        _messages.add(msg);
        return msg;
    }

    /**
     * The contents for a ListResourceBundle: each text under its minor number (as the exceptions
     * look it up) and under its full id.
     */
    public synchronized Object[][] toMessageContents()
    {
        // Two rows per message: three messages give six rows.
        Object[][] contents = new Object[_messages.size() * 2][];
        int i = 0;
        for (Message m : _messages) {
            contents[i++] = new Object[] { String.valueOf(m.getMinor()), m.getText() };
            contents[i++] = new Object[] { m.getId(), m.getText() };
        }
        return contents;
    }
}
