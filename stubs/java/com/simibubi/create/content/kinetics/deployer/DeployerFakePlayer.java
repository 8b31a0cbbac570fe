// Stand-in for Create's DeployerFakePlayer: the player a deployer acts as, under its owner's id.
package com.simibubi.create.content.kinetics.deployer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class DeployerFakePlayer extends ServerPlayer {
    public static final UUID fallbackID = UUID.nameUUIDFromBytes("Deployer".getBytes(StandardCharsets.UTF_8));

    public DeployerFakePlayer(ServerLevel level, UUID owner) {
        super(level);
        this.uuid = owner == null ? fallbackID : owner;
    }
}
