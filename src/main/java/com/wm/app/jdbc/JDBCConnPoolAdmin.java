package com.wm.app.jdbc;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManager;
import com.wm.util.BasisSQLException;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Repository-backed admin for function aliases, connection pools and drivers, plus two
 * cross-reference directories (function to pools, driver to pools). Only the constructor commits
 * on its own; every other write stays pending until commit() or rollback() is called.
 */
public class JDBCConnPoolAdmin implements IJDBCConnPoolAdmin
{
	//-----------------------------
	// Static Data Members
	//-----------------------------
	 static final String BUNDLE = "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs";
	 private static final String FUNC_CONFIG_DIR = "FunctionAliasConfig";
	 private static final String CONN_CONFIG_DIR = "JDBCConnConfig";
	 private static final String DRIVER_CONFIG_DIR = "JDBCDriverConfig";
	 private static final String CONN_DRIVER_XREF = "ConnectionDriverXRef";
	 private static final String FUNC_CONN_XREF = "FunctionConnectionXRef";
	//-----------------------------
	// Data Members
	//-----------------------------
	 private IRepository   _repo;
	 private IRepoDirectory	_funcCfgDir;
	 private IRepoDirectory _connCfgDir;
	 private IRepoDirectory _driverCfgDir;
	 private IRepoDirectory _connDrvrXref;
	 private IRepoDirectory _funcConnXref;
	 private PasswordManager _pwMgr;

	// constructor
	 public JDBCConnPoolAdmin(IRepository repo, IRepoDirectory jdbcRoot)
		 throws SQLException
	 {
		 this._repo = repo;
		 _pwMgr = null;

		 // Each of the five subdirectories is created only when absent, so building this object
		 // against an existing repository reuses the stored entries rather than replacing them.
		 try
		 {
			// Add the functional alias directory
			 if (!jdbcRoot.containsKey(FUNC_CONFIG_DIR))
			 {
				 _funcCfgDir = jdbcRoot.createDirectory(FUNC_CONFIG_DIR);
			 }
			 else
			 {
				 _funcCfgDir = jdbcRoot.getDirectory(FUNC_CONFIG_DIR);
			 }

			 // Add the JDBCConnConfig directory
			 if (!jdbcRoot.containsKey(CONN_CONFIG_DIR))
			 {
				 _connCfgDir = jdbcRoot.createDirectory(CONN_CONFIG_DIR);
			 }
			 else
			 {
				 _connCfgDir = jdbcRoot.getDirectory(CONN_CONFIG_DIR);
			 }

			 // Add the JDBCDriverConfig directory
			 if (!jdbcRoot.containsKey(DRIVER_CONFIG_DIR))
			 {
				 _driverCfgDir = jdbcRoot.createDirectory(DRIVER_CONFIG_DIR);
			 }
			 else
			 {
				 _driverCfgDir = jdbcRoot.getDirectory(DRIVER_CONFIG_DIR);
			 }

			 // Add the ConnectionDriverXref directory
			 if (!jdbcRoot.containsKey(CONN_DRIVER_XREF))
			 {
				 _connDrvrXref = jdbcRoot.createDirectory(CONN_DRIVER_XREF);
			 }
			 else
			 {
				 _connDrvrXref = jdbcRoot.getDirectory(CONN_DRIVER_XREF);
			 }

			 // Add the FunctionConnectionXref directory
			 if (!jdbcRoot.containsKey(FUNC_CONN_XREF))
			 {
				 _funcConnXref = jdbcRoot.createDirectory(FUNC_CONN_XREF);
			 }
			 else
			 {
				 _funcConnXref = jdbcRoot.getDirectory(FUNC_CONN_XREF);
			 }

			 // The commit makes any newly created directories durable before the object is used;
			 // if one creation fails, the rollback drops those already created in this call.
			 _repo.commit();
		 }
		 catch (com.wm.app.repov4.RepositoryException e)
		 {
			 // A failure of the rollback itself is swallowed so that the caller sees the original
			 // repository error, wrapped in a BasisSQLException.
			 try { _repo.rollback(); } catch (Exception ex){}
			 throw new BasisSQLException(e);
		 }
	 }

	 @Override
	 public void setPasswordManager(PasswordManager inPwMgr) {
		 this._pwMgr=inPwMgr;
	 }
	 @Override
	 public PasswordManager getPasswordManager() {
		 return _pwMgr;
	 }

	// check whether the alias is a valid one
	 private void checkAlias(String alias)
		 throws SQLException
	 {
		 // Null and zero-length aliases are both rejected before any repository lookup. The second
		 // null test is redundant but harmless.
		 if ((alias == null) || ((alias != null) && (alias.length() == 0)))
		 {
			 String[] args = new String[1];
			 args[0] = alias;
			 throw new BasisSQLException("BAJ.0001.0006", BUNDLE, args);
		 }
	 }

	// returns the function aliases (keys) for all the function configurations
	@Override
	public String[] getAllFunctionAliases()
		 throws SQLException
	 {
		 String[] aliases = null;
		 try
		 {
			 aliases = _funcCfgDir.getAllEntryKeys();
		 }
		 catch (Exception e)
		 {
			 throw new BasisSQLException(e);
		 }

		 return aliases;
	 }

	// returns the drirver aliases (keys) for all the driver configurations
	 public String[] getAllDriverAliases()
		 throws SQLException
	 {
		 String[] aliases = null;
		 try
		 {
			 aliases = _driverCfgDir.getAllEntryKeys();
		 }
		 catch (Exception e)
		 {
			 throw new BasisSQLException(e);
		 }

		 return aliases;
	 }

	// returns the pool aliases (keys) for all the connection pool configurations
	 public IData getAllConnPoolAliases()
		 throws SQLException
	 {
		 String[] keys = null;
		 // The pool names are returned as the keys of an IData. Every value is Integer 1, so only
		 // the keys carry information.
		 IData alias = JDBCBasicData.create();
		 IDataCursor cursor = alias.getCursor();

		 try
		 {
			 keys = _connCfgDir.getAllEntryKeys();
			 for (int i = 0; i < keys.length; i++)
			 {
				cursor.insertAfter(keys[i], new Integer(1));
			 }
		   // The cursor is destroyed only on the success path; an exception inside the loop leaves
		   // it undestroyed.
		   cursor.destroy();
		 }
		 catch (Exception e)
		 {
			 throw new BasisSQLException(e);
		 }
		 return alias;
	 }

	// removes the association between the functional alias 'fconfig' and a
	// connection pool (that is represented by a JDBCConnPoolConfig object)
	// 'pconfig'
	 public void removeConnPoolAssociation(IJDBCFunctionConfig fconfig,
		 IJDBCConnPoolConfig pconfig)
		 throws SQLException
	 {
		 IData data = null;
		 IDataCursor cursor = null;
		 boolean found = false;

		 try
		 {
			 // get the IData representing the mapping between the functional alias and the
			 // connection pool
			 data = (IData)_funcConnXref.get(fconfig.getName());

			 // get hold of the cursor
			 cursor = data.getCursor();

			 // delete all elements with the key equal alias
			 while (cursor.next(pconfig.getName()))
			 {
				 cursor.delete();
				 found = true;
			 }

			 // destroy the cursor
			 cursor.destroy();

			 // update the repository
			 if (found)
			 {
				 _funcConnXref.update(fconfig.getName(), data);
			 }
		 }
		 catch (Exception e)
		 {
			 if(cursor != null)
			 {
				 cursor.destroy();
			 }
			 throw new BasisSQLException(e);
		 }
	 }

	// removes the association between the connection pool alias 'pconfig' and a
	// driver (that is represented by a JDBCDriverConfig object) 'dconfig'
	 public void removeDriverAssociation(IJDBCConnPoolConfig pconfig, IJDBCDriverConfig dconfig)
		 throws SQLException
	 {
		 IData data = null;
		 IDataCursor cursor = null;
		 boolean found = false;

		 try
		 {
			 // get the IData representing the mapping between the driver and the
			 // connection pool
			 data = (IData)_connDrvrXref.get(dconfig.getName());

			 // get hold of the cursor
			 cursor = data.getCursor();

			 // delete all elements with the key equal alias
			 while (cursor.next(pconfig.getName()))
			 {
				 cursor.delete();
				 found = true;
			 }

			 // destroy the cursor
			 cursor.destroy();

			 // update the repository
			 if (found)
			 {
				 _connDrvrXref.update(dconfig.getName(), data);
			 }
		 }
		 catch (Exception e)
		 {
			 if(cursor != null)
			 {
				 cursor.destroy();
			 }
			 throw new BasisSQLException(e);
		 }
	 }

	// returns all available functional aliases that are associated with
	// A connection pool, represented by the JDBCConnPoolConfig object,
	// The function aliases are returned in a String array
	 public String[] getAssocFunctionAliases(IJDBCConnPoolConfig pconfig)
		 throws SQLException
	 {
		 String[] keys = null;
		 IData data = null;
		 IDataCursor cursor = null;
		 String[] result = null;
		 Vector alias = new Vector();

		 try
		 {
			 // get all keys from the repository
			 keys = _funcConnXref.getAllEntryKeys();

			 for (int i = 0; i < keys.length; i++)
			 {
				 data = (IData)_funcConnXref.get(keys[i]);

				 // get a cursor
				 cursor = data.getCursor();

				 // look for the described connection pool
				 while (cursor.next(pconfig.getName()))
				 {
					 alias.addElement(keys[i]);
				 }

				 // destroy the cursor
				 cursor.destroy();
				 // The cursor is set to null after destroy so the catch block does not destroy an
				 // already destroyed cursor if a later iteration fails.
				 cursor = null;
			 }

			 // store all function aliases names in the result array
			 result = new String[alias.size()];
			 alias.copyInto(result);
			 alias.removeAllElements();
		 }
		 catch (Exception e)
		 {
			 if (cursor != null)
			 {
				 cursor.destroy();
			 }
			 throw new BasisSQLException(e);
		 }

		 return result;
	 }

	// returns all available connection pool aliases that are associated with
	// A driver, represented by the JDBCDriverConfig object,
	// The connection pool aliases are returned as the keys of an IData
	 public IData getAssocConnPoolAliases(IJDBCDriverConfig dconfig)
		 throws SQLException
	 {
		 IData data = null;
		 IDataCursor cursor = null;
		 IData alias = JDBCBasicData.create();
		 IDataCursor acursor = alias.getCursor();

		 try
		 {
			 // get data representing the mapping between the driver name and it's
			 // connection pool
			 data = (IData)_connDrvrXref.get(dconfig.getName());

			 // get the cursor
			 cursor = data.getCursor();

			 // copy all connection pool aliases into the result
			 while (cursor.next())
			 {
				 acursor.insertAfter(cursor.getKey(), cursor.getValue());
			 }
			 cursor.destroy();
			 acursor.destroy();
		 }
		 catch (Exception e)
		 {
			 if (cursor != null)
				 cursor.destroy();
			 if (acursor != null)
				 acursor.destroy();
			 throw new BasisSQLException(e);
		 }

		 return alias;
	 }

	// returns true if there is at least one function associated with the given
	// connection pool
	 public boolean hasFunctionAssociated(IJDBCConnPoolConfig pconfig)
		 throws SQLException
	 {
		 boolean rc = false;
		 try
		 {
			 // A missing repository entry, reported as a wrapped RepositoryNoEntryException, means
			 // "no associations" and gives false. Any other wrapped error is rethrown unchanged.
			 String[] assoc = this.getAssocFunctionAliases(pconfig);
			 rc = (assoc.length > 0);
		 }
		 catch (BasisSQLException e)
		 {
			 Throwable wrapped = e.getWrappedException();
			 if ((wrapped != null) && (wrapped instanceof RepositoryNoEntryException))
			 {
				 return false;
			 }
			 else
			 {
				 throw e;
			 }
		 }
		 catch (Exception e)
		 {
			 throw new BasisSQLException(e);
		 }

		 return rc;
	 }

	// returns true if there is at least one connection pool associated with the given
	// driver
	 public boolean hasConnPoolAssociated(IJDBCDriverConfig dconfig)
		 throws SQLException
	 {
		 boolean rc = false;
		 IDataCursor cursor = null;

		 try
		 {
			 IData assoc = this.getAssocConnPoolAliases(dconfig);
			 cursor = assoc.getCursor();
			 // The result is true as soon as the copied IData has at least one key.
			 rc = cursor.next();
			 cursor.destroy();
		 }
		 catch (BasisSQLException e)
		 {
			 Throwable wrapped = e.getWrappedException();
			 if ((wrapped != null) && (wrapped instanceof RepositoryNoEntryException))
			 {
				 if (cursor != null)
				 {
					 cursor.destroy();
				 }
				 return false;
			 }
			 else
			 {
				 if (cursor != null)
				 {
					 cursor.destroy();
				 }
				 throw e;
			 }
		 }
		 catch (Exception e)
		 {
			 if (cursor != null)
			 {
				 cursor.destroy();
			 }
			 throw new BasisSQLException(e);
		 }

		 return rc;
	 }

	// returns a valid object representing the configuration information about
	// a functional alias
	 public IJDBCFunctionConfig createFunctionConfig()
	 {
		 return new JDBCFunctionConfig();
	 }

	// add the functional config information to the repository
	 @Override
	 public void addFunctionConfig(IJDBCFunctionConfig config)
		 throws SQLException
	 {
		 try
		 {
			 // The duplicate check happens before insert so the caller gets a BAJ.0001.0003
			 // "already exists" error instead of whatever error the repository would raise.
			 if (_funcCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Function";
				 args[1] = config.getName();
				 // This BasisSQLException is not a RepositoryException, so it passes through the
				 // catch below unwrapped.
				 throw new BasisSQLException("BAJ.0001.0003", BUNDLE, args);
			 }
			 _funcCfgDir.insert(config.getName(), config);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// deletes a function configuration from the repository
	 public void deleteFunctionConfig(IJDBCFunctionConfig config)
		 throws SQLException
	 {
		 try
		 {
			 // Delete and update require an existing entry and report BAJ.0001.0004 otherwise. The
			 // xref directories are not touched, so any associations for this name are left in
			 // place.
			 if (!_funcCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Function";
				 args[1] = config.getName();
				 throw new BasisSQLException("BAJ.0001.0004", BUNDLE, args);
			 }

			 _funcCfgDir.delete(config.getName());
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// updates a function configuration in the repository
	@Override
	public void updateFunctionConfig(IJDBCFunctionConfig config)
		 throws SQLException
	 {
		 try
		 {
			 if (!_funcCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Function";
				 args[1] = config.getName();
				 throw new BasisSQLException("BAJ.0001.0004", BUNDLE, args);
			 }

			 _funcCfgDir.update(config.getName(), config);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// returns a valid object representing the configuration information about
	// a connection pool
	 @Override
	 public IJDBCConnPoolConfig createConnPoolConfig()
	 {
		JDBCConnPoolConfig returnCfg = new JDBCConnPoolConfig(); 
		// Pool configs carry the current password manager. It is null until setPasswordManager is
		// called, and later changes do not reach configs already handed out.
		returnCfg.setPasswordManager(_pwMgr);
		return returnCfg;
	 }

	// add the JDBCConnPoolConfig information to the repository
	 @Override
	 public void addConnPoolConfig(IJDBCConnPoolConfig config)
		 throws SQLException
	 {
		 try
		 {
			 if (_connCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Connection Pool";
				 args[1] = config.getName();
				 throw new BasisSQLException("BAJ.0001.0003", BUNDLE, args);
			 }

			 _connCfgDir.insert(config.getName(), config);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// deletes the oldest version of a connection pool configuration from the repository
	public void deleteConnPoolConfigVersion(IJDBCConnPoolConfig config)
			throws SQLException {
		try {
			if (!_connCfgDir.containsKey(config.getName())) {
				String args[] = new String[2];
				args[0] = "Connection Pool";
				args[1] = config.getName();
				throw new BasisSQLException("BAJ.0001.0004", BUNDLE, args);
			}

			_connCfgDir.deleteOldestVersion(config.getName());
		} catch (RepositoryException e) {
			throw new BasisSQLException(e);
		}		
	}
	// deletes a connection pool configuration from the repository
	 public void deleteConnPoolConfig(IJDBCConnPoolConfig config)
		 throws SQLException
	 {
		 try
		 {
			 if (!_connCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Connection Pool";
				 args[1] = config.getName();
				 throw new BasisSQLException("BAJ.0001.0004", BUNDLE, args);
			 }

			 _connCfgDir.delete(config.getName());
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// updates a connection pool configuration in the repository
	@Override
	public void updateConnPoolConfig(IJDBCConnPoolConfig config)
		 throws SQLException
	 {
		 try
		 {
			 if (!_connCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Connection Pool";
				 args[1] = config.getName();
				 throw new BasisSQLException("BAJ.0001.0004", BUNDLE, args);
			 }

			 _connCfgDir.update(config.getName(), config);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// returns a valid object representing the configuration information about
	// a driver
	 public IJDBCDriverConfig createDriverConfig()
	 {
		 return new JDBCDriverConfig();
	 }

	// add the JDBCDriverConfig information to the repository
	@Override
	public void addDriverConfig(IJDBCDriverConfig config)
		 throws SQLException
	 {
		 try
		 {
			 if (_driverCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Driver";
				 args[1] = config.getName();
				 throw new BasisSQLException("BAJ.0001.0003", BUNDLE, args);
			 }

			 _driverCfgDir.insert(config.getName(), config);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// deletes a driver configuration from the repository
	 public void deleteDriverConfig(IJDBCDriverConfig config)
		 throws SQLException
	 {
		 try
		 {
			 if (!_driverCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Driver";
				 args[1] = config.getName();
				 throw new BasisSQLException("BAJ.0001.0004", BUNDLE, args);
			 }

			 _driverCfgDir.delete(config.getName());
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// updates a driver configuration in the repository
     public void updateDriverConfig(IJDBCDriverConfig config)
		 throws SQLException
	 {
		 try
		 {
			 if (!_driverCfgDir.containsKey(config.getName()))
			 {
				 String args[] = new String[2];
				 args[0] = "Driver";
				 args[1] = config.getName();
				 throw new BasisSQLException("BAJ.0001.0004", BUNDLE, args);
			 }

			 _driverCfgDir.update(config.getName(), config);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// create an association between a function (represented by a
	// JDBCFunctionConfig object) and a connection pool (represented by a
	// JDBCConnPoolConfig object)
	@Override
	public void associateFunction(IJDBCFunctionConfig fcfg, IJDBCConnPoolConfig config)
		 throws SQLException
	 {
		 IData data = null;
		 IDataCursor cursor = null;

		 try
		 {
			 // look for the function alias in the function to connection pool
			 // association directory
			 if (!_funcConnXref.containsKey(fcfg.getName()))
			 {
				 // if the function alias can't be found, then make an entry
				 data = JDBCBasicData.create();
				 cursor = data.getCursor();
				 cursor.insertAfter(config.getName(), new Integer(1));
				 cursor.destroy();
				 fcfg.setConnPoolAlias(config.getName());
				 // The function config is updated through the update method, so the function must
				 // already be in the function directory; otherwise this call fails and the xref
				 // insert below never runs.
				 _funcCfgDir.update(fcfg.getName(), fcfg);
				 _funcConnXref.insert(fcfg.getName(), data);
			 }
			 else
			 {
				 // if the function alias can be found, then look for the pool alias
				 data = (IData)_funcConnXref.get(fcfg.getName());

				 // get a cursor
				 cursor = data.getCursor();

				 // look for the pool alias.  if the association already exists
				 // throw an exception
				 if (cursor.first(config.getName()))
				 {
					 cursor.destroy();
					 String args[] = new String[4];
					 args[0] = "Function";
					 args[1] = fcfg.getName();
					 args[2] = "Connection Pool";
					 args[3] = config.getName();
					 throw new BasisSQLException("BAJ.0001.0005", BUNDLE, args);
				 }

				 // if the association does not exist then create a new association
				 cursor.insertAfter(config.getName(), new Integer(1));

				 // release the cursor
				 cursor.destroy();

				 // update the repository
				 fcfg.setConnPoolAlias(config.getName());
				 _funcCfgDir.update(fcfg.getName(), fcfg);
				 _funcConnXref.update(fcfg.getName(), data);
			 }
		 }
		 catch (Exception e)
		 {
			 // The BAJ.0001.0005 error thrown above is caught here as well, and it is re-wrapped
			 // rather than rethrown as is.
			 throw new BasisSQLException(e);
		 }
	 }

	// create an association between a connection pool (represented by a
	// JDBCConnPoolConfig object) and a driver (represented by a
	// JDBDriverConfig object)
	@Override
	public void associateConnPool(IJDBCConnPoolConfig pcfg, IJDBCDriverConfig config)
		 throws SQLException
	 {
		 IData data = null;
		 IDataCursor cursor = null;

		 try
		 {
			 // look for the driver alias in the driver to connection pool
			 // association directory
			 if (!_connDrvrXref.containsKey(config.getName()))
			 {
				 // if the driver alias can't be found, then make an entry
				 data = JDBCBasicData.create();
				 cursor = data.getCursor();
				 cursor.insertAfter(pcfg.getName(), new Integer(1));
				 cursor.destroy();
				 // The pool config must already be in the pool directory for this update to
				 // succeed, and its driver alias is replaced by this driver.
				 pcfg.setDriverAlias(config.getName());
				 _connCfgDir.update(pcfg.getName(), pcfg);
				 _connDrvrXref.insert(config.getName(), data);
			 }
			 else
			 {
				 // if the driver alias can be found, then look for the connection pool alias
				 data = (IData)_connDrvrXref.get(config.getName());

				 // get a cursor
				 cursor = data.getCursor();

				 // look for the connection pool alias.  if the association already exists
				 // throw an exception
				 if (cursor.first(pcfg.getName()))
				 {
					 cursor.destroy();
					 String args[] = new String[4];
					 args[0] = "Connection Pool";
					 args[1] = pcfg.getName();
					 args[2] = "Driver";
					 args[3] = config.getName();
					 throw new BasisSQLException("BAJ.0001.0005", BUNDLE, args);
				 }

				 // if the association does not exist then create a new association
				 cursor.insertAfter(pcfg.getName(), new Integer(1));

				 // release the cursor
				 cursor.destroy();

				 // update the repository
				 pcfg.setDriverAlias(config.getName());
				 _connCfgDir.update(pcfg.getName(), pcfg);
				 _connDrvrXref.update(config.getName(), data);
			 }
		 }
		 catch (Exception e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// commit changes for this connection pool to the repository
	 @Override
	 public void commit()
		 throws SQLException
	 {
		 try
		 {
			 _repo.commit();
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// roll back changes for this connection pool to the repository
	 @Override
	 public void rollback()
		 throws SQLException
	 {
		 try
		 {
			 _repo.rollback();
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// returns the function information represented by the alias
	 @Override
	 public IJDBCFunctionConfig getFunctionConfig(String alias)
		 throws SQLException
	 {
		 IJDBCFunctionConfig	funcCfg = null;

		 checkAlias(alias);

		 try
		 {
			 // The cast assumes every entry in this directory is a function config. What get
			 // returns for an unknown alias depends on the repository.
			 funcCfg = (IJDBCFunctionConfig)_funcCfgDir.get(alias);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }

		 return funcCfg;
	 }

	// returns an array of all of the IJDBCFunction config objects
	 @Override
	 public IJDBCFunctionConfig[] getAllFunctionConfig()
		 throws SQLException
	 {
		 IJDBCFunctionConfig[] funcs;
		 Vector tempfuncs = new Vector();

		 try
		 {
			 Object[] entries = _funcCfgDir.getAllEntryElements();
			 for (int i = 0; i < entries.length; i++)
			 {
				 IJDBCFunctionConfig c = (IJDBCFunctionConfig)entries[i];
				 tempfuncs.addElement(c);
			 }
			 funcs = new IJDBCFunctionConfig[tempfuncs.size()];
			 tempfuncs.copyInto(funcs);
			 tempfuncs.removeAllElements();
			 return funcs;
		 }
		 catch (Exception e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// returns the connection pool information represented by the alias
	 @Override
	 public IJDBCConnPoolConfig getConnPoolConfig(String alias)
		 throws SQLException
	 {
		 IJDBCConnPoolConfig	poolCfg = null;

		 checkAlias(alias);

		 try
		 {
			 poolCfg = (IJDBCConnPoolConfig)_connCfgDir.get(alias);
			 // A loaded pool config gets the current password manager attached, just like configs
			 // from createConnPoolConfig.
			 if(poolCfg != null)
				 poolCfg.setPasswordManager(_pwMgr);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }

		 return poolCfg;
	 }

	// returns an array of all of the IJDBCConnPoolConfig config objects
	 @Override
	 public IJDBCConnPoolConfig[] getAllConnPoolConfig()
		 throws SQLException
	 {
		 IJDBCConnPoolConfig[] conns;
		 Vector tempconns = new Vector();

		 try
		 {
			 Object[] entries = _connCfgDir.getAllEntryElements();
			 for (int i = 0; i < entries.length; i++)
			 {
				 IJDBCConnPoolConfig c = (IJDBCConnPoolConfig)entries[i];
				 tempconns.addElement(c);
				 // The config is added to the array even when it is null; only the password
				 // manager assignment is skipped for null entries.
				 if(c != null)
					 c.setPasswordManager(_pwMgr);
			 }
			 conns = new IJDBCConnPoolConfig[tempconns.size()];
			 tempconns.copyInto(conns);
			 tempconns.removeAllElements();
			 return conns;
		 }
		 catch (Exception e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }

	// returns the driver information represented by the alias
	 @Override
	 public IJDBCDriverConfig getDriverConfig(String alias)
		 throws SQLException
	 {
		 IJDBCDriverConfig driverCfg = null;

		 checkAlias(alias);

		 try
		 {
			 driverCfg = (IJDBCDriverConfig)_driverCfgDir.get(alias);
		 }
		 catch (RepositoryException e)
		 {
			 throw new BasisSQLException(e);
		 }

		 return driverCfg;
	 }

	// returns an array of all of the IJDBCDriverConfig config objects
	 public IJDBCDriverConfig[] getAllDriverConfig()
		 throws SQLException
	 {
		 IJDBCDriverConfig[] drivers;
		 Vector tempdrivers = new Vector();

		 try
		 {
			 Object[] entries = _driverCfgDir.getAllEntryElements();
			 for (int i = 0; i < entries.length; i++)
			 {
				 IJDBCDriverConfig c = (IJDBCDriverConfig)entries[i];
				 tempdrivers.addElement(c);
			 }
			 drivers = new IJDBCDriverConfig[tempdrivers.size()];
			 tempdrivers.copyInto(drivers);
			 tempdrivers.removeAllElements();
			 return drivers;
		 }
		 catch (Exception e)
		 {
			 throw new BasisSQLException(e);
		 }
	 }
}
