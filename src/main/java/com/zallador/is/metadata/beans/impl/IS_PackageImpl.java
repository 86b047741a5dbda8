package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Package;

/**
 * This is a base class representing the IS_Package static business object
 */
public class IS_PackageImpl extends PackageImpl implements IS_Package {

}
