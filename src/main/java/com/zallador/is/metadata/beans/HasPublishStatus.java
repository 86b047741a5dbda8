/*
 * Declares a single-valued Publish_Status Concept property with no mapping annotation here.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;

public interface HasPublishStatus {


	public Concept getPublish_Status();

	public void setPublish_Status(Concept value);

}
