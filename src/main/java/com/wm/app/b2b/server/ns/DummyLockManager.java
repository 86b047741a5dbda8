/*
 * Implements LockManagerIf with no lock state: every lock and unlock call reports success,
 * getLockDetails returns null and getAllLockDetails returns an empty IData.
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class DummyLockManager implements LockManagerIf
{
	public boolean lock(final String key, final String user, final String host)
	{
		return true;
	}

	public boolean lock(final String key)
	{
		return true;
	}

	public IData getLockDetails(final String key)
	{
		return null;
	}

	public IData getAllLockDetails()
	{
		return IDataFactory.create();
	}

	public boolean isLocked(final String key)
	{
		// Reports true for any key, even one never locked, since nothing is tracked.
		return true;
	}

	public boolean unLock(final String key)
	{
		return true;
	}

	public boolean unLock(final String key, final String user, final boolean isAdminUser)
	{
		return true;
	}

	public boolean systemUnLock(final String key, final boolean force)
	{
		return true;
	}
}
