package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;
import com.wm.util.List;
import com.wm.util.template.InvokeToken;
import com.wm.util.template.TemplateToken;
import com.wm.util.template.TemplateTokenizer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Provides utilities related to finding references from a DSP
 */
public class DSPRef
{
	// Extension of the dsp file
	static final String FILENAME_DSP = ".dsp";

	/**
	* Return a set of services being referenced by the given dsp file.
	*
	* @param f File of the dsp to be analyzed
	* @return The service references, or null if there are none
	*/
	public static NSReference[] getReferencedServices(final File f)
	{
    	try {
            if (!f.exists() || !f.isFile())
                return null;
            
            FileInputStream fi = new FileInputStream(f);
            DataInputStream di = new DataInputStream(fi);
           
            // The whole file is read into one array sized from its length, so the cast assumes a
            // file under 2 GB.
            byte[] b = new byte[(int) f.length()];
            di.readFully(b);
            
            di.close();
            fi.close();

    		// The bytes are decoded with the platform default charset.
    		return getReferencedServices(new String(b), f.lastModified());
		} catch (Exception e) {
	    }
    	return null;
	}
	
	/**
	* Given the contents of a dsp file, return a set of services
	* being referenced by the dsp.
	*
	* @param dspData The contents of the dsp file to be analyzed
	* @param date The date of the dsp.
	* @return The service references, or null if there are none
	*/
	public static NSReference[] getReferencedServices(final String dspData, final long date)
	{
		TemplateToken root = TemplateTokenizer.newRootToken(dspData, date);
		List c = new List();
		collectServiceRef(root, c);
		// An empty result gives null rather than an empty array.
		if (c.size() == 0)
            return null;

		NSReference[] names = new NSReference[c.size()];
        c.copyInto(names);
        return names;
	}

    private static void collectServiceRef(TemplateToken t, List c) {
        List children = t.getChildren();
        Enumeration ee = children.elements();
        while (ee.hasMoreElements()) {
            Object o = ee.nextElement();
            
            // Each InvokeToken child adds one reference, and its own children are searched too.
            if (o instanceof InvokeToken) {
                c.addElement(new NSReference(((InvokeToken)o).getService(), 
                    Integer.toString(c.size())));
            }
            if (o instanceof TemplateToken) {
                collectServiceRef((TemplateToken)o, c);
            }
        }
    }
    
    static boolean changeSvcReferences(String filename, String[] paths, NSName oldRef, NSName newRef) {
    	if ((filename == null) || (paths == null))
            return false;
		

		String content = null;
        try {
            File f = new File(filename);
            
            if (!f.exists() || !f.isFile())
                return false;
           
            // The stream is not closed when readFully throws.
            DataInputStream di = new DataInputStream(new FileInputStream(f));
            byte[] b = new byte[(int) f.length()];
            di.readFully(b);
            di.close();
            content = new String(b);
        } catch (Exception e) {
            return false;
        }
		
		if (content == null)
			return false;
        
		if (content.length() == 0)
			return false;

		// Only a name preceded by a space and followed by '%' is matched; for "a:b" the search
		// text is " a:b%".
		String oldname = " " + oldRef.toString() + "%";
		String newname = " " + newRef.toString() + "%";
		
        int index = content.indexOf(oldname);
        if (index < 0)
            return false;
            
        int last = 0;
        StringBuffer sb = new StringBuffer();
        // Copies the text between matches and puts newname in place of each oldname; the search
        // resumes after the replaced text, so matches never overlap.
        do {
            sb.append(content.substring(last, index));
            sb.append(newname);

            last = index + oldname.length();
            index = content.indexOf(oldname, last);
        } while (index >= 0);
        sb.append(content.substring(last));
        
        try {
            FileWriter writer = new FileWriter(filename);
            writer.write(sb.toString(), 0, sb.length());
            writer.flush();
            writer.close();
            
            // The file is registered again only after the write succeeds.
            NSDependencyManager.current().register(filename);
        } catch (IOException e) {
            return false;
        }
        
		return true;
    }
    
    static boolean isDSP(String filename) {
        if (filename == null)
            return false;
            
        return filename.endsWith(FILENAME_DSP);
    }
}
