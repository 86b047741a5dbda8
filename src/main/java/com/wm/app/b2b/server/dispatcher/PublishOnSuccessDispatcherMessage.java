package com.wm.app.b2b.server.dispatcher;

/**
 * A message that carries other messages, published together only on success. Its header, header
 * cursor and id come from the first message added.
 */
public class PublishOnSuccessDispatcherMessage extends DispatcherMessage {

    public PublishOnSuccessDispatcherMessage() {
        super(null);
    }
    
    public void addMessage(DispatcherMessage msg){
        
        // The data is held as a DispatcherMessage[]; each add copies it into a new array one
        // longer, so adding n messages costs O(n²).
        DispatcherMessage[] msgs = (DispatcherMessage[])getData();
        if(msgs == null || msgs.length==0){
            //beware: need to set the actual type so when we fetch it same way, we get the same!
            msgs = new DispatcherMessage[1];
            msgs[0] = msg;
        }else{
            DispatcherMessage[] newlist = new DispatcherMessage[msgs.length+1];
            System.arraycopy(msgs, 0, newlist, 0, msgs.length);
            newlist[newlist.length-1] = msg;
            msgs = newlist;
        }
        setData(msgs);
        // the header and message id are taken from the first message added
        if(msgs!=null && msgs.length == 1 && msg instanceof DispatcherMessage){
            DispatcherMessage dmsg = msg;
            this._hdr = dmsg._hdr;
            this._msgID = dmsg._msgID;
            this._hdrCr = dmsg._hdrCr.getCursorClone();
        }
    }
    
    public DispatcherMessage[] getMessages(){
        DispatcherMessage[] msgs = (DispatcherMessage[])getData();
        if(msgs==null)
            msgs = new DispatcherMessage[0];
        return msgs;
    }
    
    public int getMessageCount(){
        return getMessages().length;
    }
    
    public void clearMessages(){
        setData(null);
    }
}
