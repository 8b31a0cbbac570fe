// Stand-in for Create's CarriageSyncData: where a carriage's wheels stand on its track graph.
package com.simibubi.create.content.trains.entity;

public class CarriageSyncData {
}
