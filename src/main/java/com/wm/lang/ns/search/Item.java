package com.wm.lang.ns.search;

/**
 * Item.
 */
public class Item {
}
