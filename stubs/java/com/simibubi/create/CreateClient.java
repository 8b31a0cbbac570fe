// Stand-in for Create's client class.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public class CreateClient {
    /** The client's copy of the railway state. */
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
}
