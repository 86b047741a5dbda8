package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Server;

/**
 * This is a base class representing the IS_Server static business object
 */
public class IS_ServerImpl extends ApplicationServerImpl implements IS_Server {

}
