// Stand-in for Flashback's main class: its recorder, its replay server and export state.
package com.moulberry.flashback;

import com.moulberry.flashback.playback.ReplayServer;
import com.moulberry.flashback.record.Recorder;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class Flashback {
    /** The recording in progress, or null. */
    public static Recorder RECORDER;
    /** Whether a replay is being exported to video. */
    public static boolean exporting;

    /** A replay is open when the client's integrated server is Flashback's replay server. */
    public static ReplayServer getReplayServer() {
        return Minecraft.getInstance().getSingleplayerServer() instanceof ReplayServer replayServer ? replayServer : null;
    }

    public static boolean isInReplay() { return getReplayServer() != null; }
    public static boolean isExporting() { return exporting; }

    public static ResourceLocation createResourceLocation(String path) {
        return ResourceLocation.fromNamespaceAndPath("flashback", path);
    }
}
