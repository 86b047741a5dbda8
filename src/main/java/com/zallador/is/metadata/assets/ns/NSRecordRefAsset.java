package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

/**
 * Asset for a reference to a document type; registry beans point at the referenced document
 * type's asset instead.
 */
public class NSRecordRefAsset extends NSRecordAsset {

	private final NSRecordRef _ref;

	public NSRecordRefAsset(NSRecordRef ref, Package pkg) {
		super(ref, pkg);
		_ref = ref;
	}

	/**
	 * The asset of the referenced document type. When the target is not loaded, a record that
	 * only carries the target's name stands for it.
	 */
	public NSRecordAsset getRecordAsset() {
		NSRecord target = _ref.getNSRecord();
		if (target != null) {
			// The target's own package is used, not this reference's, because the referenced
			// document type can live in another package.
			return NSRecordAsset.create(target, (Package) target.getPackage());
		}
		NSName targetName = _ref.getTargetName();
		NSRecord named = new NSRecord(Namespace.current(), targetName == null ? null : targetName.getFullName(), 0);
		named.setNSName(targetName);
		return new NSRecordAsset(named, null);
	}
}
