package com.wm.util;

/**
 * What a TimedCallbackMap runs for an entry that expires: it is given the entry with
 * setRemovedItem and then run.
 */
public interface TimedCallback<K, V> extends Runnable
{
    public void setRemovedItem(K key, V value);
}
