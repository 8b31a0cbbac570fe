// Stand-in for Create's ClientContraption: a contraption's client-side render state.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

public class ClientContraption {
    private final Contraption contraption;
    private VirtualRenderWorld renderLevel;

    public ClientContraption(Contraption contraption) {
        this.contraption = contraption;
    }

    public VirtualRenderWorld getRenderLevel() {
        if (renderLevel == null) renderLevel = new VirtualRenderWorld(contraption.entity.level());
        return renderLevel;
    }

    public void invalidateStructure() {
        renderLevel = null;
    }
}
