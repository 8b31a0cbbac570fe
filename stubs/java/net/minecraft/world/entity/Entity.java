// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final Level level;
    private final SynchedEntityData entityData = new SynchedEntityData();
    protected UUID uuid = UUID.randomUUID();
    public double xo, yo, zo;
    private double x, y, z;

    protected Entity(Level level) {
        this.level = level;
    }

    public int getId() { return id; }
    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public SynchedEntityData getEntityData() { return entityData; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    /**
     * Sets only the coordinates; Minecraft also moves the bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    /**
     * Empty here; Minecraft removes the passenger from this entity's passengers.
     */
    protected void removePassenger(Entity passenger) {
    }

    public void onRemovedFromLevel() {
    }

    public void discard() {
        level.entities().remove(this);
        onRemovedFromLevel();
    }
}
