// Stand-in for the phone's MascotCapsule 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
// Only the members called by unnamed.Model3D and unnamed.FigureTransform; it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m03;
    public int m13;
    public int m23;

    public AffineTrans() {
    }

    public void setIdentity() {
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    public void rotationX(int r) {
    }

    public void rotationY(int r) {
    }

    public void rotationZ(int r) {
    }

    public void mul(AffineTrans a) {
    }

    public void mul(AffineTrans a, AffineTrans b) {
    }
}
