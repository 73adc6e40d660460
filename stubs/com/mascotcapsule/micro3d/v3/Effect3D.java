// Stand-in for the phone's MascotCapsule 3D renderer (com.mascotcapsule.micro3d.v3), which no registry serves.
// Only the members called by unnamed.Model3D and unnamed.FigureTransform; it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
}
