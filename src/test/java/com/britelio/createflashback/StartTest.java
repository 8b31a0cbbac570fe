/*
 * Starts the mod through LoaderStandIn.main with the CreateFlashback class name. It then expects
 * Create to be detected, the accessor mixin to be applied to Create's contraption entity, and a
 * contraption ray trace with no entity to return null instead of throwing.
 */
package com.britelio.createflashback;

import com.britelio.createflashback.mixin.ControlledContraptionEntityAccessor;
import com.simibubi.create.content.contraptions.ContraptionHandlerClient;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import loader.LoaderStandIn;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest extends HostTest {
    @Test
    void loaderConstructsTheModWithItsMixinsWovenAndFindsCreate() throws Exception {
        LoaderStandIn.main(new String[]{CreateFlashback.class.getName()});

        assertTrue(CreateFlashback.isCreateLoaded());
        assertInstanceOf(ControlledContraptionEntityAccessor.class, new ControlledContraptionEntity(minecraft.level));
        // Without MixinContraptionHandlerClient this throws on the missing entity.
        assertNull(ContraptionHandlerClient.rayTraceContraption(Vec3.ZERO, Vec3.ZERO, null));
    }
}
