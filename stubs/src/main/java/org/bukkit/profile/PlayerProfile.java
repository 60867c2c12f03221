// Stand-in for the Bukkit API: a player's profile (a skull's owner).
package org.bukkit.profile;

import java.util.UUID;

public record PlayerProfile(UUID getUniqueId, String getName) {
    public PlayerProfile {
        if (getUniqueId == null && (getName == null || getName.isBlank())) throw new IllegalArgumentException("Profile name and UUID cannot both be empty");
    }
}
