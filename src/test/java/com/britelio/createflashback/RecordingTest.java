/*
 * Tests what recording captures: the order of snapshot packets for trains and contraption
 * entities, and how ContraptionSpawnDataFixer captures contraption spawn payloads. Payloads are
 * captured when sent to a player, when read from raw Flashback payloads, or when a contraption is
 * set on a server entity. Captures are keyed by entity id and read back through getCapturedSpawn;
 * each test checks which of these paths store bytes and which leave nothing.
 */
package com.britelio.createflashback;

import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;
import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.packet.FlashbackRawCustomPayload;
import com.moulberry.flashback.record.Recorder;
import com.simibubi.create.CreateClient;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.trains.entity.AddTrainPacket;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class RecordingTest extends HostTest {
    @Test
    void snapshotCarriesRailwaysSpawnDataAndCarriageData() {
        // One train, a bearing contraption, a plain entity and a carriage on that train, added in
        // that order; the recorder becomes Flashback's global one before the snapshot is written.
        Train train = new Train(UUID.randomUUID());
        CreateClient.RAILWAYS.trains.put(train.id, train);
        ControlledContraptionEntity bearing = new ControlledContraptionEntity(minecraft.level);
        bearing.setContraption(new Contraption("bearing"));
        Entity plain = new Entity(minecraft.level) { };
        CarriageContraptionEntity carriage = new CarriageContraptionEntity(minecraft.level);
        carriage.trainId = train.id;
        carriage.setContraption(new Contraption("carriage"));
        for (Entity entity : List.of(bearing, plain, carriage)) minecraft.level.addFreshEntity(entity);
        Recorder recorder = new Recorder();
        Flashback.RECORDER = recorder;

        recorder.writeSnapshot(true);

        // The snapshot's packets are read from the saver's second written batch, index 1.
        List<?> packets = recorder.asyncReplaySaver.written.get(1);
        // Seven packets: the train payload, then for each entity its add packet, plus a spawn
        // payload after each contraption entity, and the carriage's data last: 1 + 2 + 1 + 3 = 7.
        assertEquals(7, packets.size());
        assertInstanceOf(AddTrainPacket.class, ((ClientboundCustomPayloadPacket) packets.get(0)).payload());
        assertEquals(bearing.getId(), ((ClientboundAddEntityPacket) packets.get(1)).getId());
        AdvancedAddEntityPayload spawn = (AdvancedAddEntityPayload) ((ClientboundCustomPayloadPacket) packets.get(2)).payload();
        assertEquals(bearing.getId(), spawn.entityId());
        // The bearing's spawn payload carries its contraption type, read back from the NBT bytes.
        assertEquals("bearing", ContraptionSpawnDataFixer.bytesToTag(spawn.customPayload()).getCompound("Contraption").getString("Type"));
        assertEquals(plain.getId(), ((ClientboundAddEntityPacket) packets.get(3)).getId());
        assertEquals(carriage.getId(), ((ClientboundAddEntityPacket) packets.get(4)).getId());
        assertInstanceOf(AdvancedAddEntityPayload.class, ((ClientboundCustomPayloadPacket) packets.get(5)).payload());
        assertEquals(carriage.getId(), ((ClientboundSetEntityDataPacket) packets.get(6)).id());
    }

    @Test
    void outgoingSpawnDataIsCapturedOnlyWithATypedContraptionAndNeverShrinks() {
        IntegratedServer server = new IntegratedServer();
        var connection = join(server);
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        int id = new ControlledContraptionEntity(server.overworld()).getId();
        // One player on a plain integrated server, and three contraption tags whose Type is empty,
        // one letter or long, giving NBT bytes of growing size.
        byte[] untyped = nbt(contraptionTag("")), shortType = nbt(contraptionTag("a")), longType = nbt(contraptionTag("mechanical_bearing"));

        // A payload whose contraption type is empty is sent on but not captured.
        player.connection.send(new ClientboundCustomPayloadPacket(new AdvancedAddEntityPayload(id, untyped)));
        assertNull(ContraptionSpawnDataFixer.getCapturedSpawn(id));
        assertEquals(1, connection.sent.size());

        // A larger payload replaces a smaller capture, but a later smaller one does not, so the
        // long type's bytes remain; every payload is still sent, four in all.
        player.connection.send(new ClientboundCustomPayloadPacket(new AdvancedAddEntityPayload(id, shortType)));
        player.connection.send(new ClientboundCustomPayloadPacket(new AdvancedAddEntityPayload(id, longType)));
        player.connection.send(new ClientboundCustomPayloadPacket(new AdvancedAddEntityPayload(id, shortType)));
        assertArrayEquals(longType, ContraptionSpawnDataFixer.getCapturedSpawn(id));
        assertEquals(4, connection.sent.size());
    }

    @Test
    void rawPayloadsAreCapturedOnlyForAdvancedAddEntityWithData() {
        // One id from a real contraption entity, and two further ids offset from it for the
        // payloads that must not be captured.
        int captured = new ControlledContraptionEntity(minecraft.level).getId();
        int otherType = captured + 1000, empty = captured + 2000;
        byte[] data = nbt(contraptionTag("bearing"));

        // Built with true, each raw payload is examined as it is constructed; only the
        // AdvancedAddEntity type with non-empty data is expected to be captured.
        new FlashbackRawCustomPayload(raw(AdvancedAddEntityPayload.TYPE.id(), captured, data), true);
        new FlashbackRawCustomPayload(raw(ResourceLocation.fromNamespaceAndPath("create", "spawn"), otherType, data), true);
        new FlashbackRawCustomPayload(raw(AdvancedAddEntityPayload.TYPE.id(), empty, new byte[0]), true);
        byte[] broken = raw(AdvancedAddEntityPayload.TYPE.id(), otherType, data);
        // Bytes cut three short must not throw, and they leave no capture for otherType.
        assertDoesNotThrow(() -> new FlashbackRawCustomPayload(Arrays.copyOf(broken, broken.length - 3), true));

        assertArrayEquals(data, ContraptionSpawnDataFixer.getCapturedSpawn(captured));
        assertNull(ContraptionSpawnDataFixer.getCapturedSpawn(otherType));
        assertNull(ContraptionSpawnDataFixer.getCapturedSpawn(empty));
    }

    @Test
    void setContraptionCapturesOnTheServerOnly() {
        // Setting a contraption captures its spawn data only for the entity in the server's level;
        // the client entity leaves no capture.
        ControlledContraptionEntity onServer = new ControlledContraptionEntity(new IntegratedServer().overworld());
        ControlledContraptionEntity onClient = new ControlledContraptionEntity(minecraft.level);
        onServer.setContraption(new Contraption("bearing"));
        onClient.setContraption(new Contraption("bearing"));

        assertEquals("bearing", ContraptionSpawnDataFixer.bytesToTag(ContraptionSpawnDataFixer.getCapturedSpawn(onServer.getId()))
                .getCompound("Contraption").getString("Type"));
        assertNull(ContraptionSpawnDataFixer.getCapturedSpawn(onClient.getId()));
    }
}
