package com.wm.lang.xql;

/**
 * TreeExpression.
 */
public class TreeExpression {
}
