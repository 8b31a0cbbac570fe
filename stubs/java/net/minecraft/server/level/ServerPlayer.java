// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ItemStack getMainHandItem() { return mainHand; }

    /**
     * Stored in fields; Minecraft writes hand items into the player's inventory.
     */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }
}
