package com.webmethods.lwq;

import java.util.List;

/**
 * Stand-in for the local queue library's QueueBehavior: decides where a new message goes among
 * the messages waiting in a queue. A queue is created with the class of its behavior, which must
 * have a public no-argument constructor.
 */
public interface QueueBehavior {

    /** Index in waiting (0 = head) at which message is to be placed. */
    int insertPosition(List<Message> waiting, Message message);
}
