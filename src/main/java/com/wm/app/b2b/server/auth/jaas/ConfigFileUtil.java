/*
 * Adds or replaces one named context block in a JAAS login configuration file, then asks the JVM's
 * Configuration to reload it. Each edit first reads the whole file into the static fileString,
 * splices the new block into that text and writes the result back. If the refresh throws,
 * revertToOriginalFile writes the loaded text back unchanged. All callers share that one field.
 * Overloads without a filename use the java.security.auth.login.config system property.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.wm.app.b2b.server.Server;

import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.security.auth.login.Configuration;

public class ConfigFileUtil {

	/**
	 * Holds the text of the last file loaded; revertToOriginalFile relies on it still being the
	 * pre-edit text.
	 */
	static String fileString = null;
	
	/**
	 * @param contextName
	 * @param contextEntries
	 * @throws Exception
	 */
	public static void addToConfigFile(String contextName,
			String contextEntries) throws Exception {
		addToConfigFile(System.getProperty("java.security.auth.login.config"),
				contextName, contextEntries);
	}

	/**
	 * Adds or replaces the given context entries in the given JAAS config
	 * file instead of the one from the system properties.
	 * 
	 * @param filename
	 * @param contextName
	 * @param contextEntries
	 * @throws Exception
	 */
	public static void addToConfigFile(String filename, String contextName, String contextEntries)
			throws Exception {
		// A null name or block leaves the file untouched.
		if (null == contextName || null == contextEntries)
			return;

		loadConfigFile(filename);

		//save entry in file
		int pos = fileString.indexOf(contextName);
		if(pos<0)
		{
			//this context is not present in prior file, so add the whole block here
			StringBuilder sb = new StringBuilder(fileString);
			sb.append("\n");
			sb.append(contextEntries);
			sb.append('\n');
			writeToFile(filename, sb.toString());
		}
		else
		{
			//need to get an updated block to replace the old 
			String preString = fileString.substring(0, pos);
			// The old block runs from the name through the first "};" after it. For "A {x;};\nB
			// {y;};" and name A, the result is contextEntries followed by "\nB {y;};", so
			// contextEntries must bring its own "};".
			int endPos = fileString.indexOf("};", pos);
			if(endPos<=0)
			{
				throw new Exception("Unable to save context entries because this context already exists but, it is not terminated by \"};\" ");
			}
			// Adding 2 skips both characters of "};".
			String postString = fileString.substring(endPos+2);
			StringBuilder sb = new StringBuilder(preString);
			sb.append(contextEntries);
			sb.append(postString);
			writeToFile(filename,sb.toString());
		}
		//refresh & check
		try {
			
			// Re-parses the rewritten file; on failure the loaded text is restored and the
			// exception is rethrown.
			Configuration.getConfiguration().refresh();
		} catch (Exception e) {
			//revert to original file
			revertToOriginalFile(filename);
			throw e;
		}
		
	}
	
	public static String getFileContents() throws IOException
	{
		loadConfigFile(System.getProperty("java.security.auth.login.config"));
		return fileString;
	}
	
	public static void writeToFile(String content) throws IOException
	{
		writeToFile(System.getProperty("java.security.auth.login.config"),
				content);
	}
	
	private static void writeToFile(String filename, String content) throws IOException {
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(filename);
			fw.write(content);
			fw.flush();
		}
		finally
		{
			if(null!=fw)
				fw.close();
		}
		
	}

	private static void revertToOriginalFile(String filename) throws IOException
	{
		writeToFile(filename, fileString);
		Configuration.getConfiguration().refresh();
	}
	
	private static void loadConfigFile(String filename) throws IOException
	{
		RandomAccessFile raf  = null;
		try
		{
			raf = new RandomAccessFile(filename,"r");
			// Converts the long length to int and reads the whole file into one array.
			int length = Long.valueOf(raf.length()).intValue();
			byte[] originalFile = new byte[length];
			raf.readFully(originalFile);
			// Decodes with the platform default charset.
			fileString  = new String(originalFile);
		}
		finally
		{
			if(null!=raf)
				raf.close();
		}
	}
	
	/**
	 * Reads a replacement block from a second file and applies it to a fixed context name, logging
	 * any failure.
	 */
	public static void main(String[] args) {
		
		String filename = "is_jaas.cnf";
		String subfile = "sub.cnf";
		
		String contextName = "CentraSiteIntegratorLogin";
		System.setProperty("java.security.auth.login.config",filename);
		RandomAccessFile raf = null;
		try{
			
			raf = new RandomAccessFile(subfile,"r");
			int length = Long.valueOf(raf.length()).intValue() ;
			
			byte[] entries = new byte[length];
			raf.readFully(entries);
			
			addToConfigFile(filename,contextName,new String(entries));
		} catch (Exception e){
			Server.logError(e);
		}
		finally{
			if(null!= raf)
			{
				try {
					raf.close();
				} catch (IOException e) {
					Server.logError(e);
				}
			}
		}
		
		
	}
}
