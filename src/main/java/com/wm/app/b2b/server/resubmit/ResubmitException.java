package com.wm.app.b2b.server.resubmit;

import com.wm.util.LocalizedException;

/**
* This class is used to represent an error or severe condition in the
* resubmission subsystem. Errors may occur in developing and using resubmit service 
*/
public class ResubmitException extends LocalizedException
{
   /**
   * QUIET is used to indicate that a ResubmitException should not 
   * be published as an alarm.
   */
  public static final int QUIET = 0;
 
  /**
   * ALARM is used to indicate that a ResubmitException should be 
   * published an alarm.
   */
  public static final int ALARM = 1;
 
  /**
   * Severity code to indicate how this exception should be posted.
   * <b>QUIET</b> and <b>ALARM</b> are possible.
   *
   * @see #setSeverity
   **/
  private int severity = QUIET;
  /**
   * Set only by the String constructor and null after the others. getMessage never reads it.
   */
  String msg; 

  /**
   * Constructs an empty ResubmitException.
   */
  public ResubmitException()
  {
    super();
  }
 
 
  /**
  * Constructs a ResubmitException with a cause.
  *
  * @param t - Throwable making up the exception chain.
  */
  public ResubmitException(Throwable t)
  {
    super(t);
  }
 
  /**
  * Constructs a ResubmitException with a message.
  *
  * @param msg - String contains the error message.
  */
   public ResubmitException(String msg) {
        super(msg);
        this.msg = msg;
    }
 
  /**
  * Constructs a ResubmitException with a message taken from a resource bundle.
  *
  * @param bundleClass Class for bundle from which to get exception message. 
  * @param bundleKey Key of exception message in the bundle.
  * @param sourceId String which identifies source exception message from
  * bundle belongs to.
  * @param parameter The extra parameter for message formatting. 
  */
  public ResubmitException(Class bundleClass, String bundleKey,
					String sourceId, String parameter){
	super(bundleClass,bundleKey,sourceId,parameter);
	} 

  /**
   * Form used by Resubmission, with " " as source id.
   */
  public ResubmitException(Class bundleClass, String bundleKey, String sourceId){
        super(bundleClass, bundleKey, sourceId);
}


   public ResubmitException(Class bundleClass, String bundleKey, String sourceId, Object[] subs){
        super(bundleClass, bundleKey, sourceId, subs);
   }

  public String getMessage(){
    return super.getMessage();		
      }

  public int getSeverity(){
	return severity;
  }
  
  /**
   * Any int is stored without checking; only QUIET and ALARM are defined.
   */
  public void setSeverity(int severity){
	this.severity=severity;
  }
    
}
