/*
 * Base class for the host tests. Before each test it gives the client a new level, clears the
 * integrated server, turns off Flashback exporting, and empties Create's client railway maps and
 * Sodium's active sprite set, so state left by one test does not leak into the next. Helpers let
 * tests open a replay, join a player to a server, and turn spawn data, NBT and raw
 * AdvancedAddEntity payloads into byte arrays. Further helpers read and write private fields by
 * reflection.
 */
package com.britelio.createflashback;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.playback.ReplayServer;
import com.simibubi.create.CreateClient;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

import org.junit.jupiter.api.BeforeEach;

/** A fresh client and no replay before each test; helpers for the host's state. */
abstract class HostTest {
    /**
     * The one shared client instance; every test reuses it, which is why resetHost replaces its
     * level and server instead of building a new client.
     */
    final Minecraft minecraft = Minecraft.getInstance();

    @BeforeEach
    void resetHost() {
        minecraft.level = new ClientLevel();
        // Without an integrated server, each test starts outside a replay until it calls
        // openReplay.
        minecraft.singleplayerServer = null;
        Flashback.exporting = false;
        CreateClient.RAILWAYS.trackNetworks.clear();
        CreateClient.RAILWAYS.trains.clear();
        SpriteUtil.ACTIVE_SPRITES.clear();
    }

    /** Opens a replay the way Flashback does: its replay server becomes the client's integrated server. */
    ReplayServer openReplay() {
        ReplayServer server = new ReplayServer();
        // Tests that later set singleplayerServer back to null leave the replay this way.
        minecraft.singleplayerServer = server;
        return server;
    }

    /**
     * Places a new player in the server's overworld behind the given connection and returns that
     * connection, whose sent list records the packets sent to the player.
     */
    static Connection join(MinecraftServer server) {
        Connection connection = new Connection();
        server.getPlayerList().placeNewPlayer(connection, new ServerPlayer(server.overworld()), new CommonListenerCookie());
        return connection;
    }

    /**
     * Returns the bytes the entity writes as its spawn data; KineticsTest calls it to check
     * whether such a write throws.
     */
    static byte[] spawnData(IEntityWithComplexSpawn entity) {
        return written(entity::writeSpawnData);
    }

    /**
     * NBT as written to a buffer, the byte form that the spawn payloads in these tests carry.
     */
    static byte[] nbt(CompoundTag tag) {
        return written(buf -> buf.writeNbt(tag));
    }

    /**
     * Builds a tag whose Contraption compound holds only a Type string, the one field the tests
     * read back.
     */
    static CompoundTag contraptionTag(String type) {
        CompoundTag contraption = new CompoundTag();
        contraption.putString("Type", type);
        CompoundTag tag = new CompoundTag();
        tag.put("Contraption", contraption);
        return tag;
    }

    /**
     * Writes the resource location of a payload type followed by an AdvancedAddEntityPayload body
     * for entityId and data; any id can be passed, so tests can also build payloads whose type
     * does not match.
     */
    static byte[] raw(ResourceLocation id, int entityId, byte[] data) {
        return written(buf -> {
            buf.writeResourceLocation(id);
            AdvancedAddEntityPayload.STREAM_CODEC.encode(buf, new AdvancedAddEntityPayload(entityId, data));
        });
    }

    static RegistryFriendlyByteBuf buffer(byte[] bytes) {
        // An empty registry access is enough for the NBT and spawn data read here.
        return new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), RegistryAccess.EMPTY);
    }

    /**
     * Runs the writer on a growable buffer, then copies out exactly its readable bytes, so the
     * array has no trailing capacity.
     */
    static byte[] written(Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        writer.accept(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        // The cast to T is unchecked, so a wrong type argument fails only where the caller uses
        // the value; reflection failures become AssertionErrors so tests need no throws clause.
        try {
            return (T) find(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            find(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        // Walks from the runtime class up through its superclasses and returns the first declared
        // field with that name, made accessible, so a field in a subclass hides one of the same
        // name above it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
