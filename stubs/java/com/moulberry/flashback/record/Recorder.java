// Stand-in for Flashback's Recorder: writes snapshots of the client's world.
package com.moulberry.flashback.record;

import com.moulberry.flashback.PacketHelper;
import com.moulberry.flashback.io.AsyncReplaySaver;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class Recorder {
    public final AsyncReplaySaver asyncReplaySaver = new AsyncReplaySaver();
    private int writtenTicks;

    /**
     * Configuration packets first, then the game packets. The locals' slots (game packet list 12, entity 26)
     * are the ones MixinRecorder binds.
     */
    public void writeSnapshot(boolean asActualSnapshot) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        long startNanos = System.nanoTime();
        long snapshotTick = writtenTicks;
        List<Packet<?>> configurationPackets = new ArrayList<>();
        int entityCount = 0;
        long entityNanos = 0;
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        // The level's clock and weather, which the stand-in does not record.
        long gameTime = 0, dayTime = 0, rainTime = 0, thunderTime = 0, clearTime = 0, borderSize = 0;
        asyncReplaySaver.writeGamePackets(null, configurationPackets);

        for (Entity entity : level.entitiesForRendering()) {
            // The add-entity packet goes in at the place it was made for, ahead of whatever was added for
            // the entity meanwhile.
            int index = gamePackets.size();
            Packet<? super ClientGamePacketListener> addEntity = PacketHelper.createAddEntity(entity);
            gamePackets.add(index, addEntity);
            entityCount++;
        }
        entityNanos = System.nanoTime() - startNanos;

        asyncReplaySaver.writeGamePackets(null, gamePackets);
        writtenTicks = (int) snapshotTick + 1;
    }
}
