package com.zallador.centrasite.appl.framework.persistence;

/**
 * Stand-in for the registry application framework's bean mode: BACKED beans are read from
 * and written to the registry; DETACHED beans live only in memory.
 */
public enum BeanMode {
	BACKED, DETACHED
}
