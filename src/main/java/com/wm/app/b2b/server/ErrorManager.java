package com.wm.app.b2b.server;

import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.util.BasisRuntimeException;
import com.wm.util.Config;
import com.wm.util.LocalizedException;
import com.wm.util.ServerException;
import com.wm.util.SpecifiedLocale;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/*
 * Service error handling class formalizes error handling steps with a single interface: errors are
 * converted into a standard IData document, logged, mailed and sent as ExceptionEvent / AlarmEvent.
 */
public class ErrorManager {
    static final boolean debug = false ;

    /**
     * SimpleDateFormat is not thread-safe; this instance, shared by many threads, is used only
     * while holding its own lock.
     */
    static SimpleDateFormat errorDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS") ;

    /*
     * Converts a standard IData error document to ErrorInfo object exposed as a WmPublic class
     */
    public static ErrorInfo dataToErrorInfo(IData errorInfo, String fullErrorDump) {
        // A missing document gives null rather than an empty ErrorInfo.
        if(errorInfo == null)
            return null;

        IDataCursor ic = errorInfo.getCursor();
        // The detail comes from the nested "$errorInfo" key, not from the top level of the
        // document.
        IData errorDetail = IDataUtil.getIData(ic, "$errorInfo");
        ic.destroy();
        return formatRecursiveData(errorDetail, fullErrorDump);
    }

    /**
     * formatRecursiveData
     * helper to perform a recursive formatting of an error_info IData document.
     * 
     * params: 
     * [in] errorDetail -> the IData document to format.
     * [in] fullErrorDump -> alternative full error dump, or null to take it from the document.
     * returns the (recursive) ErrorInfo object, or null if errorDetail is null.
     */
    private static ErrorInfo formatRecursiveData(IData errorDetail,String fullErrorDump) {
        // This null check ends the recursion when no nested error is present.
        if(errorDetail == null) {
            return null;
        }
        ErrorInfo errorInfoFormatted = ErrorInfo.create();
        IDataCursor ic = errorDetail.getCursor();
        
        Date  time              = (Date)  IDataUtil.get(ic,"$time");
        String user             = IDataUtil.getString(ic,"$user");
        String service          = IDataUtil.getString(ic,"$service");
        String errorMsg         = IDataUtil.getString(ic,"$error");
        String locErrorMsg      = IDataUtil.getString(ic,"$localizedError");
        String errorType        = IDataUtil.getString(ic,"$errorType");
        Vector errorStack       = (Vector) IDataUtil.get(ic,"$callStack");
        IData  pipeline         = (IData)  IDataUtil.get(ic,"$pipeline");
        IData  details          = (IData)  IDataUtil.get(ic,"$details");
        // A dump passed in by the caller wins at every nesting level, because it is handed down to
        // each recursive call.
        if(fullErrorDump == null)
            fullErrorDump       = IDataUtil.getString(ic,"$errorDump");
        
        synchronized (errorDateFormat) {
            if (time != null) {
                errorInfoFormatted.setTime(errorDateFormat.format(time));
            } else {
                // A missing timestamp is replaced by the time of formatting.
                errorInfoFormatted.setTime(errorDateFormat.format(new Date()));
            }
        }
        errorInfoFormatted.setErrorMsg(errorMsg);
        errorInfoFormatted.setLocalizedMsg(locErrorMsg);
        errorInfoFormatted.setErrorType(errorType);
        errorInfoFormatted.setErrorDump(fullErrorDump);
        errorInfoFormatted.setUser(user);
        errorInfoFormatted.setService(service);
        errorInfoFormatted.setPipeline(pipeline);
        errorInfoFormatted.setErrorDetails(details);

    
        // Session and thread ID come from the formatting thread, not from the thread where the
        // error was raised.
        Session context = InvokeState.getCurrentSession();
        String ssnid = context!=null ? context.getSessionID() : "system";
        errorInfoFormatted.setSSNID(ssnid);
        errorInfoFormatted.setTID(Thread.currentThread().getName());
        
        if(errorStack!=null) {
            int count=errorStack.size();

            IData[] eStack = new IData[count];
            Enumeration e = errorStack.elements();  
            int i=0;
            while (e.hasMoreElements()) {  
                IData v=(IData)e.nextElement();
                IDataCursor ivc = v.getCursor();
                Object flowStep = IDataUtil.get(ivc,"$currentPath");
                if (flowStep == null) {
                    // A missing flow path becomes an empty string so flowStep is never null.
                    flowStep = new String();
                }
                Object o[][] = new Object[][]{{"service",IDataUtil.get(ivc,"$service")}, {"flowStep",flowStep}};
                ivc.destroy();
                eStack[i]=IDataFactory.create(o);
                i++;
            }
            errorInfoFormatted.setCallStack(eStack);
        }

        IData nestedErrorDetail = IDataUtil.getIData(ic,"$errorInfo");
        ic.destroy();
        // Recursion depth follows the chain of wrapped exceptions built by handleError.
        errorInfoFormatted.setNestedErrorInfo(formatRecursiveData(nestedErrorDetail, fullErrorDump));
    
        return errorInfoFormatted;
    }
    
    /*
     *  Takes a Throwable type and binds the data together in standard format returning type Values
     *  Calls handleError(Throwable e, String url, BaseService se, Values input)
     *  passing nulls for url, BaseService and Values, but passed in throwable e
     */
    public static Values handleError(Throwable e) {
        return handleError(e, null,null,null);
    }

    /*
     *  Takes a Throwable type and binds the data together in standard format returning type Values
     *  Calls handleError(Throwable e, String url, BaseService se, Values input)
     *  passing nulls for BaseService and Values, but passed in throwable e and String value url
     */
    public static Values handleError(Throwable e, String url) {
        return handleError(e,url,null,null);
    }

    /*
     *  Takes a Throwable type and binds the data together in standard format returning type Values
     *  Calls handleError(Throwable e, String url, BaseService se, Values input)
     *  passing null for url String but passing in throwable e, BaseService and Values
     */
    public static Values handleError(Throwable e, BaseService se, Values input) {
        return handleError(e,null,se,input);
    }
                        
    /**
     * Handle exceptions from service invocations.
     * 
     * @param t The throwable as passed to the service last
     * @param se service as passed to the service last
     * @param pipeline pipeline as passed to the service last
     * @param status service status as passed to the service last
     */
    public static void processError(Throwable t, BaseService se, IData pipeline, ServiceStatus status) {
        boolean isDeveloper = false ;
        boolean isServerThread = false ;
        User u = null ;
        // get the current state
        InvokeState state = InvokeState.getCurrentState();
        
        // count the service error
        if (se != null) {
            Statistics.addServiceError(se.getNSName());
        } else {
            Statistics.addServiceError();
        }
        // convert the error
        Values x = handleError(t,se,Values.use(pipeline));
        
        // get a user
        if (state != null) {
            isServerThread = true ;
            u = state.getUser();            
        }
        
        // is the user a developer?
        if (u != null) {
            // Developers and Administrators both count as developers.
            isDeveloper = u.hasMember(UserManager.getGroup("Developers")) || u.hasMember(UserManager.getGroup("Administrators"));
        }
        
        // the formatted error info
        ErrorInfo ei = null;
        
        // convert to errorinfo
        if (isServerThread) {
            // On server threads the formatted info comes from InvokeState, which applies the
            // developer flag.
            state.setErrorInfo(x, isDeveloper);
            ei = state.getErrorInfoFormatted();
        } else {
            ei = dataToErrorInfo(x,null); // second parameter is provide alternative string for full error dump.
        }
        
        // user session
        Session context = InvokeState.getCurrentSession();
        String ssnid = context != null ? context.getSessionID() : "system" ;
        
        // service stuff
        String svcname = se != null ? se.getNSName().getFullName() : null;
       
        // let audit deal with exception
        if (isServerThread && state.getExceptionEvents()) {
            boolean redundantLogging = Boolean.getBoolean("watt.server.deprecatedExceptionLogging");
            // Without the deprecated-logging property only the top service logs, so a nested
            // failure is not logged once per level; status must be non-null here.
            if (redundantLogging || status.isTopService()) {
               AuditLogManager.errorLog(t);
            }
        }
        // mail the serviceMail
        if (isServerThread && state.getExceptionEvents()) {
            String to = Config.getProperty("watt.server.serviceMail");
            // mail to serviceMail
            if (to != null && to.trim().length() > 0) {
                // Subjects longer than 200 characters are cut to 200 and "..." is appended, for
                // 203 characters at most.
                String subj = "ServerError: (" + ei.getErrorType() + ": " + ei.getErrorMsg() + ")";
                if (subj.length()> 200) {
                   StringBuffer subjBuf = new StringBuffer(subj.substring(0,200));
                   subjBuf.append("...");
                   subj = subjBuf.toString();
                }
                String body = ei.getErrorDump();
                Server.sendMail(to,subj,body);
            } // mail serviceMail
        }
        // ExceptionEvent
        if (isServerThread && EventManager.hasSubscribers("com.wm.app.b2b.server.event.ExceptionEvent") && state.getExceptionEvents()) {
            ExceptionEvent xv = new ExceptionEvent(ei, svcname);
            EventManager.sendEvent(xv);
        }

        // AlarmEvent
        if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.AlarmEvent") && t instanceof ServerException && ((ServerException)t).getSeverity() == 1) {
            AlarmEvent alrm = new AlarmEvent(new Date(), svcname, ssnid, t.getClass().getName() + ": " + ((ServerException)t).getMessage()); 
            EventManager.sendEvent(alrm);
        }
    }
                        
    /**
     * Handle exceptions from service invocations.
     * 
     * @param e the exception thrown during processing
     * @param url the url for which processing errored
     * @param se the baseservice for which processing errored
     * @param input the pipeline when processing errored
     */
    public static Values handleError(Throwable e, String url, BaseService se, Values input) {
        // Variable declarations  
        // Access the message from the java standard exception
        String errorString = e.getMessage();
        String eType = e.getClass().getName();
        String eMsg = null;
        
        // check for a user via InvokeState
        InvokeState state = InvokeState.getCurrentState();
        
        // check for a specified locale exception 
        String locError; // locale error message localized if possible
        // A SpecifiedLocale exception is localized to the session's locale, or to the JVM default
        // when there is no session.
        if (e instanceof SpecifiedLocale) {
            // Check to see if we have a user
            Locale loc = Locale.getDefault();
            if (state != null) {
                Session session = state.getSession();
                if (session != null) {
                    loc = session.getLocale();
                }
            }
            
            // get the localized message
            locError =((SpecifiedLocale)e).getLocalizedMessage(loc);
        } else {
            // get the standard message
            locError = e.getLocalizedMessage();
        }
        
        Values errorInfo = new Values(); // nested level of error for wrappedException
        Values v = new Values(); // top level information
        
        // full error text used as the dump for server and runtime exceptions
        eMsg = Server.getErrorText(e);
        // Server and runtime exceptions get the full error text as the dump; all others get
        // "type:localizedMessage".
        if ((e instanceof ServerException)) {
            // populate the top level information
            v.put("$errorDump",eMsg);
            // populate the current level of errorInfo
            errorInfo.put("$errorDump",eMsg);
        } else if (e instanceof RuntimeException) {
            v.put("$errorDump",eMsg);
            errorInfo.put("$errorDump",eMsg);
        } else {
            // use less information for now 
            String ShortDump = eType+ ":" + locError;
            v.put("$errorDump",ShortDump);
            errorInfo.put("$errorDump",ShortDump);
        }
        
        // Populate the errorInfo with bit from our message
        errorInfo.put("$error",errorString);            
        errorInfo.put("$localizedError",locError);
        errorInfo.put("$errorType",eType);

        // add in the optional service information
        if (se != null) {
            // populate the top level information
            errorInfo.put("$service", se.toString());
        } else if (state != null) {
            NSService nse = state.getService();
            if (nse != null) {
                errorInfo.put("$service",nse.toString());
            }
        }

        // add the optional user information
        String xv_user = ""; // null or emptystring causes most logging plugins to default to system
        // An empty user name is stored, not null.
        User u = state != null ? state.getUser() : null;
        if (u != null) {
            xv_user = u.getName();
        }
        errorInfo.put("$user",xv_user);
                
        // add the time of the event
        errorInfo.put("$time", new Date());

        // add the pipeline, in a deep and hopefully safe way
        if (input != null) {
            try {
                 // The pipeline is deep-cloned so later changes to it do not alter the recorded
                 // error; if cloning fails, the pipeline is left out.
                 IData deepCopyOfPipeline = IDataUtil.deepClone(input);
                errorInfo.put("$pipeline", deepCopyOfPipeline);
             } catch (java.io.IOException ioe) {
                 System.out.println("deep copy problems: " + ioe);
             }
         }

        // LocalizedException
        if (e instanceof LocalizedException) {
            // cast it
            LocalizedException le = (LocalizedException)e;
            
            // populate the top level information
            errorInfo.put("$details",le.getErrorDetails());
            errorInfo.put("$errorMsgId",le.getMsgId());
            
            Throwable t = le.getWrappedException();
            if (t != null) {
              // Wrapped exceptions are handled recursively and only their "$errorInfo" is nested,
              // which gives the chain that formatRecursiveData follows.
              Values nested = handleError(t);
              errorInfo.put("$errorInfo",nested.get("$errorInfo"));
            }
        // BasisRuntimeExceptions                
        } else if (e instanceof BasisRuntimeException) {
            // cast it
            BasisRuntimeException bre = (BasisRuntimeException)e;
             
            // populate the top level information
            errorInfo.put("$details",bre.getAsData());
            errorInfo.put("$errorMsgId",bre.getId());
             
            Throwable t = bre.getWrappedException();
            if (t != null) {
              Values nested = handleError(t);
              errorInfo.put("$errorInfo",nested.get("$errorInfo"));
            }
        } else if (e instanceof ValuesCodable) {
            // cast it
            ValuesCodable vc = (ValuesCodable)e;
            errorInfo.put("$details",vc.getValues());
        }
        
        // populate the top level information
        v.put("$errorInfo",errorInfo);
        v.put("$error",errorString);
        v.put("$errorType",eType);
        // add the non-abstracted exception to the document as a private value
        v.setPrivate("$exception", e);
        return (v);
    }
}
