/*
 * At the head of PlayerList.placeNewPlayer, checks whether the server is a replay server via
 * CreateFlashback.isReplayServer. If it is, ReplayConnectionFixer widens the joining connection's
 * accepted payloads before the method body runs.
 */
package com.britelio.createflashback.mixin;

import com.britelio.createflashback.CreateFlashback;
import com.britelio.createflashback.compat.ReplayConnectionFixer;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the connections of players joining a replay server accept all custom payload types.
 */
@Mixin(PlayerList.class)
public class MixinReplayServerViewerConnection {
    @Inject(method = "placeNewPlayer", at = @At("HEAD"))
    private void createFlashback$allowModdedPayloads(Connection connection, ServerPlayer playerEntity, CommonListenerCookie cookie, CallbackInfo ci) {
        // On ordinary servers the connection is left as is.
        if (!CreateFlashback.isReplayServer(playerEntity.getServer())) {
            return;
        }
        // This runs before placeNewPlayer's body, so the change is in place before the player is
        // set up on the connection.
        ReplayConnectionFixer.allowAllPayloads(connection);
    }
}
