/*
 * Builds the model transform for one 3D figure and hands it to a MascotCapsule FigureLayout. The
 * constructor starts from identity, applies a translation and a rotation, combines them with the
 * view transform, and then sets the layout's transform, perspective and centre. Translation builds
 * up in the base matrix and rotation angles build up in angleX/Y/Z. After any later translate or
 * rotate call, combineTransforms has to run again to rebuild combined from viewTrans times base
 * times rotation.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;

public class FigureTransform {
    public AffineTrans base = new AffineTrans();
    public AffineTrans rotation = new AffineTrans();
    public AffineTrans rotY = new AffineTrans();
    public AffineTrans rotZ = new AffineTrans();

    private AffineTrans combined = new AffineTrans();

    public FigureLayout layout = new FigureLayout();
    public int angleX = 0;
    public int angleY = 0;
    public int angleZ = 0;

    public FigureTransform(int tx, int ty, int tz, int rx, int ry, int rz, int cx, int cy, AffineTrans viewTrans, AffineTrans workTrans) {
        this.base.setIdentity();
        translate(tx, ty, tz);
        rotate(rx, ry, rz);
        combineTransforms(viewTrans, workTrans);
        this.layout.setAffineTrans(this.combined);
        this.layout.setPerspective(50, 14096, 512);
        this.layout.setCenter(cx, cy);
    }

    public void release() {
        this.base = null;
        this.rotation = null;
        this.rotY = null;
        this.rotZ = null;
        this.combined = null;
        this.layout = null;
    }

    /**
     * workTrans is reset to identity and overwritten here, so callers can pass any scratch matrix.
     * Its old contents are lost.
     */
    public final void combineTransforms(AffineTrans viewTrans, AffineTrans workTrans) {
        workTrans.setIdentity();
        workTrans.mul(this.base, this.rotation);
        this.combined.setIdentity();
        this.combined.mul(viewTrans, workTrans);
    }

    public final void translate(int tx, int ty, int tz) {
        this.base.m03 += tx;
        this.base.m13 += ty;
        this.base.m23 += tz;
    }

    public final void rotate(int rx, int ry, int rz) {
        // Each angle is masked into 0..4095, so it wraps instead of growing without bound; for
        // example 4000 + 200 gives 104.
        this.angleX = (this.angleX + rx) & 4095;
        this.angleY = (this.angleY + ry) & 4095;
        this.angleZ = (this.angleZ + rz) & 4095;
        // The rotation is rebuilt from scratch each time from the accumulated angles, as X times Y
        // times Z, and never multiplied onto the previous rotation.
        this.rotation.setIdentity();
        this.rotation.rotationX(this.angleX);
        this.rotY.setIdentity();
        this.rotY.rotationY(this.angleY);
        this.rotZ.setIdentity();
        this.rotZ.rotationZ(this.angleZ);
        this.rotation.mul(this.rotY);
        this.rotation.mul(this.rotZ);
    }
}
