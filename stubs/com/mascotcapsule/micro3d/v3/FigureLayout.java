// Stand-in for the phone's MascotCapsule 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
// Only the members called by unnamed.Model3D and unnamed.FigureTransform; it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans trans) {
    }

    public void setPerspective(int zNear, int zFar, int angle) {
    }

    public void setCenter(int cx, int cy) {
    }
}
