/*
 * Extends the namespace service asset with the BaseService object when one is given; when built
 * from a name alone, the service is null and so is the description.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.lang.ns.NSName;

public class BaseServiceAsset extends NSServiceAsset {
	
	private final BaseService _service;

	public BaseServiceAsset(BaseService bs, com.wm.app.b2b.server.Package pkg) {
		super(bs, pkg);
		_service = bs;
	}

	public BaseServiceAsset(NSName svcName, com.wm.app.b2b.server.Package pkg) {
		super(svcName, pkg);
		_service = null;
	}

	@Override
	public String getDescription()
	{
		return _service == null ? null : _service.getComment();
	}	
	
	@Override
	public String getDigest()
	{
	    // A null digest from the base class becomes an empty string; otherwise the same text is
	    // returned.
	    StringBuilder sb = new StringBuilder();
	    String d = super.getDigest();
	    if (d != null) {
	        sb.append(d);
	    }
	    return sb.toString();
	}
}
