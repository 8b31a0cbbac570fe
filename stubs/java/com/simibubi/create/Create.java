// Stand-in for Create's main mod class.
package com.simibubi.create;

public class Create {
    public static final String ID = "create";
}
