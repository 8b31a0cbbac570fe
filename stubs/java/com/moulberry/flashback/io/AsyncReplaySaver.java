// Stand-in for Flashback's AsyncReplaySaver: keeps the packet lists written, in order.
package com.moulberry.flashback.io;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;

public class AsyncReplaySaver {
    public final List<List<?>> written = new ArrayList<>();

    public void writeGamePackets(StreamCodec<?, ?> codec, List<?> packets) {
        written.add(List.copyOf(packets));
    }
}
