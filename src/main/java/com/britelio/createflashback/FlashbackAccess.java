package com.britelio.createflashback;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;

/**
 * Reflective bridge to Flashback's replay state, so nothing here links against Flashback directly.
 *
 * <p>Lookups are resolved once and cached as method handles or fields.
 */
public final class FlashbackAccess {

    private FlashbackAccess() {
    }

    private static boolean resolved;
    private static MethodHandle isInReplayHandle;
    private static Field replayServerField; // fallback if isInReplay() can't be bound

    private static boolean tickResolved;
    private static MethodHandle getReplayServerHandle; // Flashback.getReplayServer()
    private static MethodHandle partialReplayTickHandle; // ReplayServer.getPartialReplayTick() -> double
    private static Field replayPausedField; // ReplayServer.replayPaused (public boolean)

    /**
     * NaN means no replay time has been read yet.
     */
    private static double lastReplayTime = Double.NaN;

    public static double getReplayTime() {
        Object server = getReplayServer();
        if (server == null || partialReplayTickHandle == null) return Double.NaN;

        // While paused, keep reporting the last time seen.
        if (isReplayPaused() && !Double.isNaN(lastReplayTime)) return lastReplayTime;

        try {
            // The cast to double is needed for invoke to match the handle's double return.
            double now = (double) partialReplayTickHandle.invoke(server);
            lastReplayTime = now;
            return now;
        } catch (Throwable ignored) {
            // A failed read returns the previous value, which is NaN if none has succeeded.
            return lastReplayTime;
        }
    }

    public static boolean isReplayPaused() {
        Object server = getReplayServer();
        if (server == null || replayPausedField == null) return false;
        try {
            // Any reflection failure reads as not paused.
            return replayPausedField.getBoolean(server);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object getReplayServer() {
        // Resolution runs once; later calls reuse whatever handles were bound, even if some are
        // null.
        resolveTickAccess();
        if (getReplayServerHandle == null) return null;
        try {
            return getReplayServerHandle.invoke();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void resolveTickAccess() {
        if (tickResolved) return;
        // Set before the lookups, so a failure part-way is never retried and the handles bound
        // before it stay set.
        tickResolved = true;
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Method getServer = flashback.getMethod("getReplayServer");
            getServer.setAccessible(true);
            // Only the first handle is needed by getReplayServer; if the later lookups fail, the
            // replay time and paused state report NaN and false.
            getReplayServerHandle = MethodHandles.lookup().unreflect(getServer);

            Class<?> replayServer = Class.forName("com.moulberry.flashback.playback.ReplayServer");
            Method partialTick = replayServer.getMethod("getPartialReplayTick");
            partialTick.setAccessible(true);
            partialReplayTickHandle = MethodHandles.lookup().unreflect(partialTick);

            replayPausedField = replayServer.getField("replayPaused");
            replayPausedField.setAccessible(true);
        } catch (Throwable t) {
            // No Flashback / changed internals: contraption animations just fall back to real time.
            CreateFlashback.LOGGER.warn("Could not resolve Flashback's replay clock; contraption animations will fall back to real time.");
        }
    }

    /** Whether a Flashback replay is active. False when Flashback isn't installed. */
    public static boolean isInReplay() {
        // Resolution binds at most one of isInReplayHandle and replayServerField; the other stays
        // null.
        resolve();
        if (isInReplayHandle != null) {
            try {
                // Cast to primitive boolean so invoke matches the handle's return type.
                return (boolean) isInReplayHandle.invoke();
            } catch (Throwable t) {
                CreateFlashback.LOGGER.warn("[FlashbackAccess] isInReplay handle failed: {}", t.toString());
                // fall through to the field fallback
            }
        }
        if (replayServerField != null) {
            try {
                // The field is static, hence the null receiver.
                return replayServerField.get(null) != null;
            } catch (Throwable ignored) {
                // fall through
            }
        }
        // Last resort: an integrated server whose class is a Flashback ReplayServer.
        Minecraft mc = Minecraft.getInstance();
        // Reached when neither accessor was bound or both failed; returns false without an
        // integrated server.
        return mc != null && CreateFlashback.isReplayServer(mc.getSingleplayerServer());
    }

    /** Whether Flashback's {@code RECORDER} is set. False when Flashback is absent. */
    public static boolean isInRecording() {
        try {
            // Looked up on every call, not cached like the other accessors.
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Field f = flashback.getDeclaredField("RECORDER");
            f.setAccessible(true);
            return f.get(null) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** {@code Flashback.isExporting()}. False when Flashback is absent. */
    public static boolean isExporting() {
        try {
            Class<?> flashback = Class.forName("com.moulberry.flashback.Flashback");
            Method method = flashback.getMethod("isExporting");
            // The boxed Boolean cast fails on a null result, which the catch turns into false.
            return (Boolean) method.invoke(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void resolve() {
        if (resolved) return;
        // Set first, so a missing Flashback class is recorded and never looked up again.
        resolved = true;
        Class<?> flashback;
        try {
            flashback = Class.forName("com.moulberry.flashback.Flashback");
        } catch (ClassNotFoundException e) {
            return; // Flashback absent: leave both fields null
        }
        // Preferred: Flashback.isInReplay().
        try {
            Method m = flashback.getMethod("isInReplay");
            isInReplayHandle = MethodHandles.lookup().unreflect(m);
            return;
        } catch (Throwable ignored) {
            // fall through to the field
        }
        // Fallback: a static replay-server field, non-null while a replay is active.
        for (String name : new String[]{"REPLAY_SERVER", "replayServer"}) {
            try {
                Field f = flashback.getDeclaredField(name);
                f.setAccessible(true);
                replayServerField = f;
                return;
            } catch (NoSuchFieldException ignored) {
            }
        }
        CreateFlashback.LOGGER.warn("Could not resolve Flashback's replay state accessor; falling back to integrated-server detection.");
    }

    /**
     * The replay {@link ServerLevel}, obtained from the replay server's {@code gamePacketHandler} via its
     * {@code level()} method. Returns null when no replay is active or anything in the chain is missing.
     */
    public static ServerLevel getReplayLevel() {
        Object server = getReplayServer();
        if (server == null) return null;
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found.
            Field handlerField = server.getClass().getDeclaredField("gamePacketHandler");
            handlerField.setAccessible(true);
            Object handler = handlerField.get(server);
            if (handler == null) return null;
            Method levelMethod = handler.getClass().getMethod("level");
            levelMethod.setAccessible(true);
            // A returned object that is not a ServerLevel throws ClassCastException, caught below
            // and turned into null.
            return (ServerLevel) levelMethod.invoke(handler);
        } catch (Throwable t) {
            CreateFlashback.LOGGER.debug("[FlashbackAccess] could not resolve replay ServerLevel: {}", t.toString());
            return null;
        }
    }
}
