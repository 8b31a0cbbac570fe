/*
 * Tests how a Flashback replay server delivers Create contraption data to viewers. It checks that
 * captured spawn payloads and carriage entity data are resent for a window of ticks after a join,
 * while exporting and after a jump, and that recorded custom payloads are decoded for viewers
 * while their spawn data is captured. It also checks that replay viewers get a channel set up for
 * modded payloads and that pairing puts the spawn payload ahead of the add-entity packet. Each
 * test opens a replay with openReplay, adds viewers with join, then checks, in order, what lands
 * in a viewer's sent list.
 */
package com.britelio.createflashback;

import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;
import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.packet.FlashbackRawCustomPayload;
import com.moulberry.flashback.playback.ReplayServer;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.bundle.PacketAndPayloadAcceptor;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayServerTest extends HostTest {
    @Test
    void capturedContraptionAndCarriageDataReachViewersInTheResendWindows() {
        ReplayServer server = openReplay();
        ControlledContraptionEntity bearing = new ControlledContraptionEntity(server.overworld());
        bearing.setContraption(new Contraption("bearing"));
        CarriageContraptionEntity carriage = new CarriageContraptionEntity(server.overworld());
        carriage.setContraption(new Contraption("carriage"));
        server.overworld().addFreshEntity(bearing);
        server.overworld().addFreshEntity(carriage);
        // Twenty-five ticks run before any viewer exists, so the counts below start at the join.
        for (int i = 0; i < 25; i++) server.runUpdates();
        Connection viewer = join(server);

        server.runUpdates();
        // One tick after joining brings three packets in order: the bearing's
        // AdvancedAddEntityPayload, one more packet, then the carriage's entity data.
        assertEquals(3, viewer.sent.size());
        AdvancedAddEntityPayload spawn = (AdvancedAddEntityPayload) ((ClientboundCustomPayloadPacket) viewer.sent.get(0)).payload();
        assertEquals(bearing.getId(), spawn.entityId());
        // Parsing the payload bytes back into NBT and finding Type "bearing" shows that the
        // bearing's own contraption tag was sent.
        assertEquals("bearing", ContraptionSpawnDataFixer.bytesToTag(spawn.customPayload()).getCompound("Contraption").getString("Type"));
        assertEquals(carriage.getId(), ((ClientboundSetEntityDataPacket) viewer.sent.get(2)).id());

        for (int i = 0; i < 25; i++) server.runUpdates();
        // Twenty-six ticks have run since the join, but only twenty of them sent their three
        // packets, so the resend window is twenty ticks: 20 * 3 = 60.
        assertEquals(20 * 3, viewer.sent.size());
        // The static exporting flag stays set for the rest of this test; with it on, a tick past
        // the window still sends another three packets.
        Flashback.exporting = true;
        server.runUpdates();
        assertEquals(21 * 3, viewer.sent.size());
        for (int i = 0; i < 25; i++) server.runUpdates();

        // This id belongs to an entity that is never added to the level, so its capture has no
        // live entity behind it.
        int gone = new ControlledContraptionEntity(server.overworld()).getId();
        ContraptionSpawnDataFixer.captureServerSpawnPayload(gone, nbt(contraptionTag("bearing")));
        int before = viewer.sent.size();
        // The jump only takes effect in the next runUpdates. That tick sends exactly one more set
        // of three, nothing for the missing id, and drops its capture.
        server.goToReplayTick(5);
        server.runUpdates();
        assertEquals(before + 3, viewer.sent.size());
        assertNull(ContraptionSpawnDataFixer.getCapturedSpawn(gone));
    }

    @Test
    void moddedPayloadsReachViewersAndTheirSpawnDataIsCaptured() {
        ReplayServer server = openReplay();
        Connection viewer = join(server);
        // direct is an id no entity in the level holds; wrapped is offset by 1000 so the two
        // captures cannot share an id.
        int direct = new ControlledContraptionEntity(server.overworld()).getId(), wrapped = direct + 1000;
        byte[] data = nbt(contraptionTag("bearing"));

        // A bare add-entity payload reaches the viewer twice: first decoded, carrying its entity
        // id, then in raw form.
        server.handleGamePacket(buffer(raw(AdvancedAddEntityPayload.TYPE.id(), direct, data)));
        assertEquals(direct, ((AdvancedAddEntityPayload) ((ClientboundCustomPayloadPacket) viewer.sent.get(0)).payload()).entityId());
        assertInstanceOf(FlashbackRawCustomPayload.class, ((ClientboundCustomPayloadPacket) viewer.sent.get(1)).payload());
        assertNotNull(ContraptionSpawnDataFixer.getCapturedSpawn(direct));

        // The same add-entity bytes nested inside a FlashbackRawCustomPayload still get their
        // spawn data captured, and they add two more packets, bringing the total to four.
        server.handleGamePacket(buffer(written(buf -> {
            buf.writeResourceLocation(FlashbackRawCustomPayload.TYPE.id());
            FlashbackRawCustomPayload.STREAM_CODEC.encode(buf, new FlashbackRawCustomPayload(raw(AdvancedAddEntityPayload.TYPE.id(), wrapped, data), true));
        })));
        assertNotNull(ContraptionSpawnDataFixer.getCapturedSpawn(wrapped));
        assertEquals(4, viewer.sent.size());

        // An id with no known payload type and an empty body adds only its raw form, one packet,
        // so the total becomes five.
        server.handleGamePacket(buffer(written(buf -> buf.writeResourceLocation(ResourceLocation.parse("minecraft:brand")))));
        assertEquals(5, viewer.sent.size());
        assertInstanceOf(FlashbackRawCustomPayload.class, ((ClientboundCustomPayloadPacket) viewer.sent.get(4)).payload());
    }

    @Test
    void viewersJoiningAReplayGetAConnectionSetUpForModdedPayloads() {
        // A viewer on a replay gets a channel whose PAYLOAD_SETUP attribute is true, while a
        // player on a plain integrated server has no channel.
        Connection replayViewer = join(openReplay());
        Connection player = join(new IntegratedServer());

        assertTrue(replayViewer.channel().attr(NetworkRegistry.PAYLOAD_SETUP).get());
        assertNull(player.channel());
    }

    @Test
    void pairingOnAReplaySendsCapturedSpawnDataFirstAndSkipsEntitiesThatCannotBeWritten() {
        ReplayServer replay = openReplay();
        ControlledContraptionEntity bearing = new ControlledContraptionEntity(replay.overworld());
        bearing.setContraption(new Contraption("bearing"));
        // Because this entity's writeSpawnData throws, pairing it on the replay must yield an
        // empty list rather than propagate the exception.
        ControlledContraptionEntity broken = new ControlledContraptionEntity(replay.overworld()) {
            @Override
            public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
                throw new IllegalStateException("no contraption to write");
            }
        };

        List<Packet<? super ClientGamePacketListener>> paired = pair(replay, bearing);
        // On a replay the spawn payload comes first and the vanilla add-entity packet second; a
        // plain integrated server sends a single packet for the same entity.
        assertEquals(2, paired.size());
        assertEquals(bearing.getId(), ((AdvancedAddEntityPayload) ((ClientboundCustomPayloadPacket) paired.get(0)).payload()).entityId());
        assertInstanceOf(ClientboundAddEntityPacket.class, paired.get(1));
        assertEquals(List.of(), pair(replay, broken));
        assertEquals(1, pair(new IntegratedServer(), bearing).size());
    }

    /**
     * Each call joins one more player and pairs the entity with the last player in the list,
     * collecting every packet and payload passed to the acceptor in order.
     */
    private static List<Packet<? super ClientGamePacketListener>> pair(MinecraftServer server, ControlledContraptionEntity entity) {
        join(server);
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        List<Packet<? super ClientGamePacketListener>> sent = new ArrayList<>();
        new ServerEntity(server.overworld(), entity).sendPairingData(players.get(players.size() - 1), new PacketAndPayloadAcceptor<>(sent::add));
        return sent;
    }
}
