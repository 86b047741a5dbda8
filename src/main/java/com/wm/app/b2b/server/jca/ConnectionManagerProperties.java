package com.wm.app.b2b.server.jca;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * Encapsulates the properties associated with connections allocated from a
 * pool - specifies connection pool management properties.
 *
 */
public class ConnectionManagerProperties implements IDataCodable, IDataPortable {

    // True if pooling is enabled. False otherwise.
    public boolean _poolable;

    // if 'true', release a connection back to the pool when the client calls
    // 'commit()'. Default == true.
    public boolean _poolOnCommit = true;

    // The initial number of connections in a pool.
    public int _initialPoolSize;

    // The maximum number of connections allowed in a pool.
    public int _maximumPoolSize;

    // Increment pool size by the given increment when an empty pool is queried.
    public int _poolIncrementSize;

    // The period (in MS) a client thread will block until a connection becomes
    // available.
    public int _blockTimeout;

    // The period (in MS) a pooled managed connection will be held in memory before
    // being removed from the pool.
    public int _expireTimeout;

    // Max number of connections that can be selected from pool for transaction
    // purposes...
    public int _maxSelectionSize;

    // Default blocking timeout if not specified.
    static final int DEFAULT_BLOCKING_TIMEOUT  = 0;
    // Default connection expire timeout if not specified.
    static final int DEFAULT_CONN_EXPIRE_TMOUT = 300000;  // 5 minutes
    // Default maximum connection pool size if not specified.
    static final int DEFAULT_MAX_POOL_SIZE = 1;
    // Default minimum connection pool size if not specified.
    static final int DEFAULT_MIN_POOL_SIZE = 1;

    /**
     * Class constructor
     */
    public ConnectionManagerProperties() {
        // Pooling starts enabled so the setters below take effect; they ignore every change while
        // pooling is off.
        _poolable = true;
        _initialPoolSize = DEFAULT_MIN_POOL_SIZE;
        _maximumPoolSize = DEFAULT_MAX_POOL_SIZE;
        _poolIncrementSize = 1;
        _blockTimeout = DEFAULT_BLOCKING_TIMEOUT;
        _expireTimeout = DEFAULT_CONN_EXPIRE_TMOUT;
        // Zero here means no selection limit has been set; it stays zero unless it is set while
        // pooling is on.
        _maxSelectionSize = 0;
    }

    /**
     * Class constructor
     *
     * @param poolProps IData object containing the properties
     */
    public ConnectionManagerProperties(IData poolProps) {
        // Defaults are applied first, so any key missing from poolProps keeps its default value.
        this();
        setIData(poolProps);
    }

    /**
     * Indicates whether or not to release a connection back to the pool
     * when the client calls 'commit()'.
     *
     * @return  TRUE = release connection back to the pool.
     */
    public boolean getPoolOnCommit() {
        return _poolOnCommit;
    }

    /**
     * Set the pool-on-commit property.
     *
     * @param poolOnCommit TRUE = release connection back to the pool when the
     *                     client calls 'commit()'.
     */
    public void setPoolOnCommit(boolean poolOnCommit) {
        _poolOnCommit= poolOnCommit;
    }

    /**
     * Indicates whether or not pooling is enabled on the connection factory.
     *
     * @return  TRUE = pooling enabled, FALSE = pooling disabled
     */
    public boolean isPoolable() {
        return _poolable;
    }

    /**
     * Enable or disable connection pooling on connection factories.
     *
     * @param poolable TRUE = enabled, FALSE = disabled
     */
    public void setPoolable(boolean poolable) {
        _poolable = poolable;
       
        if(!_poolable) {
            // With pooling off the sizes become negative so they cannot be mistaken for a usable
            // pool size; the timeouts keep their current values.
            _initialPoolSize = -1;
            _maximumPoolSize = -1;
            _poolIncrementSize = -11;
        }
        else {
            // Turning pooling back on restores the defaults rather than earlier values, so any
            // custom sizes or timeouts must be set again afterwards.
            _initialPoolSize = DEFAULT_MIN_POOL_SIZE;
            _maximumPoolSize = DEFAULT_MAX_POOL_SIZE;
            _poolIncrementSize = 1;
            _blockTimeout = DEFAULT_BLOCKING_TIMEOUT;
            _expireTimeout = DEFAULT_CONN_EXPIRE_TMOUT;
        }
    }

    /**
     * Gets the pools initial size.
     *
     * @return initial pool size.
     */
    public int getInitialPoolSize() {
        return _initialPoolSize;
    }

    /**
     * Sets the pools initial size. Ignored when pooling is disabled.
     *
     * @param initialSize initial connection pool size.
     */
    public void setInitialPoolSize(int initialSize) {
        if(_poolable) {
           _initialPoolSize = initialSize;
        }
    }

    /**
     * Gets the pools maximum size.
     *
     * @return  maximum pool size.
     */
    public int getMaximumPoolSize() {
        return _maximumPoolSize;
    }

    /**
     * Sets the pools maximum size.
     *
     * @param maxSize maximum connection pool size.
     */
    public void setMaximumPoolSize(int maxSize) {
        if(_poolable) {
            _maximumPoolSize = maxSize;
        }
    }

    /**
     * Gets the pools automatic increment size.
     *
     * @return  pool increment size.
     */
    public int getPoolIncrementSize() {
        return _poolIncrementSize;
    }

    /**
     * Sets the pool automatic increment size.
     *
     * @param size Automatic increment size when an empty queue is queried.
     */
    public void setPoolIncrementSize(int size) {
        if(_poolable) {
            _poolIncrementSize = size;
        }
    }

    /**
     * Gets the pools connection expire timeout, in milliseconds.
     *
     * @return Expire timeout in milliseconds.
     */
    public int getExpireTimeout() {
        return _expireTimeout;
    }

    /**
     * Sets the pool connection expire timeout in milliseconds.
     *
     * @param t Expire timeout in milliseconds.
     */
    public void setExpireTimeout(int t) {
        if(_poolable) {
            _expireTimeout = t;
        }
    }
   
    /**
     * Gets the pools millisecond blocking timeout.
     *
     * @return pool blocking timeout, in milliseconds.
     */
    public int getBlockingTimeout() {
        return _blockTimeout;
    }

    /**
     * Sets the pool millisecond blocking timeout.
     *
     * @param t Pool blocking timeout, in milliseconds.
     */
    public void setBlockingTimeout(int t) {
        if(_poolable) {
            _blockTimeout = t;
        }
    }

    /**
     * Sets the maximum number of connection to be selected from the pool within
     * a transaction scope
     *
     * @param size Max connections selection size.
     */
    public void setMaxSelectionSize(int size) {
        if(_poolable) {
            _maxSelectionSize = size;
        }
    }

    /**
     * Gets the maximum number of connection to be selected from the pool within
     * a transaction scope
     *
     * @return  Max connections selection size.
     */
    public int getMaxSelectionSize() {
        return _maxSelectionSize;
    }

    /**
     * Encodes a connection manager properties instance to an IData object.
     *
     * @return Returns IData object.
     */
    public IData getIData() {
        // Every value is written as a String, so setIData can read back what this produces, and
        // keys match setIData except "minimumPoolSize", which carries _initialPoolSize.
        IData docOut = IDataFactory.create(
            new Object[][] {
                {"poolable", String.valueOf(_poolable)},
                {"minimumPoolSize", String.valueOf(_initialPoolSize)},
                {"maximumPoolSize", String.valueOf(_maximumPoolSize)},
                {"poolIncrementSize", String.valueOf(_poolIncrementSize)},
                {"blockingTimeout", String.valueOf(_blockTimeout)},
                {"expireTimeout", String.valueOf(_expireTimeout)},
                {"selectionSize", String.valueOf(_maxSelectionSize)},
                {"poolOnCommit",String.valueOf(_poolOnCommit)},
            });
        return docOut;
    }

    /**
     * Grabs a pool property from an IData object.
     *
     * @param docIn IData object associated with these properties.
     */
    public void setIData(IData docIn) {
        IDataCursor pipelineCursor = docIn.getCursor();
        // "poolable" is read before the size keys, so a document with poolable=false leaves all
        // sizes and timeouts unchanged.
        if(pipelineCursor.first("poolOnCommit")) {
            _poolOnCommit = IDataUtil.getBoolean(pipelineCursor);
        }
        if(pipelineCursor.first("poolable")) {
            _poolable = IDataUtil.getBoolean(pipelineCursor);
        }

        // try to grab minimum pool size
        if(_poolable == true) {
            if(pipelineCursor.first("minimumPoolSize")) {
                _initialPoolSize = IDataUtil.getInt(pipelineCursor);
            }

            // try to grab maximum pool size
            if(pipelineCursor.first("maximumPoolSize")) {
                _maximumPoolSize = IDataUtil.getInt(pipelineCursor);
            }

            // try to grab automatic pool increment size
            if(pipelineCursor.first("poolIncrementSize")) {
                _poolIncrementSize = IDataUtil.getInt(pipelineCursor);
            }

            // try to grab blocking timeout
            if(pipelineCursor.first("blockingTimeout")) {
                _blockTimeout = IDataUtil.getInt(pipelineCursor);
            }

            // try to grab connection expire timeout
            if(pipelineCursor.first("expireTimeout")) {
                _expireTimeout = IDataUtil.getInt(pipelineCursor);
            }

            // try to grab maximum selection size
            if(pipelineCursor.first("selectionSize")) {
                _maxSelectionSize = IDataUtil.getInt(pipelineCursor);
            }
        }

        // The cursor is released only on the normal path; an exception from IDataUtil leaves it
        // open.
        pipelineCursor.destroy();
    }


    /**
     * IDataPortable implementation.
     *
     * @see com.wm.data.IDataPortable#getAsData()
     */
    public IData getAsData() {
        return getIData();
    }

    /**
     * IDataPortable implementation.
     *
     * @see com.wm.data.IDataPortable#setFromData(IData)
     */
    public void setFromData(IData data) {
        setIData(data);
    }
}
