package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Connection;

/**
 * This is a base class representing the IS_Connection static business object
 */
public class IS_ConnectionImpl extends ApplicationServerImpl implements IS_Connection {

}
