package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

/**
 *
 * Bootstrap class to obtain the JNDI context.
 * The user should call init() (after JNDI is enabled) to
 * create the JNDI context if thats the first time to setup JNDI.
 * Subsequently getJNDIContext() can be called from any place to obtain the JNDI context.
 *
 */ 
public class JNDIContextHelper
{
	//-----------------------------------------------------------------------------------
	// JNDI 
	//-----------------------------------------------------------------------------------

	private static final String JNDI_PROVIDER_PKG = "org.jnp.interfaces";
	/**
	 * Factory of the in-VM jnp naming server, used together with the URL package prefix above.
	 */
	private static final String JNDI_INIT_CTX_FACT = "org.jnp.interfaces.NamingContextFactory";

	public static final String JNDI_DELIM = "/";
	public static final String ROOT_JNDI_CONTEXT = "java:";
	public static final String WEBM_JNDI_DIR = "webmethods";
	public static final String JDBC_JNDI_DIR = "jdbc";
	public static final String UM_JNDI_DIR = "um";

	// singleton instance 
	private static InitialContext _initialCtx = null;
	
	/**
	 * This method needs to be invoked before any other method in this class is invoked.
	 * It initializes the JNDI context with root "java:".
	 */
	public static void init() throws NamingException
	{
		// Only the first call builds the context; later calls return without change.
		if ( _initialCtx == null)
		{
			//wrap it with saving the context class loader first
			ClassLoader save = Thread.currentThread().getContextClassLoader();
			// The naming classes load through the context class loader, so it is switched to the
			// server loader. It is restored in finally even if setup fails.
			Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
			try 
			{
				// set the local jnp naming server
				NamingContext.setLocal( new NamingServer());
				
				//pass in the environment explicitly
				Hashtable<String, String> env = getJNDIEnvironment();
				
				// Create an initial context - which is also root for the JNDI tree.
				_initialCtx = new InitialContext( env);
				
				//now remove the provider url from the InitialContext
				_initialCtx.removeFromEnvironment(Context.PROVIDER_URL);
			}
			finally
			{
				//restore class loading
				Thread.currentThread().setContextClassLoader(save);
			}
		}
	}
	
	/**
	 * 
	 * @return JNDI environment - this is used to create a InitialContext object
	 */
	public static Hashtable<String, String> getJNDIEnvironment()
	{
		// A new table is built on each call, so callers may change it freely.
		Hashtable<String, String> env = new Hashtable<String, String>();
		
		// name of provider class 
		env.put( Context.INITIAL_CONTEXT_FACTORY, JNDI_INIT_CTX_FACT );
				
		// jndi SPI package(s)
		env.put( "java.naming.factory.url.pkgs", JNDI_PROVIDER_PKG );
		
		return env;
	}


	/**
	 * Helper method to parse a JNDI context into it's sub-components.
	 * The root token "java:" is always prepended
	 *
	 * @param uri - jndi uri
	 * @return list of each of path delimited elements
	 */
	private static List<String> splitUri( String uri)
	{
		// The root token is always the first element.
		List<String> uriParts = new ArrayList<String>();
		
		// have to have the root
		uriParts.add( ROOT_JNDI_CONTEXT);

		// compensate for uri which may already have the root element
		StringTokenizer tokenizer =null;
		if(uri!=null && uri.startsWith(ROOT_JNDI_CONTEXT))
			tokenizer = new StringTokenizer( uri.substring(0,ROOT_JNDI_CONTEXT.length()+1), JNDI_DELIM);
		else
			tokenizer = new StringTokenizer( uri, JNDI_DELIM);
	
		//have to parse and split the elements.
		while ( tokenizer.hasMoreTokens())
		{
			uriParts.add( tokenizer.nextToken());
		}
	
		return uriParts;
	}


	/**
	* Bind an object to a JNDI context. Always prepends the root JNDI context.
	* The user can specify the name of the context sub-directory under the "webmethods" subdir
	* for the root of the JNDI context
	* 
	* @param alias	Name to bind object to
	* @param object - object to bind
	* @param contextSubDir	subdirectory in the web methods subdir where the object will be placed
	*/
	public static void bindToJNDIContext( String alias, Object object, String contextSubDir)
	throws NamingException
	{
		// Needs init() first; before that _initialCtx is null and this throws
		// NullPointerException. Each missing level among java:, webmethods and contextSubDir is
		// created from the deepest existing one before binding.
		Context rootCtx = (Context) _initialCtx.lookup( ROOT_JNDI_CONTEXT);
		Context ctx = rootCtx;

		//wrap the creation and binding etc.  with saving the current class loader first.
		ClassLoader save = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
		try
		{
			try
			{
				ctx = (Context) rootCtx.lookup( ROOT_JNDI_CONTEXT);
			}
			catch (NameNotFoundException e)
			{
				// first time: simply create all three directories in one shot.
				// create java:/webmethods/<contextSubDir> and bind 
				ctx.createSubcontext(ROOT_JNDI_CONTEXT).createSubcontext(WEBM_JNDI_DIR).createSubcontext(contextSubDir).bind( alias, object);
				// Every early return still passes through finally, which restores the class
				// loader.
				return; // all done -- just created all parts of the JNDI URL.
			}
			
			// No delimiter is put between the root and "webmethods" here, while the next lookup
			// adds one before contextSubDir.
			try
			{
				// lookup "java:webmethods"
				ctx = (Context) rootCtx.lookup( ROOT_JNDI_CONTEXT + JNDIContextHelper.WEBM_JNDI_DIR);
			}
			catch ( NameNotFoundException e )
			{
				// java exists...does webmethods exist ?
				// create all of them in one shot.
				ctx.createSubcontext(WEBM_JNDI_DIR).createSubcontext(contextSubDir).bind( alias, object);
				return; // all done
			}
			
			try
			{
				// now, check whether webmethods/contextSubDir exists
				ctx = (Context) rootCtx.lookup( ROOT_JNDI_CONTEXT + WEBM_JNDI_DIR + JNDI_DELIM + contextSubDir);
			}
			catch ( NameNotFoundException e )
			{
				// java exists, webmethods exists, but not <contextSubDir>
				// so, just create the subdir and bind the alias.
				ctx.createSubcontext( contextSubDir).bind( alias, object);
				return; // all done
			}
			
			// if here, then contextSubDir already exists. Just bind the object to the final JNDI element.
			String prefix = WEBM_JNDI_DIR + JNDI_DELIM + contextSubDir + JNDI_DELIM;
			try
			{
				// An existing alias is replaced, so binding the same alias twice keeps the latest
				// object instead of failing.
				rootCtx.lookup(ROOT_JNDI_CONTEXT + prefix + alias);
				ctx.rebind( alias, object);
			}
			catch (NameNotFoundException e)
			{
				ctx.bind( alias, object);
			}
		}
		finally
		{
			//restore the class loading
			Thread.currentThread().setContextClassLoader(save);
		}
	}

	
	/**
	 * Retrieve the JNDI context
	 * @return Context
	 */
	public static Context getJNDIContext()
	{
		// Null until init() has run.
		return _initialCtx;
	}
}
