// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public Iterable<Entity> getAllEntities() { return entities(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
}
