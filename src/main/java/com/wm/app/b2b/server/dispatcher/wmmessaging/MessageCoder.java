/*
 * Base for coders that turn IData documents into messaging events and back. The factories choose
 * the subclass: a record flagged as protobuf gets a ProtobufMessageCoder built from that record,
 * while a null record, any other record, or no argument gets a DefaultMessageCoder.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

public abstract class MessageCoder {
    public MessageCoder() {
    }

    public static MessageCoder createMessageCoder() {
        return new DefaultMessageCoder();
    }

    public static MessageCoder createMessageCoder(NSRecord nsrec) {
        if (nsrec != null && nsrec.isProtobuf()) {
            return new ProtobufMessageCoder(nsrec);
        } else {
            return new DefaultMessageCoder();
        }
    }

    public abstract UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException;

    public abstract nConsumeEvent encode(IData msg, String msgId, String pubId, String destId, String tag) throws MessagingCoderException;
}
