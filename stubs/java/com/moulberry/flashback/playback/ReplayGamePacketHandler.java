// Stand-in for Flashback's handler of replayed game packets, which applies them to the replay's level.
package com.moulberry.flashback.playback;

import net.minecraft.server.level.ServerLevel;

public class ReplayGamePacketHandler {
    private final ServerLevel level;

    public ReplayGamePacketHandler(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() { return level; }
}
