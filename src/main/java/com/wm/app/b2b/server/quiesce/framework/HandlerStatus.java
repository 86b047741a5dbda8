package com.wm.app.b2b.server.quiesce.framework;

/**
 * Describes the status of the handler's report.
 * <p>Handler has three states: Success, Partial and Failure.</p>
 * @exclude
 */
public enum HandlerStatus { 
   /**
    * Reports that never set a status are written out by getData as SUCCESS.
    */
   SUCCESS,
   FAILURE,
   PARTIAL
}
