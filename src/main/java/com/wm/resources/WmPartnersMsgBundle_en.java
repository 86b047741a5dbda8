package com.wm.resources;

/**
 * Message bundle for b2b utils.
 *
 */
public class WmPartnersMsgBundle_en extends WmPartnersMsgBundle {
}
