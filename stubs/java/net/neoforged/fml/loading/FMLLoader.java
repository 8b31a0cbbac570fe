// Stand-in for NeoForge's FMLLoader.
package net.neoforged.fml.loading;

public class FMLLoader {
    /** Filled by an FML launch; the loader stand-in does none, so there is no list. */
    private static LoadingModList loadingModList;

    public static LoadingModList getLoadingModList() { return loadingModList; }
}
