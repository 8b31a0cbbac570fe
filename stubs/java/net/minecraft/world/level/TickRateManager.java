// Stand-in for Minecraft's TickRateManager.
package net.minecraft.world.level;

public class TickRateManager {
    private boolean frozen;

    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
}
