// Stand-in for NeoForge's ModelEvent.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    /** Posted once the block models are rebaked. */
    public static class BakingCompleted extends ModelEvent {
    }
}
