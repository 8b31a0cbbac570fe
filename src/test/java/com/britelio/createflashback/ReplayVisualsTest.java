/*
 * Tests that Create's client visuals follow an open replay rather than the game's own clock and
 * renderer. AnimationTickHolder is expected to read the replay tick and partial tick. Contraptions
 * rendered during a replay should take light from the level and mark their block sprites active
 * for animation, and Flywheel's backend should report off. ReplayUI's private loadFont should read
 * the class path first and the resource manager second. Most checks compare behaviour with no
 * replay open against behaviour after openReplay, so the order of steps within a method matters.
 */
package com.britelio.createflashback;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.editor.ui.ReplayUI;
import com.moulberry.flashback.playback.ReplayServer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer;

import dev.engine_room.flywheel.api.backend.BackendManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayVisualsTest extends HostTest {
    @Test
    void createsClockFollowsTheReplayTickAndHoldsWhilePaused() {
        ReplayServer server = openReplay();
        // Forty-one unpaused ticks put the replay tick at 41, and with partialTick 0.9 the render
        // time is 41 + 0.9 = 41.9. The whole-tick count is 41 whether or not a level or the paused
        // flag is passed.
        for (int i = 0; i < 41; i++) server.runUpdates();
        server.partialTick = 0.9f;
        assertEquals(41.9f, AnimationTickHolder.getRenderTime(), 1e-4);
        assertEquals(41.9f, AnimationTickHolder.getRenderTime(minecraft.level), 1e-4);
        assertEquals(41, AnimationTickHolder.getTicks());
        assertEquals(41, AnimationTickHolder.getTicks(true));

        // While paused, the render time holds at 41.9 even though partialTick changes to 0.2.
        server.replayPaused = true;
        server.partialTick = 0.2f;
        assertEquals(41.9f, AnimationTickHolder.getRenderTime(), 1e-4);
        assertEquals(41, AnimationTickHolder.getTicks(minecraft.level));

        // With no singleplayer server there is no replay, so the holder counts its own ticks: one
        // tick() adds exactly one to both counts, with no partial part.
        minecraft.singleplayerServer = null;
        int ownTicks = AnimationTickHolder.getTicks();
        AnimationTickHolder.tick();
        assertEquals(ownTicks + 1, AnimationTickHolder.getTicks());
        assertEquals(ownTicks + 1, AnimationTickHolder.getRenderTime(), 1e-4);
    }

    @Test
    void replayedContraptionsGetTheirLightAndKeepTheirSpritesAnimated() {
        // Constructing CreateFlashback on this fresh bus is what lets the BakingCompleted post
        // further down have any effect.
        IEventBus modBus = BusBuilder.builder().build();
        new CreateFlashback(modBus);
        BlockState saw = new Block("block.create.mechanical_saw").defaultBlockState();
        TextureAtlasSprite blade = new TextureAtlasSprite(), rebaked = new TextureAtlasSprite();
        List<BakedQuad> quads = new ArrayList<>(List.of(new BakedQuad(blade)));
        // The model returns its quad list only for the null side, and the list is mutable so a
        // rebaked sprite can be swapped in later.
        minecraft.getBlockRenderer().models.put(saw, new BakedModel() {
            public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return side == null ? quads : List.of(); }
            public TextureAtlasSprite getParticleIcon() { return null; }
        });
        BlockPos pos = new BlockPos(1, 64, 1);
        // Sky light 15 and block light 7 are set at the block the contraption entity stands in.
        minecraft.level.setBrightness(LightLayer.SKY, pos, 15);
        minecraft.level.setBrightness(LightLayer.BLOCK, pos, 7);

        // Outside a replay the render level gets no outside light (0), and no sprite is marked
        // active.
        Contraption outside = render(saw, pos);
        assertEquals(0, (int) field(outside.getOrCreateClientContraptionLazy().getRenderLevel(), "externalPackedLight"));
        assertTrue(SpriteUtil.ACTIVE_SPRITES.isEmpty());

        openReplay();
        Contraption replayed = render(saw, pos);
        // In a replay the level's light is packed as sky << 20 | block << 4: 15 << 20 = 15728640,
        // plus 7 << 4 = 112, gives 15728752.
        assertEquals(15 << 20 | 7 << 4, (int) field(replayed.getOrCreateClientContraptionLazy().getRenderLevel(), "externalPackedLight"));
        assertTrue(SpriteUtil.ACTIVE_SPRITES.contains(blade));

        // After the quad's sprite changes, rendering still finds only the old sprite until a
        // BakingCompleted event is posted on the mod bus. After that, the new sprite becomes
        // active.
        quads.set(0, new BakedQuad(rebaked));
        render(saw, pos);
        assertFalse(SpriteUtil.ACTIVE_SPRITES.contains(rebaked));
        modBus.post(new ModelEvent.BakingCompleted());
        render(saw, pos);
        assertTrue(SpriteUtil.ACTIVE_SPRITES.contains(rebaked));
    }

    @Test
    void flywheelsBackendIsOffInAReplayOnly() {
        // Flywheel's backend is on with no replay and reports off once a replay is open.
        assertTrue(BackendManager.isBackendOn());
        openReplay();
        assertFalse(BackendManager.isBackendOn());
    }

    @Test
    void fontsComeFromTheClassPathThenTheResourceManager() throws Exception {
        // loadFont is private, so it is called by reflection, and any exception it throws comes
        // back wrapped in InvocationTargetException.
        Method loadFont = ReplayUI.class.getDeclaredMethod("loadFont", String.class);
        loadFont.setAccessible(true);
        minecraft.getResourceManager().resources.put(Flashback.createResourceLocation("pack.ttf"), new Resource(new byte[]{1, 2}));

        // packaged.ttf is found on the class path. pack.ttf is registered only in the resource
        // manager under the flashback namespace, so it comes from there. absent.ttf is in neither
        // place and raises MissingResourceException naming the file.
        assertArrayEquals("font".getBytes(), (byte[]) loadFont.invoke(null, "packaged.ttf"));
        assertArrayEquals(new byte[]{1, 2}, (byte[]) loadFont.invoke(null, "pack.ttf"));
        Throwable missing = assertThrows(InvocationTargetException.class, () -> loadFont.invoke(null, "absent.ttf")).getCause();
        assertTrue(missing instanceof MissingResourceException && missing.getMessage().contains("absent.ttf"));
    }

    /**
     * Builds a new contraption entity centred on the block at pos, holding one block of the given
     * state at its local origin. It renders the entity once with zero partial tick and returns the
     * contraption so callers can inspect its client render level.
     */
    private Contraption render(BlockState state, BlockPos pos) {
        ControlledContraptionEntity entity = new ControlledContraptionEntity(minecraft.level);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        Contraption contraption = new Contraption("bearing");
        contraption.getBlocks().put(BlockPos.ZERO, new StructureBlockInfo(BlockPos.ZERO, state, new CompoundTag()));
        entity.setContraption(contraption);
        new ContraptionEntityRenderer().render(entity, 0, 0, new PoseStack(), null, 0);
        return contraption;
    }
}
