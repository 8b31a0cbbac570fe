// Stand-in for Minecraft's client: its level, its integrated server, block models and resources.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    /** The integrated server the client plays on; Flashback's replay server while a replay is open. */
    public IntegratedServer singleplayerServer;
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ResourceManager resourceManager = new ResourceManager();

    public static Minecraft getInstance() { return INSTANCE; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public ResourceManager getResourceManager() { return resourceManager; }
}
