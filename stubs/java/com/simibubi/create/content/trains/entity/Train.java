// Stand-in for Create's Train.
package com.simibubi.create.content.trains.entity;

import java.util.UUID;

public class Train {
    public final UUID id;

    public Train(UUID id) {
        this.id = id;
    }
}
