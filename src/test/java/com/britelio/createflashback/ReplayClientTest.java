/*
 * Tests the client side of a replay. Contraption entities whose spawn data lacks a typed
 * contraption get one from the bytes captured for their id, attached and set up for rendering
 * again. Entities left without a contraption must not break passenger removal or ray tracing.
 * Client renderers are reset when a contraption is replaced or its entity is discarded. Raw
 * payloads passed to the registered handler are captured only while a replay is open.
 */
package com.britelio.createflashback;

import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;
import com.moulberry.flashback.packet.FlashbackRawCustomPayload;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionHandlerClient;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.render.ClientContraption;

import java.lang.reflect.Method;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayClientTest extends HostTest {
    @Test
    void contraptionsMissingFromSpawnDataAreRestoredFromCapturesAndRebuilt() {
        openReplay();
        CompoundTag noContraption = new CompoundTag();
        noContraption.putFloat("Angle", 90);
        // Two spawn tags without a usable contraption, one with no Contraption compound and one
        // whose type is empty; both should be restored from the bearing capture.
        for (CompoundTag spawnTag : new CompoundTag[]{noContraption, contraptionTag("")}) {
            ControlledContraptionEntity entity = new ControlledContraptionEntity(minecraft.level);
            // The capture is stored before the spawn data is read, because reading is when the
            // missing contraption is looked up.
            ContraptionSpawnDataFixer.captureServerSpawnPayload(entity.getId(), nbt(contraptionTag("bearing")));

            entity.readSpawnData(buffer(nbt(spawnTag)));

            Contraption contraption = entity.getContraption();
            // After restoring, the contraption is the captured bearing, linked back to the entity;
            // the entity is initialized and a client renderer exists.
            assertEquals("bearing", contraption.writeNBT(RegistryAccess.EMPTY, true).getString("Type"));
            assertSame(entity, contraption.entity);
            assertTrue(HostTest.<Boolean>field(entity, "initialized"));
            assertNotNull(field(contraption, "clientContraption"));
        }

        ControlledContraptionEntity complete = new ControlledContraptionEntity(minecraft.level);
        // Spawn data that already holds a typed contraption is itself captured under the entity's
        // id.
        complete.readSpawnData(buffer(nbt(contraptionTag("drill"))));
        assertEquals("drill", ContraptionSpawnDataFixer.bytesToTag(ContraptionSpawnDataFixer.getCapturedSpawn(complete.getId()))
                .getCompound("Contraption").getString("Type"));
    }

    @Test
    void missingContraptionsAreGuardedAndClientRenderersReset() throws Exception {
        openReplay();
        ControlledContraptionEntity untyped = new ControlledContraptionEntity(minecraft.level);
        // With nothing captured for it, an untyped contraption leaves the entity with none.
        untyped.readSpawnData(buffer(nbt(contraptionTag(""))));
        assertNull(untyped.getContraption());
        ControlledContraptionEntity entity = new ControlledContraptionEntity(minecraft.level);
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Angle", 90);
        entity.readSpawnData(buffer(nbt(tag)));
        assertNull(entity.getContraption());
        // removePassenger is reached by reflection with access forced; it must not throw for an
        // entity without a contraption.
        Method removePassenger = Entity.class.getDeclaredMethod("removePassenger", Entity.class);
        removePassenger.setAccessible(true);
        assertDoesNotThrow(() -> removePassenger.invoke(entity, new ControlledContraptionEntity(minecraft.level)));
        assertNull(ContraptionHandlerClient.rayTraceContraption(Vec3.ZERO, Vec3.ZERO, entity));

        Contraption old = new Contraption("bearing"), current = new Contraption("drill");
        // Replacing a contraption drops the old one's client renderer, so a later lazy get builds
        // a new one.
        entity.setContraption(old);
        ClientContraption oldRenderer = old.getOrCreateClientContraptionLazy();
        entity.setContraption(current);
        assertNotSame(oldRenderer, old.getOrCreateClientContraptionLazy());
        ClientContraption currentRenderer = current.getOrCreateClientContraptionLazy();
        // Discarding an entity that is in the level drops the renderer of its current contraption
        // the same way.
        minecraft.level.addFreshEntity(entity);
        entity.discard();
        assertNotSame(currentRenderer, current.getOrCreateClientContraptionLazy());
    }

    @Test
    void rawPayloadsReachingTheClientAreCapturedDuringAReplayOnly() {
        // Builds the mod on its own event bus and posts registration, so the raw payload handler
        // can be fetched by its type id.
        RegisterPayloadHandlersEvent event = new RegisterPayloadHandlersEvent();
        IEventBus modBus = BusBuilder.builder().build();
        new CreateFlashback(modBus);
        modBus.post(event);
        @SuppressWarnings("unchecked")
        IPayloadHandler<FlashbackRawCustomPayload> handler =
                (IPayloadHandler<FlashbackRawCustomPayload>) event.handlers().get(FlashbackRawCustomPayload.TYPE.id());
        // Two ids, one handled before a replay is opened and one after.
        int outside = new ControlledContraptionEntity(minecraft.level).getId(), inReplay = outside + 1000;

        // The handler is called with a null context; outside a replay this payload is not
        // captured.
        handler.handle(arrived(outside), null);
        openReplay();
        handler.handle(arrived(inReplay), null);

        assertNull(ContraptionSpawnDataFixer.getCapturedSpawn(outside));
        assertNotNull(ContraptionSpawnDataFixer.getCapturedSpawn(inReplay));
    }

    /** A raw payload whose bytes arrive after it was built, so only its handler can capture them. */
    private static FlashbackRawCustomPayload arrived(int entityId) {
        byte[] bytes = raw(AdvancedAddEntityPayload.TYPE.id(), entityId, nbt(contraptionTag("bearing")));
        // Built with zeroed bytes and false, nothing is captured at construction; the real bytes
        // are then copied into the payload's own array.
        FlashbackRawCustomPayload payload = new FlashbackRawCustomPayload(new byte[bytes.length], false);
        System.arraycopy(bytes, 0, payload.packetBytes(), 0, bytes.length);
        return payload;
    }
}
