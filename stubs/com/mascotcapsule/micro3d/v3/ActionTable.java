// Stand-in for the phone's MascotCapsule 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
// Only the members called by unnamed.Model3D and unnamed.FigureTransform; it draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
    public ActionTable(byte[] data) throws IOException {
    }

    public int getNumFrames(int action) {
        return 0;
    }

    public void dispose() {
    }
}
