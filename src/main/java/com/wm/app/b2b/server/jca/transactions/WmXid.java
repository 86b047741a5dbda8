package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.Serializable;
import java.net.UnknownHostException;

import javax.transaction.xa.Xid;

/** WebMethods implementation of a XID */
public class WmXid implements Xid, Serializable 
{
	 /** Resource bundle */
    private static java.util.ResourceBundle bundle = java.util.ResourceBundle.
            getBundle("com.wm.app.b2b.server.jca.transactions.resources.TranBundle");
    
  /** WebMethods format identifier */
	private final static int WEBM_FORMAT_ID = 45744;

	/** next id */
	private static long nextId = System.currentTimeMillis();

	/** represents empty branch qualifier */
	private static byte[] NO_BRANCH_QUALIFIER = new byte[0];
	
	/**
	 * Host name is capped at 44 characters so the global id built from it stays short; on lookup
	 * failure "localhost" is used instead.
	 */
	private static String servername;
	private static String primePort;

	// initialize the server name and port
	static
	{
		try
		{
			servername = Config.getLocalHost().getHostName();
			if (servername.length() > 44) servername = servername.substring(0, 44);
		}
		catch (UnknownHostException uhe)
		{
			servername = "localhost";
		}

		// Resolved once at class load, so every id built by this class carries the port seen at
		// that moment even if the listener changes later.
		primePort = getPortForWmXid();
	}

	/**
	 * Falls back in order: live primary listener port, then the port parsed from the primary
	 * listener property, then 5555 with an error logged.
	 */
	static String getPortForWmXid()
	{
		String primePort;

		ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
		
		// The primary listener may not be available yet,
		// so take the port from the primary listener property value.
		if (listener == null) 
		{
			String primaryListenerValue = ListenerAdmin.getPrimaryListenerPropertyValue();
			if (primaryListenerValue != null && primaryListenerValue.length() > 0
					&& primaryListenerValue.indexOf("@") < primaryListenerValue.lastIndexOf("@")) 
			{
				// Takes the text between the first and last '@', e.g. "a@5555@b" gives "5555"; a
				// value with fewer than two '@' characters does not fit this pattern.
				primePort = primaryListenerValue.substring(primaryListenerValue.indexOf("@") + 1, primaryListenerValue.lastIndexOf("@")) ; 
			}
			else 
			{
				primePort = "5555"; 
				String msg = "No primary port found. Using " + primePort + " for the construction of Xid."; 
				JournalLogger.logError(990, 121, new String[]{msg});
			}
			
		}
		else
		{
			primePort = Integer.toString(listener.getPort());
		}

		return primePort;
		
	}

	/** Unique global transaction id */
	private byte[] globalTransactionId = new byte[0];

	/** Branch qualifier */
	private byte[] branchQualifier = NO_BRANCH_QUALIFIER;

	/** Current branch qualifier id. Used to create new branch qualifiers */
	private int lastBranchId = 0;

	/** Unique id used to satisfy hashCode */
	private long id;

	/** globalTransactionId as a string */
	private String globalTransactionIdString;

	/**
	 * Creates new transaction id.
	 */
	public WmXid()
	{
		// set the global transaction id using the server hostname and server
		// port number so that it is unique within this domain
		id = WmXid.getNextId();
		// Produces ids such as "host_5555/1700000000000"; the part after '/' is what the string
		// constructor parses back into id.
		globalTransactionIdString = servername + "_" + primePort + "/" + Long.toString(id); 
		globalTransactionId = globalTransactionIdString.getBytes();
	}

	/**
	 * Creates transaction id from its string representation.
	 */
	public WmXid(String xid)
	{
		// A null or empty string leaves the global id empty and id at 0.
		if (xid != null && xid.length() > 0)
		{
			// The id follows the '/' separator, if present
			int charPos = xid.indexOf("/");
			
			// Without a '/' or with a non-numeric suffix, id stays 0, so hashCode is 0 for such
			// ids while equals still compares the bytes.
			if (charPos != -1) {
				try {
				id = Long.parseLong(xid.substring(charPos + 1));
				System.out.println("WmXid---> the id=" + id);	
				} catch (Exception e) {}
			}
			
			globalTransactionIdString = xid;
			globalTransactionId = globalTransactionIdString.getBytes();
		}
	}

	/**
	 * Creates transaction id from specified transaction id. Branch qualifier
	 * will be set to a unique value.
	 */
	WmXid(WmXid xid)
	{
		id = xid.id;
		// Advances the source xid's branch counter, so each copy made this way gets a distinct
		// branch qualifier under the same global id.
		branchQualifier = xid.getNextBranchQualifier();
		globalTransactionId = xid.getGlobalTransactionId();
		globalTransactionIdString = xid.getGlobalTransactionIdAsString();
	}

	/**
	 * Creates transaction id from specified transaction id and branch
	 * qualifier.
	 */
	WmXid(WmXid xid, byte[] newBranchQualifier)
	{
		id = xid.id;
		branchQualifier = newBranchQualifier;
		globalTransactionId = xid.getGlobalTransactionId();
		globalTransactionIdString = xid.getGlobalTransactionIdAsString();
	}

	/**
	 * Returns WebMethods format identifier
	 * 
	 * @return the web methods format ID
	 */
	public int getFormatId()
	{
		return WEBM_FORMAT_ID;
	}

	/**
	 * Returns unique global transaction id.
	 * 
	 * @return the global transaction id.
	 */
	public byte[] getGlobalTransactionId()
	{
		// Callers get a copy, so changes to the returned array never alter this xid.
		return globalTransactionId.clone();
	}

	/**
	 * Returns branch qualifier
	 * 
	 * @return the branch qualifier
	 */
	public byte[] getBranchQualifier()
	{
		// The shared empty qualifier is returned as is; it has no bytes to change.
		if (branchQualifier.length > 0)
			return branchQualifier.clone();
		else
			return branchQualifier;
	}

	/**
	 * Returns the globalTransactionId as a String.
	 * 
	 * @return The globalTransactionId as a String.
	 */
	public String getGlobalTransactionIdAsString()
	{
	    // Lazily rebuilt from the bytes, using the platform default charset like getBytes in the
	    // constructors.
	    if (globalTransactionIdString == null || globalTransactionIdString.length() == 0) {
	        globalTransactionIdString = new String(globalTransactionId);
	    }
	    
		return globalTransactionIdString;
	}

    /**
     * Get the next branch qualifier.
     * 
     * @return the next branch qualifier
     */
    public synchronized byte[] getNextBranchQualifier()
    {
        // branch qualifiers are padded to 64 bytes
        int size = 64;

        // Counter text is left aligned and zero padded, e.g. branch 3 is the byte for '3' followed
        // by 63 zero bytes; trim in toString strips that padding.
        byte data[] = Long.toString(++lastBranchId).getBytes();
        byte result[] = new byte[size];

        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }

	/**
	 * Returns the next unique id. Ids start at the system time when the
	 * class was loaded.
	 * 
	 * @return the next id
	 */
	private static synchronized long getNextId()
	{
		// Shared across all instances; synchronized so concurrent constructors never receive the
		// same id.
		return nextId++;
	}

	/**
	 * Returns the XID formatted to a string
	 * 
	 * @return the XID formatted
	 */
	public String toString()
	{
		String FORMATID_STR = bundle.getString(TranBundle.FORMATID);
		String GLOBALID_STR = bundle.getString(TranBundle.GLOBALID);
		String BRANCHQUAL_STR = bundle.getString(TranBundle.BRANCHQUAL);

		// Labels come from the resource bundle, so a missing key makes toString throw.
		return "["
				+ FORMATID_STR
				+ "="
				+ getFormatId()
				+ ", "
				+ GLOBALID_STR
				+ "="
				+ new String(getGlobalTransactionId())
				+ ", "
				+ BRANCHQUAL_STR
				+ "="
				+ new String(getBranchQualifier()).trim()
				+ "]";
	}

	/**
	 * Returns true if the specified transaction id is equal to this
	 * transaction id. Equal means that they both have the same globally unique
	 * id, and branch qualifier.
	 * 
	 * @param xid
	 *            the transaction id to test
	 * @return true if they are equal; false otherwise
	 */
	public boolean equals(Object xid)
	{
		if (!(xid instanceof WmXid))
			return false;

		// test global and branch id's
		WmXid wmxid = (WmXid) xid;
		// Bytewise comparison of both arrays; the id field and format id play no part in equality.
		if (globalTransactionId.length != wmxid.globalTransactionId.length
				|| branchQualifier.length != wmxid.branchQualifier.length)
			return false;

		for (int i = 0; i < globalTransactionId.length; i++)
		{
			if (globalTransactionId[i] != wmxid.globalTransactionId[i])
				return false;
		}

		for (int i = 0; i < branchQualifier.length; i++)
		{
			if (branchQualifier[i] != wmxid.branchQualifier[i])
				return false;
		}

		return true;
	}

	/**
	 * Returns a integer that matches this object.
	 * 
	 * @return the hash code of this object.
	 */
	public int hashCode()
	{
		// won't use the global id or branch id as these byte arrays
		// generate different hashcodes
		Long l = new Long(id);
		// Only the low 32 bits of id are used. Copies sharing a global id also share id, so xids
		// that are equal hash alike.
		return l.intValue();
	}
}
