/*
 * Holds a channel name, a UM filter and a document type name. Equality and hashing use only the
 * channel and the filter, both compared after trimming. So " ch" with filter "x" equals "ch" with
 * filter "x " regardless of their document type names.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

public class UMChannelFilterPair
{
  private String _channelName;
  private String _umFilter;
  private String _pdtName;

  public UMChannelFilterPair(String channelName, String umFilter, String pdtName)
  {
    this._channelName = channelName;
    this._umFilter = umFilter;
    this._pdtName = pdtName;
  }

  public String getChannelName() {
    return this._channelName; } 
  public void setChannelName(String channelName) { this._channelName = channelName; } 
  public String getUMFilter() {
    return this._umFilter; } 
  public void setUMFilter(String umFilter) { this._umFilter = umFilter; } 
  public String getPdtName() {
    return this._pdtName; } 
  public void setPdtName(String pdtName) { this._pdtName = pdtName; }

  @Override
  public boolean equals(Object object)
  {
    if ((object != null) && (object instanceof UMChannelFilterPair)) {
      if (!compareStrings(this._channelName, ((UMChannelFilterPair)object)._channelName)) return false;
      if (!compareStrings(this._umFilter, ((UMChannelFilterPair)object)._umFilter)) return false;

      return true;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    int h = 17;
    // The strings are trimmed here just as they are in equals, so pairs that compare equal also
    // hash alike; a null field contributes 0.
    h = 31 * h + (this._channelName == null ? 0 : this._channelName.trim().hashCode());
    h = 31 * h + (this._umFilter == null ? 0 : this._umFilter.trim().hashCode());
    return h;
  }

  private boolean compareStrings(String src, String comp)
  {
    // Two nulls match, a null never matches a non-null, and non-null strings match when they are
    // equal after trimming.
    if ((src == null) && (comp == null)) return true;
    if ((src == null) || (comp == null)) return false;
    if (src.trim().equals(comp.trim())) return true;
    return false;
  }
}
