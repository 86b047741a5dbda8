package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.zallador.centrasite.appl.framework.beans.standard.Slot;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the registry application framework's slot implementation.
 */
public class SlotImpl implements Slot {

	private final String name;
	private final String slotType;
	private final List<String> values;

	public SlotImpl(String name, String slotType, List<String> values) {
		this.name = name;
		this.slotType = slotType;
		this.values = new ArrayList<String>(values);
	}

	public String getName() {
		return name;
	}

	public String getSlotType() {
		return slotType;
	}

	public List<String> getValues() {
		return values;
	}

	public String toString() {
		return name + "(" + slotType + ")=" + values;
	}
}
