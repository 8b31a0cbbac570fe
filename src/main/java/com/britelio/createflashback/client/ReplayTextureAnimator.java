package com.britelio.createflashback.client;

import com.britelio.createflashback.CreateFlashback;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks the sprites of contraption models as active through Sodium's {@code SpriteUtil.markSpriteActive}, so
 * their animations keep ticking. Does nothing when Sodium isn't present.
 */
public final class ReplayTextureAnimator {
    private ReplayTextureAnimator() {}

    /**
     * Sprites per model, keyed by model identity. Cleared on resource reload. A model with no sprites caches as
     * an empty list.
     */
    private static final Map<BakedModel, List<TextureAtlasSprite>> SPRITE_CACHE = new IdentityHashMap<>();
    /**
     * One shared RandomSource reseeded per call, so quad lists come out the same on each lookup;
     * not safe for concurrent callers.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    private static boolean sodiumChecked;
    private static boolean sodiumPresent;
    private static MethodHandle spriteMarkActiveHandle;
    private static boolean spriteMarkActiveResolved;

    /**
     * Marks every sprite used by {@code model} as active for Sodium.
     *
     * <p>A no-op unless Sodium is present. On failure, marking is disabled for the rest of the session.
     */
    public static void markModelVisible(BakedModel model, BlockState state) {
        if (model == null || !isSodiumPresent()) return;
        try {
            // The cache is keyed by model alone, so the state from the first call decides the
            // cached sprites for every later state of that model.
            List<TextureAtlasSprite> sprites = SPRITE_CACHE.get(model);
            if (sprites == null) {
                sprites = collectAnimatedSprites(model, state);
                SPRITE_CACHE.put(model, sprites);
            }
            if (sprites.isEmpty()) return;

            MethodHandle mark = spriteMarkActive();
            if (mark == null) return;
            for (int i = 0; i < sprites.size(); i++) {
                // invokeExact needs the exact static type (TextureAtlasSprite)void; this call has
                // a void result and a TextureAtlasSprite argument, which matches.
                mark.invokeExact(sprites.get(i));
            }
        } catch (Throwable t) {
            // Internal API changed or is unreachable: fall back to quietly doing nothing (frozen animations, no crash).
            CreateFlashback.LOGGER.warn("Failed to mark contraption sprites as active; animated textures on contraptions may stay frozen", t);
            // Making isSodiumPresent() return false turns every later call into a no-op for the
            // rest of the session.
            sodiumPresent = false;
        }
    }

    /** {@link #markModelVisible(BakedModel, BlockState)} with no state, for contexts without one to supply. */
    public static void markModelVisible(BakedModel model) {
        markModelVisible(model, null);
    }

    /**
     * Marks the sprites of the block model for {@code state} as active.
     */
    public static void markBlockVisible(BlockState state) {
        if (state == null || !isSodiumPresent()) return;
        try {
            // Any failure here, including one from markModelVisible, is swallowed silently.
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            markModelVisible(model, state);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Distinct sprites referenced by {@code model}'s quads (unculled and per side), de-duplicated by identity.
     */
    private static List<TextureAtlasSprite> collectAnimatedSprites(BakedModel model, BlockState state) {
        // Capacity 2 because a model usually has only a few distinct sprites.
        List<TextureAtlasSprite> result = new ArrayList<>(2);
        // The null side gives the unculled quads; the loop then adds the six culled faces.
        collectFrom(model, state, null, result);
        for (Direction direction : Direction.values()) {
            collectFrom(model, state, direction, result);
        }
        // No quads yielded a sprite: fall back to the particle sprite.
        if (result.isEmpty()) {
            try {
                TextureAtlasSprite particle = model.getParticleIcon();
                if (isAnimated(particle)) result.add(particle);
            } catch (Throwable ignored) {
            }
        }
        // A model with no sprites caches the shared empty list instead of an empty ArrayList.
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    private static void collectFrom(BakedModel model, BlockState state, Direction side, List<TextureAtlasSprite> out) {
        try {
            // Same seed on every pass, so models that pick quads at random return the same set
            // each time.
            RANDOM.setSeed(42L);
            model.getQuads(state, side, RANDOM).forEach(quad -> {
                TextureAtlasSprite sprite = quad.getSprite();
                // Checked by identity with a linear scan, which stays cheap because the lists are
                // short.
                if (isAnimated(sprite) && !containsIdentity(out, sprite)) {
                    out.add(sprite);
                }
            });
        } catch (Throwable ignored) {
            // One bad model must not cost the rest of the contraption its animation.
        }
    }

    private static boolean containsIdentity(List<TextureAtlasSprite> list, TextureAtlasSprite sprite) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == sprite) return true;
        }
        return false;
    }

    /**
     * Treats every non-null sprite as animated.
     */
    private static boolean isAnimated(TextureAtlasSprite sprite) {
        // Every non-null sprite counts, so marking also covers sprites with a single frame.
        return sprite != null;
    }

    /**
     * Drops the sprite cache. Called on resource reload, when block models are rebuilt and sprites re-stitched.
     */
    public static void onResourceReload() {
        SPRITE_CACHE.clear();
    }

    private static boolean isSodiumPresent() {
        if (!sodiumChecked) {
            sodiumChecked = true;
            try {
                // Only checks that the class exists; the method itself is looked up separately in
                // spriteMarkActive().
                Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
                sodiumPresent = true;
            } catch (Throwable ignored) {
                sodiumPresent = false;
            }
        }
        return sodiumPresent;
    }

    private static MethodHandle spriteMarkActive() {
        if (spriteMarkActiveResolved) return spriteMarkActiveHandle;
        // A failed lookup is cached as null and never retried, which makes marking a no-op.
        spriteMarkActiveResolved = true;
        try {
            Class<?> spriteUtil = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
            spriteMarkActiveHandle = MethodHandles.lookup().findStatic(spriteUtil, "markSpriteActive",
                    MethodType.methodType(void.class, TextureAtlasSprite.class));
        } catch (Throwable ignored) {
            spriteMarkActiveHandle = null;
        }
        return spriteMarkActiveHandle;
    }
}
