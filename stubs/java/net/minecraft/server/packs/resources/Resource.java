// Stand-in for Minecraft's Resource.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final byte[] contents;

    public Resource(byte[] contents) {
        this.contents = contents;
    }

    public InputStream open() throws IOException { return new ByteArrayInputStream(contents); }
}
