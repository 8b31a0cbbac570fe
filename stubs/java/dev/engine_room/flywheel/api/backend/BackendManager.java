// Stand-in for Flywheel's BackendManager.
package dev.engine_room.flywheel.api.backend;

public final class BackendManager {
    /** The stand-in always has a rendering backend chosen. */
    public static boolean isBackendOn() {
        return true;
    }
}
