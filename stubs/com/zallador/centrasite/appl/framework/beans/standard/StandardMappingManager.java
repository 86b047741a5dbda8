package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.standard.impl.SlotImpl;
import com.zallador.centrasite.appl.framework.persistence.impl.StandaloneRegistryProvider;

import java.util.Collections;

/**
 * Stand-in for the registry application framework's mapping manager for the standard beans;
 * creates the in-memory slots that are stored with the bean they are added to.
 */
public class StandardMappingManager {

	private final StandaloneRegistryProvider provider;

	public StandardMappingManager(StandaloneRegistryProvider provider) {
		this.provider = provider;
	}

	public Slot createSlot(String name, String value, String type) throws CSAppFrameworkException {
		if (name == null || name.length() == 0) {
			throw new CSAppFrameworkException("a slot needs a name");
		}
		return new SlotImpl(name, type, Collections.singletonList(value));
	}
}
