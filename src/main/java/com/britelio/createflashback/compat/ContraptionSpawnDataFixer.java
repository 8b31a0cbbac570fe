package com.britelio.createflashback.compat;

import com.britelio.createflashback.CreateFlashback;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

/**
 * Captures and re-sends the custom spawn payload of Create contraption entities.
 */
public final class ContraptionSpawnDataFixer {
    private ContraptionSpawnDataFixer() {
    }

    /**
     * Adds an advanced_add_entity packet for any entity implementing IEntityWithComplexSpawn, not
     * only contraptions. A null packet list is ignored.
     */
    public static void appendSpawnData(Entity entity, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        if (gamePackets == null) {
            return;
        }

        // Entities with complex spawn data get an extra advanced_add_entity payload packet, built from a
        // previously captured payload or, failing that, from the entity's own writeSpawnData.
        if (entity instanceof IEntityWithComplexSpawn complexSpawn) {
            // The client capture is checked first and the server map is the fallback, so this
            // lookup does not use the longest-wins rule of getCapturedSpawn.
            byte[] bytes = capturedContraptionSpawn.get(entity.getId());
            boolean fromServer = false;
            if (bytes == null) {
                bytes = capturedContraptionSpawnServer.get(entity.getId());
                fromServer = bytes != null;
            }
            if (bytes == null) {
                // No capture available: generate the spawn data from the entity itself.
                var regBuf = new RegistryFriendlyByteBuf(Unpooled.buffer(), entity.level().registryAccess());
                try {
                    complexSpawn.writeSpawnData(regBuf);
                    int size = regBuf.readableBytes();
                    if (size > 0) { bytes = new byte[size]; regBuf.readBytes(bytes); }
                } catch (Throwable t) {
                    CreateFlashback.LOGGER.warn("Could not capture spawn data for {} - it may not render correctly when scrubbing.", entity.getClass().getName(), t);
                } finally {
                    regBuf.release();
                }
            }
            if (bytes != null && bytes.length > 0) {
                gamePackets.add(new ClientboundCustomPayloadPacket(new AdvancedAddEntityPayload(entity.getId(), bytes)));
                // Keep contraption bytes in the persistent server map so later sends always have them.
                if (!fromServer) captureServerSpawnPayload(entity.getId(), bytes);
            }
            return;
        }
        // Non-IEntityWithComplexSpawn entities: no special handling needed.
    }

    /**
     * Returns NOT_A_CONTRAPTION when Create is absent or the entity is not a contraption entity.
     * Returns null when the getter is missing or throws, so callers must check for both values.
     */
    public static Object peekContraption(Entity entity) {
        Class<?> cls = abstractContraptionEntityClass();
        if (cls == null || !cls.isInstance(entity)) {
            return CreateFlashback.NOT_A_CONTRAPTION;
        }
        Method getter = getContraptionMethod(cls);
        if (getter == null) {
            return null;
        }
        try {
            return getter.invoke(entity);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns -1 for null, for NOT_A_CONTRAPTION, for a getBlocks result that is not a Map, and
     * for any reflection failure. It returns 0 only for an empty block map.
     */
    public static int countBlocks(Object contraption) {
        if (contraption == null || contraption == CreateFlashback.NOT_A_CONTRAPTION) {
            return -1;
        }
        try {
            Method getBlocks = contraption.getClass().getMethod("getBlocks");
            Object blocks = getBlocks.invoke(contraption);
            if (!(blocks instanceof Map<?, ?> map)) {
                return -1;
            }
            return map.size();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static Class<?> abstractContraptionEntityClass;
    private static boolean contraptionClassResolved;

    private static Class<?> abstractContraptionEntityClass() {
        // The flag is set before the lookup, so a failed Class.forName is not retried and null
        // stays cached. The two fields have no synchronization.
        if (!contraptionClassResolved) {
            contraptionClassResolved = true;
            if (CreateFlashback.isCreateLoaded()) {
                try {
                    abstractContraptionEntityClass = Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity");
                } catch (Throwable ignored) {
                    abstractContraptionEntityClass = null;
                }
            }
        }
        return abstractContraptionEntityClass;
    }

    private static Method getContraption;
    private static boolean getContraptionResolved;

    /**
     * The method resolved for the first class passed in is cached and reused for every later class
     * argument.
     */
    private static Method getContraptionMethod(Class<?> cls) {
        if (!getContraptionResolved) {
            getContraptionResolved = true;
            try {
                getContraption = cls.getMethod("getContraption");
            } catch (Throwable t) {
                CreateFlashback.LOGGER.warn("Could not find AbstractContraptionEntity.getContraption() - contraption spawn data will not be pre-validated.", t);
                getContraption = null;
            }
        }
        return getContraption;
    }

    // entityId -> captured spawn payload bytes (NOT including a varint length prefix).
    // Populated by captureClientContraption; pruned of dead entities on resend.
    private static final Map<Integer, byte[]> capturedContraptionSpawn = new ConcurrentHashMap<>();
    // entityId -> server-side captured spawn payload bytes. Written by captureServerSpawnPayload().
    private static final Map<Integer, byte[]> capturedContraptionSpawnServer = new ConcurrentHashMap<>();

    /**
     * Record the spawn payload bytes for a contraption entity on the server side.
     * Never clobbered by a shorter capture; payloads without a typed contraption are not kept.
     */
    public static void captureServerSpawnPayload(int entityId, byte[] bytes) {
        if (!payloadHasContraption(bytes)) return;
        byte[] prev = capturedContraptionSpawnServer.get(entityId);
        // A capture is replaced only by a strictly longer one. An equal-length array with
        // different contents never replaces the stored bytes.
        if (prev == null || prev.length < bytes.length) {
            capturedContraptionSpawnServer.put(entityId, bytes);
        }
    }

    /**
     * Decode a raw custom payload packet into the captured-server-bytes map. Returns
     * true if it was a non-empty neoforge:advanced_add_entity payload, false otherwise.
     *
     * Wire format: {@code ResourceLocation, then the payload body}. We read the
     * ResourceLocation id first, check it, then decode the body with
     * AdvancedAddEntityPayload's codec.
     */
    public static boolean captureServerSpawnPayloadFromRawBytes(byte[] raw) {
        // Anything shorter than two bytes cannot hold a resource location and is rejected without
        // logging.
        if (raw == null || raw.length < 2) return false;
        FriendlyByteBuf reader = new FriendlyByteBuf(Unpooled.wrappedBuffer(raw));
        try {
            ResourceLocation loc = reader.readResourceLocation();
            if (!"neoforge".equals(loc.getNamespace()) || !"advanced_add_entity".equals(loc.getPath())) {
                return false;
            }
            // This reads from the same reader directly after the id, so the payload body must
            // follow the resource location with no length prefix between them.
            AdvancedAddEntityPayload payload = AdvancedAddEntityPayload.STREAM_CODEC.decode(reader);
            byte[] b = payload.customPayload();
            if (b == null || b.length == 0) {
                CreateFlashback.LOGGER.warn("[contraption] advanced_add_entity payload for id={} had empty data", payload.entityId());
                return false;
            }
            captureServerSpawnPayload(payload.entityId(), b);
            return true;
        } catch (Exception e) {
            CreateFlashback.LOGGER.warn("[contraption] failed to decode raw advanced_add_entity payload", e);
            return false;
        } finally {
            // Releasing the wrapped buffer does not touch the caller's array. The finally block
            // also runs on the early returns above.
            reader.release();
        }
    }

    public static byte[] getCapturedSpawn(int entityId) {
        // Prefer the longer of the two captures; the server one wins only if strictly longer.
        byte[] clientCapture = capturedContraptionSpawn.get(entityId);
        byte[] serverCapture = capturedContraptionSpawnServer.get(entityId);
        byte[] best = clientCapture;
        // When both captures have the same length, the client capture is returned.
        if (serverCapture != null && (best == null || serverCapture.length > best.length)) best = serverCapture;
        return best;
    }

    /**
     * Walk every live contraption entity on the server and ensure its spawn
     * payload is captured in capturedContraptionSpawnServer, computing the bytes
     * via the entity's own IEntityWithComplexSpawn.writeSpawnData(buf).
     */
    public static void ensureCapturedFromLiveEntities(Iterable<ServerLevel> levels) {
        Class<?> aceClass = abstractContraptionEntityClass();
        if (aceClass == null) {
            CreateFlashback.LOGGER.warn("[ensureCaptured] abstractContraptionEntityClass is null - cannot capture live structures");
            return;
        }
        int scanned = 0, nullContraption = 0, capturedHere = 0;
        for (ServerLevel level : levels) {
            for (Entity entity : level.getAllEntities()) {
                if (!aceClass.isInstance(entity)) continue;
                scanned++;
                int id = entity.getId();
                // Don't clobber an existing capture.
                if (getCapturedSpawn(id) != null) continue;
                // Only capture when the entity actually has a Contraption.
                Object contraption = peekContraption(entity);
                // This counter includes entities whose getter is missing or threw, because
                // peekContraption returns null in those cases.
                if (contraption == null || contraption == CreateFlashback.NOT_A_CONTRAPTION) { nullContraption++; continue; }
                if (!(entity instanceof IEntityWithComplexSpawn complexSpawn)) continue;
                var regBuf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
                try {
                    complexSpawn.writeSpawnData(regBuf);
                    int size = regBuf.readableBytes();
                    if (size > 0) {
                        byte[] bytes = new byte[size];
                        regBuf.readBytes(bytes);
                        captureServerSpawnPayload(id, bytes);
                        capturedHere++;
                    }
                } catch (Throwable t) {
                    CreateFlashback.LOGGER.warn("Could not capture live contraption structure for {} id={}", entity.getClass().getName(), id, t);
                } finally {
                    regBuf.release();
                }
            }
        }
        // This summary is logged at warn level on every call, even when nothing was captured.
        CreateFlashback.LOGGER.warn("[ensureCaptured] scanned={} nullContraption={} capturedHere={} clientMap={} serverMap={}",
                scanned, nullContraption, capturedHere,
                capturedContraptionSpawn.size(), capturedContraptionSpawnServer.size());
    }

    /**
     * Parse captured payload bytes (not including the varint length prefix) into a CompoundTag for content validation.
     * Returns null if the bytes contain no NBT or fail to parse.
     */
    public static CompoundTag bytesToTag(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try {
            var reader = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            try {
                // A capture from captureServerSpawnPayload may hold writeSpawnData output that
                // does not start with NBT. In that case this returns null or whatever NBT it reads
                // first.
                return reader.readNbt();
            } finally {
                reader.release();
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns true if the payload bytes hold an NBT tag with a 'Contraption' compound
     * whose 'Type' is non-empty.
     */
    public static boolean payloadHasContraption(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return false;
        try {
            var reader = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            try {
                CompoundTag tag = reader.readNbt();
                if (tag == null) return false;
                // Check if a 'Contraption' compound exists with a 'Type' key (i.e. the contraption was actually saved)
                if (tag.contains("Contraption")) {
                    var c = tag.getCompound("Contraption");
                    return !c.getString("Type").isEmpty();
                }
                return false;
            } finally {
                reader.release();
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Capture a client-side contraption tag as raw NBT bytes (round-tripped through
     * {@link FriendlyByteBuf#writeNbt}) when it holds a 'Contraption' compound with a non-empty 'Type'.
     */
    public static void captureClientContraption(Entity entity, CompoundTag tag) {
        if (tag == null) return;
        // Unlike payloadHasContraption, this also requires the Contraption tag to be a compound.
        if (!tag.contains("Contraption", net.minecraft.nbt.Tag.TAG_COMPOUND)) return;
        {
            CompoundTag c = tag.getCompound("Contraption");
            if (c.getString("Type").isEmpty()) return;
        }
        var buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(),
                entity.level().registryAccess());
        try {
            buf.writeNbt(tag);
            int size = buf.readableBytes();
            if (size <= 0) return;
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            // Same monotonic rule as the server path: never shrink.
            byte[] prev = capturedContraptionSpawn.get(entity.getId());
            // Compares against the old array's length using the same strict-growth rule as the
            // server map.
            if (prev == null || prev.length < size) {
                capturedContraptionSpawn.put(entity.getId(), bytes);
            }
        } catch (Throwable t) {
            CreateFlashback.LOGGER.debug("Could not capture client contraption for {} id={}",
                    entity.getClass().getName(), entity.getId(), t);
        } finally {
            buf.release();
        }
    }

    /**
     * Re-send the captured contraption spawn payloads of all live contraption entities to the viewers,
     * pruning captures of entities that no longer exist.
     */
    public static void resendCapturedContraptionData(Iterable<ServerLevel> levels, Collection<? extends ServerPlayer> viewers) {
        resendCapturedContraptionDataInternal(levels, viewers, true);
    }

    /**
     * Same as resendCapturedContraptionData but with configurable prune behavior.
     * Pass pruneDeadIds=false to keep capture entries for entities that are not currently in any level.
     */
    public static void resendCapturedContraptionData(Iterable<ServerLevel> levels, Collection<? extends ServerPlayer> viewers, boolean pruneDeadIds) {
        resendCapturedContraptionDataInternal(levels, viewers, pruneDeadIds);
    }

    private static void resendCapturedContraptionDataInternal(Iterable<ServerLevel> levels, Collection<? extends ServerPlayer> viewers, boolean pruneDeadIds) {
        // With no captures or no viewers, nothing is pruned, so dead entries survive until a call
        // where both are non-empty.
        if (capturedContraptionSpawn.isEmpty() && capturedContraptionSpawnServer.isEmpty()) return;
        if (viewers.isEmpty()) return;
        // Drop captured entries whose entity no longer exists in any level,
        // unless pruneDeadIds is false.
        Class<?> aceClass = abstractContraptionEntityClass();
        // If Create is not loaded, the method returns before pruning, so neither map is cleared.
        if (aceClass == null) return;
        Set<Integer> liveIds = new HashSet<>();
        for (ServerLevel level : levels) {
            for (Entity entity : level.getAllEntities()) {
                if (aceClass.isInstance(entity)) liveIds.add(entity.getId());
            }
        }
        if (pruneDeadIds) {
            // The live set is built before pruning, so both maps keep only ids of contraption
            // entities that currently exist. Ids that collide across levels are treated as live.
            capturedContraptionSpawn.keySet().retainAll(liveIds);
            capturedContraptionSpawnServer.keySet().retainAll(liveIds);
        }
        for (ServerLevel level : levels) {
            for (Entity entity : level.getAllEntities()) {
                if (!aceClass.isInstance(entity)) continue;
                byte[] bytes = getCapturedSpawn(entity.getId());
                if (bytes == null) continue;
                AdvancedAddEntityPayload payload = new AdvancedAddEntityPayload(entity.getId(), bytes);
                ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(payload);
                for (ServerPlayer viewer : viewers) {
                    // The same packet instance is sent to every viewer.
                    viewer.connection.send(packet);
                }
            }
        }
    }

    /**
     * Diagnostic dump summarising both capture maps' sizes and keys.
     */
    public static String captureSummary() {
        return "clientMap=" + capturedContraptionSpawn.size()
                + " serverMap=" + capturedContraptionSpawnServer.size()
                + " clientKeys=" + capturedContraptionSpawn.keySet()
                + " serverKeys=" + capturedContraptionSpawnServer.keySet();
    }

}
