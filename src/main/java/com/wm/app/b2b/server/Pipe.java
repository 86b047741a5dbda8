package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Pipe is instantiated for every socket connection from ConnectHandler.
 *
 * Pipe start a blocking read of the input stream and blocking
 * write of the output stream until the end of one of them.
 * In a computer, a pipe is a method used to pass information from
 * one program process to another.
 *
 */
class Pipe extends Thread
{
    // A JournalLogger message key.
    public static final int CONHND0003 = 3;

    // A JournalLogger message key.
    public static final int CONHND0002 = 2;

    ConnectHandler parent;
    InputStream in;
    OutputStream out;
    boolean debug=false;
    
    public Pipe(InputStream in, OutputStream out){
	// This constructor turns debug on and leaves parent null until setParent is called.
	this.debug = true;
	this.in=in;
	this.out=out;
        // Only this constructor names the thread.
        setName("Connect Pipe");
    }


    /**
     * Set the parent of this Pipe.
     *
     * @param parent ConnectHandler that created this Pipe.
     */
    public void setParent(ConnectHandler parent){
	this.parent = parent;
    }
	
	
    public Pipe(ConnectHandler parent,InputStream in, OutputStream out)
    {
	this.parent = parent;
	this.in=in;
	this.out=out;
    }
 

    /**
     * Run thread.
     */
    public void run()
    {
        try {

            int max = 2048;
            byte b[] = new byte[max];
            int read = 0;

            // Copies until end of stream, flushing each chunk so data is forwarded at once rather
            // than buffered.
            while (( read = in.read(b)) != -1)
            {
                out.write(b,0,read);
                out.flush();
            } 
        }
        catch(IOException e){
            try { 
                // parent must be set by now, or a read error ends in a NullPointerException.
                parent.kill(this);
            } catch (IOException ee) {
                JournalLogger.logDebugPlus(2, CONHND0002, 52, e);
            }
        }
        finally {
            try { 
                // Both streams are closed after any exit; if in.close throws, out is left open.
                close(); 
            } catch (Exception e) {
                JournalLogger.logDebugPlus(2, CONHND0003, 52, e);
            }	
        }
    }

    public void close() throws IOException
    {
        in.close();
        out.close();
    }
}
