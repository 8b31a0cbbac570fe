// Stand-in for Create's VirtualRenderWorld: the world a contraption's blocks are rendered in.
package com.simibubi.create.foundation.virtualWorld;

import net.minecraft.world.level.Level;

public class VirtualRenderWorld {
    private final Level level;
    private int externalPackedLight;

    public VirtualRenderWorld(Level level) {
        this.level = level;
    }

    public void setExternalLight(int packedLight) {
        this.externalPackedLight = packedLight;
    }
}
