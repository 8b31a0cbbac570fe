// Stand-in for Create's AbstractContraptionEntity: an entity carrying a contraption, sent with its spawn data.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

public abstract class AbstractContraptionEntity extends Entity implements IEntityWithComplexSpawn {
    protected Contraption contraption;
    protected boolean initialized;

    protected AbstractContraptionEntity(Level level) {
        super(level);
    }

    public Contraption getContraption() { return contraption; }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
        if (contraption != null) contraption.onEntityCreated(this);
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        CompoundTag compound = new CompoundTag();
        writeAdditional(compound, buffer.registryAccess(), true);
        buffer.writeNbt(compound);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf additionalData) {
        CompoundTag compound = additionalData.readNbt();
        readAdditional(compound, true);
    }

    /**
     * Only the contraption is restored here; Create's own method also reads other saved state,
     * such as the initialized flag.
     */
    protected void readAdditional(CompoundTag compound, boolean spawnData) {
        if (compound.contains("Contraption")) {
            contraption = Contraption.fromNBT(level(), compound.getCompound("Contraption"), spawnData);
        }
    }

    protected void writeAdditional(CompoundTag compound, HolderLookup.Provider registries, boolean spawnPacket) {
        if (contraption != null) compound.put("Contraption", contraption.writeNBT(registries, spawnPacket));
    }

    @Override
    protected void removePassenger(Entity passenger) {
        contraption.getSeatMapping().remove(passenger.getUUID());
        super.removePassenger(passenger);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
    }
}
