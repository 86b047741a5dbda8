package com.wm.app.store;

/** 
 * An interface for {@code IProducer}s.
 */

public interface IProducer extends IMessageStore {
}
