/*
 * Splits the array stored in a pipeline under resultSetKey into blocks of batchSize items. Each
 * block is cached in the manager's service cache as a copy of the pipeline, and the blocks are
 * handed back one per call. createBatches must run before next. Both advance currentIndex, which
 * is reset to zero between writing and reading. Each block's key is a random base key plus that
 * index.
 */
package com.wm.app.b2b.server.util.batchservice;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.util.batchservice.resources.BatchServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.UUID;

import java.io.Serializable;

import net.sf.ehcache.Element;

public class BatchServiceHandle implements Serializable {

	private String handle;
	private String cacheKey;
	private int batchSize;
	private String resultSetKey;
	private int currentIndex;
	private int numBlocks;
	private int timeToLive;
	private String serviceName;
	
	public BatchServiceHandle(String serviceName, int batchSize, int timeToLive) {
		this.serviceName = serviceName;
		this.batchSize = batchSize;
		this.timeToLive = timeToLive;
		
		this.handle = UUID.generate();
		cacheKey = UUID.generate();
		currentIndex = 0;
		numBlocks = 0;
	}

	public String getHandle() {
		return handle;
	}

	public String getCacheKey() {
		// The suffix follows currentIndex, so successive blocks get base_0, base_1 and so on, and
		// a caller sees only the current block's key.
		return cacheKey + "_"+ currentIndex;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public String getResultSetKey() {
		return resultSetKey;
	}

	public void setResultSetKey(String resultSetKey) {
		this.resultSetKey = resultSetKey;
	}
	
	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public void createBatches(BatchServiceManager cacheMgr, IData pipeline) throws ServiceException {
		IDataMap in = new IDataMap(pipeline);
		IData[] resultSet = in.getAsIDataArray(getResultSetKey());
		int i = 0;
		int remaining = 0;
		int blksize = batchSize;
		if(resultSet != null) {
			// Example: 7 items with batchSize 3 give blocks of 3, 3 and 1, because only the last
			// block shrinks to the remaining count.
			while(i < resultSet.length ) {
				remaining = resultSet.length - i;
				if(remaining < blksize) {
					blksize = remaining;
				}
				IData[] block = new IData[blksize];
				System.arraycopy(resultSet, i, block, 0, blksize);
				i += blksize;	
				
				Element ele = new Element(getCacheKey(), buildBlock(pipeline , block));
				ele.setTimeToLive(getTimeToLive());
	    		cacheMgr.getServiceCache().put(ele);
	    		currentIndex++;
			}
			// Records the block count and rewinds so reading starts at block 0. An empty array
			// leaves numBlocks at zero.
			numBlocks = currentIndex;
			currentIndex = 0;
		} else {
			throw new ServiceException(BatchServiceExceptionBundle.class, 
					BatchServiceExceptionBundle.BATCH_SERVICE_RESULTSETKEY_MISSING, "", getResultSetKey());			
		}
	}
	
	private IData buildBlock(IData in, IData[] block) {
		IData out = IDataUtil.clone(in);
		IDataMap pipe = new IDataMap(out);
		pipe.put(resultSetKey, block);
		return out;
	}
	
	public IData next(BatchServiceManager cacheMgr) {
		IData block = null;
		// When numBlocks is zero this guard does not stop the read, so the cache is still queried,
		// and a missing key yields null.
		if(numBlocks > 0 && currentIndex >= numBlocks) {
			return block;
		}
		
		Element ele = cacheMgr.getServiceCache().get(getCacheKey());
		if(ele != null) {
			block = (IData)ele.getObjectValue();
			// The block is evicted as it is read, so each block can be taken only once.
			cacheMgr.getServiceCache().removeElement(ele);
			currentIndex++;
		} 
	
		return block;
	}
	
	/**
	 * False both before any blocks are created and after the last one has been read.
	 */
	public boolean hasMore(){
		return (numBlocks > 0 && currentIndex < numBlocks);
	}
	
	
}
