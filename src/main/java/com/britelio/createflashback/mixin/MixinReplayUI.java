package com.britelio.createflashback.mixin;

import com.moulberry.flashback.editor.ui.ReplayUI;

import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Replaces {@code ReplayUI.loadFont} with a lookup that tries two sources in order:
 * <ol>
 *   <li>{@code ReplayUI}'s classloader with the {@code /assets/flashback/} path.</li>
 *   <li>Minecraft's resource manager, using the location built by
 *       {@code Flashback.createResourceLocation}.</li>
 * </ol>
 * If both fail, a {@link MissingResourceException} naming the font is thrown.
 */
@Pseudo
@Mixin(targets = "com.moulberry.flashback.editor.ui.ReplayUI", remap = false)
public abstract class MixinReplayUI {

    private static final Logger LOGGER = LoggerFactory.getLogger("CreateFlashback/ReplayUI");

    /**
     * @reason Look up the font through the classpath first, then fall back to
     *         Minecraft's resource manager.
     */
    @Overwrite(remap = false)
    private static byte[] loadFont(String name) {
        // Strategy 1: classpath lookup via ReplayUI's class
        try (InputStream is = ReplayUI.class.getResourceAsStream("/assets/flashback/" + name)) {
            // A null stream means the font is not on this classloader's path; falling through lets
            // the resource manager try instead of failing here.
            if (is != null) return is.readAllBytes();
        } catch (Throwable ignored) {}
        // Strategy 2: MC resource manager via Flashback.createResourceLocation
        try {
            // Flashback is reached by reflection, so a missing class or method lands in the catch
            // below and the lookup ends in the exception.
            Class<?> flashbackClass = Class.forName("com.moulberry.flashback.Flashback");
            Object rl = flashbackClass.getMethod("createResourceLocation", String.class).invoke(null, name);
            // The cast only holds if createResourceLocation returns a ResourceLocation; anything
            // else throws and is swallowed like a missing resource.
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource((ResourceLocation) rl);
            if (resource.isPresent()) {
                try (InputStream is = resource.get().open()) {
                    return is.readAllBytes();
                }
            }
        } catch (Throwable ignored) {}
        // Reached when both lookups return nothing or throw; any earlier error is discarded, so
        // only the font name is reported.
        throw new MissingResourceException("Missing font: " + name, "Font", "");
    }
}
