// Stand-in for Create's Contraption: a typed set of blocks moved together.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.content.contraptions.render.ClientContraption;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class Contraption {
    public AbstractContraptionEntity entity;
    private final String type;
    protected final Map<BlockPos, StructureBlockInfo> blocks = new LinkedHashMap<>();
    private final Map<UUID, Integer> seatMapping = new HashMap<>();
    private ClientContraption clientContraption;

    public Contraption(String type) {
        this.type = type;
    }

    public static Contraption fromNBT(Level level, CompoundTag nbt, boolean spawnData) {
        return new Contraption(nbt.getString("Type"));
    }

    /**
     * Only the type is written; Create's own writeNBT also stores the blocks, so blocks put in
     * this stub are lost through fromNBT.
     */
    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("Type", type);
        return nbt;
    }

    public void onEntityCreated(AbstractContraptionEntity entity) {
        this.entity = entity;
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() { return blocks; }
    public Map<UUID, Integer> getSeatMapping() { return seatMapping; }

    public ClientContraption getOrCreateClientContraptionLazy() {
        if (clientContraption == null) clientContraption = new ClientContraption(this);
        return clientContraption;
    }

    public void resetClientContraption() {
        clientContraption = null;
    }

    public void invalidateClientContraptionStructure() {
        if (clientContraption != null) clientContraption.invalidateStructure();
    }

    /** The stand-in has no child contraptions to invalidate. */
    public void invalidateClientContraptionChildren() {
    }
}
