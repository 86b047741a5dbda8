/*
 * Asset that holds member assets, added one at a time and read back as a list.
 */
package com.zallador.is.metadata.assets;

import java.util.List;

public interface ContainerAsset extends IAsset
{
    void addMember(Asset asset);
    List<Asset> getMembers();
}
