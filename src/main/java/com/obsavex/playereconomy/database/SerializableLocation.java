/*
 * Stores a Bukkit Location as one delimited text column and rebuilds the transient Location from
 * that text after a load. The constructor fills both fields, while postDeserialization fills only
 * the Location, so the text is what persists.
 */
package com.obsavex.playereconomy.database;

import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.Column;
import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.Embeddable;
import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.PostDeserialization;
import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.Transient;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

@Embeddable
public class SerializableLocation implements PostDeserialization {

    @Column(name = "serializable_location", columnDefinition = "LONGTEXT")
    private String serializedLocation;

    @Transient
    private Location location;

    public SerializableLocation() {
    }

    /**
     * A location must have a world, since the world UID is the first stored field; a worldless
     * location throws instead of producing text.
     */
    public SerializableLocation(final Location location) {
        final World world = location.getWorld();
        if (world == null) {
            throw new UnsupportedOperationException("Cannot serialize a location without a world!");
        }

        this.location = location;
        // Stored as worldUid;x;y;z;yaw;pitch
        this.serializedLocation =
                world.getUID() + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ() + ";" + location.getYaw() + ";" + location.getPitch();
    }

    @Override
    public void postDeserialization() {
        // The text splits on ";" into six parts: index 0 is the world UUID, 1 to 3 are x, y and z,
        // and 4 and 5 are yaw and pitch. For example "<uid>;10.5;64.0;-3.0;90.0;0.0" gives x 10.5,
        // y 64, z -3, yaw 90 and pitch 0. If that world is not loaded, Bukkit.getWorld returns
        // null and the Location has no world.
        final World world = Bukkit.getWorld(UUID.fromString(this.serializedLocation.split(";")[0]));
        this.location = new Location(world, Double.parseDouble(this.serializedLocation.split(";")[1]),
                Double.parseDouble(this.serializedLocation.split(";")[2]),
                Double.parseDouble(this.serializedLocation.split(";")[3]),
                Float.parseFloat(this.serializedLocation.split(";")[4]),
                Float.parseFloat(this.serializedLocation.split(";")[5]));
    }

    public Location getLocation() {
        return this.location;
    }

    public String getSerializedLocation() {
        return this.serializedLocation;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SerializableLocation)) {
            return false;
        }

        // This compares the rebuilt Locations, not the stored text, so two instances are equal
        // when both Locations are null or when the Locations are equal.
        Location other = ((SerializableLocation)object).getLocation();
        Location location = this.getLocation();
        return (location == null && other == null) || (other != null && other.equals(location));
    }

    /**
     * Hashes the Location that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.getLocation());
    }
}
