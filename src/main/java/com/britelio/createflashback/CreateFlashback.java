/*
 * Mod entry point that hooks two listeners onto the mod event bus and provides static checks over
 * Flashback and Create state. The constructor registers Flashback's client payload handlers and
 * clears the texture animator's sprite cache after each model bake. The Create check and the
 * replay server class lookup each resolve once and cache their answer in static fields. The replay
 * check delegates to FlashbackAccess, which uses isReplayServer as its last resort.
 */
package com.britelio.createflashback;

import com.britelio.createflashback.client.ReplayTextureAnimator;
import com.britelio.createflashback.compat.FlashbackClientPayloadHandler;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("create_flashback")
public class CreateFlashback {

    public static final String MOD_ID = "create_flashback";
    public static final Logger LOGGER = LoggerFactory.getLogger("Create: Flashback");

    /**
     * Null means not yet checked; once isCreateLoaded sets it, the answer is kept for the rest of
     * the session.
     */
    private static Boolean createLoaded;
    private static Class<?> replayServerClass;
    /**
     * Needed because a null replayServerClass is also a valid cached result, meaning the class was
     * not found; without this flag every call would retry Class.forName.
     */
    private static boolean replayServerClassResolved;

    private static Boolean debugEnabled;

    public CreateFlashback(IEventBus modEventBus) {
        LOGGER.info("Create: Flashback loaded (Create present: {})", isCreateLoaded());
        // Payload handlers are registered through a registrar created with version string "1".
        modEventBus.addListener(RegisterPayloadHandlersEvent.class,
                event -> FlashbackClientPayloadHandler.register(event.registrar("1")));
        // Rebaked models may use other sprites, so the animator's cache must go.
        modEventBus.addListener(ModelEvent.BakingCompleted.class, event -> ReplayTextureAnimator.onResourceReload());
    }

    public static boolean isCreateLoaded() {
        if (createLoaded == null) {
            try {
                // Asks the loading mod list for a mod file with id "create"; if that lookup
                // throws, it falls back to probing Create's main class by name.
                createLoaded = FMLLoader.getLoadingModList().getModFileById("create") != null;
            } catch (Throwable t) {
                createLoaded = classExists("com.simibubi.create.Create");
            }
        }
        return createLoaded;
    }

    public static boolean isReplayServer(Object server) {
        if (server == null) return false;
        Class<?> clazz = resolveReplayServerClass();
        // False when the class could not be resolved, so without Flashback no server ever counts
        // as a replay server.
        return clazz != null && clazz.isInstance(server);
    }

    private static Class<?> resolveReplayServerClass() {
        if (replayServerClassResolved) return replayServerClass;
        // Set before the lookup, so a missing class is searched for and warned about only once.
        replayServerClassResolved = true;
        try {
            replayServerClass = Class.forName("com.moulberry.flashback.playback.ReplayServer");
        } catch (ClassNotFoundException e) {
            LOGGER.warn("Flashback's ReplayServer class was not found - is Flashback installed?");
            replayServerClass = null;
        }
        return replayServerClass;
    }

    public static boolean isInReplay() {
        return FlashbackAccess.isInReplay();
    }

    /**
     * Whether writing {@code entity}'s spawn data throws. The data is written into a scratch buffer that is
     * released afterwards; entities without complex spawn data never throw.
     */
    public static boolean throwsOnSpawnDataWrite(Entity entity) {
        if (entity instanceof IEntityWithComplexSpawn complexSpawn) {
            // The scratch buffer carries the entity level's registry access so registry-backed
            // values can be encoded; finally releases it whether or not the write threw.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), entity.level().registryAccess());
            try {
                complexSpawn.writeSpawnData(buf);
                return false;
            } catch (Throwable t) {
                // Expected failure mode this method exists to detect: log it quietly.
                LOGGER.debug("writeSpawnData threw for {} (id {})", entity.getClass().getName(), entity.getId(), t);
                return true;
            } finally {
                buf.release();
            }
        }
        return false;
    }

    /**
     * Whether the payload's id namespace is anything other than {@code minecraft}.
     */
    public static boolean isModdedPayload(CustomPacketPayload payload) {
        if (payload == null) return false;
        String namespace = payload.type().id().getNamespace();
        // For example, a payload whose namespace is "create" gives true, and one whose namespace
        // is "minecraft" gives false; a null payload gives false.
        return !"minecraft".equals(namespace);
    }

    /**
     * Sentinel object meaning "not a contraption".
     */
    public static final Object NOT_A_CONTRAPTION = new Object();

    /**
     * Only ClassNotFoundException is caught, so any other error thrown while loading or
     * initializing the class reaches the caller.
     */
    static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
