// Stand-in for Create's DeployerMovementBehaviour: a deployer on a moving contraption.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class DeployerMovementBehaviour {
    public void tick(MovementContext context) {
        if (!(context.temporaryData instanceof DeployerFakePlayer)) return;
        tryGrabbingItem(context);
        tryDisposeOfExcess(context);
    }

    /** An empty hand takes the item the deployer's filter asks for. */
    protected void tryGrabbingItem(MovementContext context) {
        DeployerFakePlayer player = (DeployerFakePlayer) context.temporaryData;
        if (!player.getMainHandItem().isEmpty() || context.blockEntityData == null) return;
        // Unlike Create, the item is made from the filter alone rather than taken from the
        // contraption's storage.
        player.setItemInHand(InteractionHand.MAIN_HAND,
                ItemStack.parseOptional(player.registryAccess(), context.blockEntityData.getCompound("Filter")));
    }

    /** The stand-in's deployer never holds more than it uses. */
    protected void tryDisposeOfExcess(MovementContext context) {
    }
}
