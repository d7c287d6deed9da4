// Stand-in for Paper's Material: the item types this plug-in and the stand-in server use.
package org.bukkit;

public enum Material {
    AIR,
    DIAMOND;

    public int getMaxStackSize() {
        return this == AIR ? 0 : 64;
    }
}
