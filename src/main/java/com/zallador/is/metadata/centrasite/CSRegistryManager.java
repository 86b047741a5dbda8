/*
 * Keeps one lazily created, process-wide instance that caches a CSRegistry per URL, so callers
 * asking for the same URL share its lock set.
 */
package com.zallador.is.metadata.centrasite;

import java.util.HashMap;
import java.util.Map;

public class CSRegistryManager
{
	private static CSRegistryManager _instance = null;
	
	public static synchronized CSRegistryManager getInstance()
	{
		if (_instance == null) _instance = new CSRegistryManager();
		return _instance;
	}
	
	private Map<String, CSRegistry> _registries = null;
	
	protected CSRegistryManager()
	{
		_registries = new HashMap<String, CSRegistry>();
	}
	
    /**
     * Creates and caches a registry on first request. A null URL is a valid HashMap key and yields
     * a registry on the configured library URL.
     */
    public synchronized CSRegistry getRegistry(String url)
    {
      CSRegistry reg = _registries.get(url);
      if(reg == null)
        {
          reg = new CSRegistry(url);
          _registries.put(url, reg);
        }
      return reg;
    }
    
    public boolean hasRegistry(String url)
    {
      return _registries.containsKey(url);
    }

  public void releaseRegistry(String url)
  {
    _registries.remove(url);
  }

}
