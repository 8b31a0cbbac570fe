// Stand-in for Create's ContraptionMatrices.
package com.simibubi.create.content.contraptions.render;

public class ContraptionMatrices {
}
