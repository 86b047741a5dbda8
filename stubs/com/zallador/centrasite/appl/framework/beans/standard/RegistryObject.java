package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.util.Collection;

/**
 * Stand-in for the registry application framework's standard registry object bean; its
 * slots collection is live, so slots added to it are stored with the bean.
 */
public interface RegistryObject extends RegistryBean {

	Collection<Slot> getSlots();
}
