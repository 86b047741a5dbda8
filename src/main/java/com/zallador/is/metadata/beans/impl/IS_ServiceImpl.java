package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Service;

/**
 * This is a base class representing the IS_Service static business object
 */
public class IS_ServiceImpl extends OperationImpl implements IS_Service {

}
