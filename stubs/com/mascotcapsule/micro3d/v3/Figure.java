// Stand-in for the phone's MascotCapsule 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
// Only the members called by unnamed.Model3D and unnamed.FigureTransform; it draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    public Figure(byte[] data) throws IOException {
    }

    public void setTexture(Texture texture) {
    }

    public void setPosture(ActionTable actions, int action, int frame) {
    }

    public void dispose() {
    }
}
