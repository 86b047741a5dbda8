/*
 * Holds a dispatcher message together with a local-publish flag, a reply flag and a reply document
 * name, all set by the constructor and returned unchanged by the getters.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.lang.ns.NSName;

public final class PublishOnSuccessMessage  {
	
	 DispatcherMessage dMsg;
    
	 boolean isLocalPublish;
	 
	 boolean isReply;
	 
	 NSName replyDocName;

	 /**
	  * No argument is checked, so a null message or reply document name is stored as given.
	  */
	 public PublishOnSuccessMessage(DispatcherMessage dm, boolean isLocal, boolean isRep, NSName replyDoc) {
	 dMsg = dm;
	 isLocalPublish=isLocal;
	 isReply=isRep;
	 replyDocName=replyDoc;
	 }
	 
	 public boolean isLocalPublish(){
		 return isLocalPublish;
	 }
	 public boolean isReply(){
		 return isReply;
	 }
	 
	 public DispatcherMessage getDispatcherMessage() {
		 return dMsg;
	 }
	 
	 public NSName getReplyDocumentName() {
		 return replyDocName;
	 }
 }
