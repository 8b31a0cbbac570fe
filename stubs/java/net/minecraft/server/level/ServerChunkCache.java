// Stand-in for Minecraft's ServerChunkCache.
package net.minecraft.server.level;

public class ServerChunkCache {
    /** Chunk tracking is not simulated: nothing is loaded or unloaded around the player. */
    public void move(ServerPlayer player) {
    }
}
