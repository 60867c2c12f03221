// Stand-in for the Bukkit API: a player head's owner.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    /** False for a name longer than 16 characters. */
    boolean setOwner(String owner);
    void setOwnerProfile(PlayerProfile profile);
}
