/*
 * Combines ISBean's HasURI and HasProduct's Product with Deploy On, Digest, Reusable State and
 * Publish Status accessors, all unannotated. Extending types either take the mappings from another
 * parent, as IS_Service does from Operation, or redeclare them, as ISRoutingRule does.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.Collection;

public interface ISNSBean extends ISBean, HasProduct {

	public Collection<RegistryBean> getDeploy_On();

	public void setDeploy_On(Collection<RegistryBean> value);

	public String getDigest();

	public void setDigest(String value);

	public Concept getReusable_State();

	public void setReusable_State(Concept value);

	public Concept getPublish_Status();

	public void setPublish_Status(Concept value);

}
