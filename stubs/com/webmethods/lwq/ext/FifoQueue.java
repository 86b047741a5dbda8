package com.webmethods.lwq.ext;

import com.webmethods.lwq.Message;
import com.webmethods.lwq.QueueBehavior;

import java.util.List;

/**
 * Stand-in for the local queue library's FifoQueue behavior: first in, first out; priority is not
 * used.
 */
public class FifoQueue implements QueueBehavior {

    public int insertPosition(List<Message> waiting, Message message) {
        return waiting.size();
    }
}
