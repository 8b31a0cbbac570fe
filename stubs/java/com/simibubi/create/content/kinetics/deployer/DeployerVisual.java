// Stand-in for Create's DeployerVisual.
package com.simibubi.create.content.kinetics.deployer;

public class DeployerVisual {
    /** Animating the instance is Flywheel's work, which the stand-in does not do. */
    public void beginFrame() {
    }
}
