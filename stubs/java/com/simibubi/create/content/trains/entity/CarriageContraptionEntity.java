// Stand-in for Create's CarriageContraptionEntity: a train carriage, placed on its track through synced data.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.Level;

public class CarriageContraptionEntity extends AbstractContraptionEntity {
    /**
     * Ids are fixed numbers here, where Create gets them from SynchedEntityData.defineId.
     */
    public static final EntityDataAccessor<Optional<UUID>> TRACK_GRAPH = new EntityDataAccessor<>(8);
    public static final EntityDataAccessor<CarriageSyncData> CARRIAGE_DATA = new EntityDataAccessor<>(9);

    public UUID trainId;

    public CarriageContraptionEntity(Level level) {
        super(level);
        getEntityData().set(TRACK_GRAPH, Optional.empty());
        getEntityData().set(CARRIAGE_DATA, new CarriageSyncData());
    }

    @Override
    protected void writeAdditional(CompoundTag compound, HolderLookup.Provider registries, boolean spawnPacket) {
        super.writeAdditional(compound, registries, spawnPacket);
        compound.putUUID("TrainId", trainId);
    }
}
