package com.zallador.centrasite.appl.framework.beans.standard;

import java.util.List;

/**
 * Stand-in for the registry application framework's slot: a named, typed list of string
 * values attached to a registry object.
 */
public interface Slot {

	String getName();

	String getSlotType();

	List<String> getValues();
}
