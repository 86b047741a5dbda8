package com.wm.app.b2b.server.util.tspace;

import com.wm.resources.B2BServMsgBundle;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Util class for Reservation instances, with the goal of removing 
 * Reservation handling code clutter from specific callers. 
 * 
 */
public class ReservationUtil
{
	/**
	 * Used both as the buffer size of the buffered streams and as the size of each read chunk.
	 */
	private final static int READ_BUFFER_SIZE = 40000;
	
	/**
	 * creates a Reservation for a given InputStream if the inputstream size is larger than a 
	 * given limit. 
	 * 
	 * @param is	inputstream to create the reservation. 
	 * @param contentLength	contentlength of the inputstream. 
	 * @param largeDocThreshold size limit above which reservations will be created.
	 * 
	 * @return the reservation (may be null)
	 */
	public static Reservation createReservation(InputStream is, int contentLength, 
			int largeDocThreshold) throws Exception
	{	
		
		// if the message size is greater than largeDocThreshold, we should use a Reservation object
		if(contentLength > largeDocThreshold) {
			// Only needed above the threshold; smaller content never touches the agent.
			ReservationAgent ra = ReservationAgent.current();
			if (ra == null) { 
				throw new ReservationException(B2BServMsgBundle.class, "136.1", null); 
			}

			// The reservation is sized from the caller's contentLength, not from the bytes
			// actually copied.
			Reservation r = ra.createReservation(contentLength);
			BufferedOutputStream bos = new BufferedOutputStream( r.getOutputStream(), READ_BUFFER_SIZE );
			BufferedInputStream bis = new BufferedInputStream( is, READ_BUFFER_SIZE );
			
			// read in and write out at the same time 
			int bytesRead=0;
			byte[] data = new byte[READ_BUFFER_SIZE];
			while(true){
				// use read(b,offset,length), this will give us a count of bytes 
				// actually read.
				bytesRead = bis.read( data, 0, READ_BUFFER_SIZE );
				// Copies until end of stream, so a stream longer than contentLength is still
				// copied in full.
				if ( bytesRead < 0 ){
					break;
				}
				bos.write( data, 0, bytesRead );
			}
			bos.flush();
			// Closing the output stream is required so buffered bytes reach the reservation before
			// it is returned.
			bos.close();	
			return r;		
		}
		// At or below the threshold the stream is left unread and null is returned.
		return null;
	}
	
	
	/**
	 * creates a Reservation for a given InputStream if the inputstream size is larger than a 
	 * given limit. When no reservation is created, the stream is reset to where it was, so the
	 * caller can still read its data; the stream must then support mark and reset.
	 * 
	 * @param is	inputstream to create the reservation
	 * @param largeDocThreshold size limit above which reservations will be created.
	 * 
	 * @return the reservation (may be null)
	 */
	public static Reservation createReservation(InputStream is, int largeDocThreshold)
		throws Exception
	{
		// Reads up to just past the threshold; for example with a threshold of 50000 and
		// 40000-byte chunks, the loop stops after 80000 bytes.
		BufferedInputStream bis = new BufferedInputStream( is, READ_BUFFER_SIZE );
		is.mark( largeDocThreshold + 1 );

		// read first X bytes and check whether we have to use a Reservation object
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead=0;
		byte[] data = new byte[READ_BUFFER_SIZE];
		int read=0;
		while(true){
			// we need to use read(b,offset,length), this will give us a count of bytes actually
			// read.
			read = bis.read( data, 0, READ_BUFFER_SIZE );
			if ( read < 0 )
			{
				break;
			}
			bytesRead += read;
			baos.write( data, 0, read );
			// Strictly greater, so content of exactly largeDocThreshold bytes gets no reservation.
			if(bytesRead > largeDocThreshold){
				break;
			}
		
		}

		// if less then largeDocThreshold, return null
		if(bytesRead <= largeDocThreshold){
			is.reset();
			return null;
		}
		else {
			ReservationAgent ra = ReservationAgent.current();
			if (ra == null) { 
				throw new ReservationException(B2BServMsgBundle.class, "136.1", null); 
			}

			// The reservation starts at the bytes already buffered and grows by each later read.
			int size = bytesRead;
			Reservation r = ra.createReservation(size);
			BufferedOutputStream bos = new BufferedOutputStream( r.getOutputStream(), READ_BUFFER_SIZE );
			
			// write out the already read buffered 
			bos.write( baos.toByteArray() );
			byte[] content = new byte[READ_BUFFER_SIZE];
			// read in and write out at the same time
			while(true){
				// we need to use read(b,offset,length), this will give us a count of bytes actually
				// read.
				bytesRead = bis.read( content, 0, READ_BUFFER_SIZE );
				if ( bytesRead < 0 ){ 
					break;
				}
				
				// grow the reservation to the new size
				size+=bytesRead;
				// Resized before each write so the reservation is always at least as large as the
				// bytes written to it.
				ra.resizeReservation(r, size);
				bos.write( content, 0, bytesRead );
			}

			bos.flush();
			bos.close();	
			return r;
		}
	}
}
