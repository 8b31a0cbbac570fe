// Stand-in for Sodium's SpriteUtil.
package net.caffeinemc.mods.sodium.api.texture;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class SpriteUtil {
    /** Sprites marked active since the last frame; their animations tick. */
    public static final Set<TextureAtlasSprite> ACTIVE_SPRITES = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void markSpriteActive(TextureAtlasSprite sprite) {
        ACTIVE_SPRITES.add(sprite);
    }
}
