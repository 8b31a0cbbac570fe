// Stand-in for NeoForge's LoadingModList.
package net.neoforged.fml.loading;

import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private final Map<String, ModFileInfo> modFiles;

    public LoadingModList(Map<String, ModFileInfo> modFiles) {
        this.modFiles = modFiles;
    }

    public ModFileInfo getModFileById(String modId) { return modFiles.get(modId); }
}
