/*
 * Asset for a server JMS trigger; all behaviour comes from NSJMSTriggerAsset.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.jms.consumer.JMSTrigger;

public class JMSTriggerAsset extends NSJMSTriggerAsset {

	public JMSTriggerAsset(JMSTrigger trigger, com.wm.app.b2b.server.Package pkg) {
		super(trigger, pkg);
	}

}
