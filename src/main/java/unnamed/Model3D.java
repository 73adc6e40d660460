/*
 * Wraps a Micro3D figure with its optional texture and action table, and places it in the scene
 * through the transforms held by FigureTransform. The constructor loads the figure, takes a shared
 * texture or builds one from data, and attaches it. setPose rewrites the position and rebuilds the
 * rotation, setAnimationFrame picks a posture, and draw renders the figure after a command list
 * carrying its colours. release disposes the figure, the action table and, unless textureFlag is
 * -1, the texture.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class Model3D extends FigureTransform {

    public Texture texture;
    private Effect3D effect;
    private Figure figure;
    private ActionTable actions;
    private AffineTrans transform;
    private int edgeColor;
    private int shadeColor;
    private int lightColor;
    private int ambientColor;
    public int frameOffset;
    public boolean visible;
    public int textureFlag;

    /**
     * The position is the translation column of the base matrix.
     */
    public final int getX() {
        return super.base.m03;
    }

    public final int getY() {
        return super.base.m13;
    }

    public final int getZ() {
        return super.base.m23;
    }

    public final void setY(int y) {
        super.base.m13 = y;
    }

    /**
     * viewTrans and workTrans go to the base class; a load failure is printed and leaves figure,
     * texture or actions null.
     */
    public Model3D(byte[] figureData, byte[] textureData, Texture sharedTexture, byte[] actionData, int x, int y, int z, int centerX, int centerY, int edgeColor, int shadeColor, int lightColor, int ambientColor, AffineTrans viewTrans, AffineTrans workTrans, Effect3D effect) {
        super(x, y, z, 0, 0, 0, centerX, centerY, viewTrans, workTrans);
        this.texture = null;
        figure = null;
        actions = null;
        this.transform = new AffineTrans();
        this.edgeColor = 0;
        this.shadeColor = 0;
        this.lightColor = 0;
        this.ambientColor = 0;
        frameOffset = 0;
        visible = true;
        textureFlag = 0;
        this.edgeColor = edgeColor;
        this.shadeColor = shadeColor;
        this.lightColor = lightColor;
        this.ambientColor = ambientColor;
        this.effect = effect;
        
        try {
            
            if (figure == null && this.texture == null && actions == null) {
                
                figure = new Figure(figureData);
                // A shared texture is used as is, otherwise one is built from the data
                if(sharedTexture == null) {
                    if(textureData != null)
                        this.texture = new Texture(textureData, true);
                } else
                    this.texture = sharedTexture;
                
                if(actionData != null)
                    actions = new ActionTable(actionData);
                if(this.texture != null)
                    figure.setTexture(this.texture);
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void release() {
        super.release();
        effect = null;
        if(figure != null)
            figure.dispose();
        figure = null;
        // A textureFlag of -1 keeps the texture from being disposed here, while the reference is
        // still cleared.
        if(texture != null && textureFlag != -1)
            texture.dispose();
        texture = null;
        if(actions != null)
            actions.dispose();
        actions = null;
        transform = null;
    }

    /**
     * Combines the given view transform with this model's own transform through the base class.
     */
    public final void applyTransform(AffineTrans viewTrans) {
        super.combineTransforms(viewTrans, transform);
    }

    public final void setAnimationFrame(int frame) {
        if(actions != null) {

            // Frames are spaced 3000 apart in action 0. Example: a total of 30000 gives 10 frames,
            // so frame 12 with frameOffset 3 gives 15 % 10 = 5 and posture 15000.
            int numFrames = actions.getNumFrames(0) / 3000;
            int frameIndex = (frame + frameOffset) % numFrames;
            figure.setPosture(actions, 0, frameIndex * 3000);
        }
    }

    /**
     * Invisible models skip both calls; the command list carries the four colours given to the
     * constructor, and the figure is then rendered with the same layout and effect.
     */
    public final void draw(Graphics3D graphics) {
        if(!visible)
            return;
        int[] command = {-33554431, -2080374784, edgeColor, shadeColor, lightColor, ambientColor, 0x80000000};
        graphics.drawCommandList(texture, 0, 0, super.layout, effect, command);
        graphics.renderFigure(figure, 0, 0, super.layout, effect);
    }

    public final void setPose(int x, int y, int z, int ry) {
        super.base.m03 = x;
        super.base.m13 = y;
        super.base.m23 = z;
        // Masking keeps the Y angle in 0..4095, so 4100 becomes 4; the rotation is rebuilt as X
        // times Y times Z from the stored angles, with only Y changed here.
        super.angleY = ry & 0xfff;
        super.rotation.setIdentity();
        super.rotation.rotationX(super.angleX);
        super.rotY.setIdentity();
        super.rotY.rotationY(super.angleY);
        super.rotZ.setIdentity();
        super.rotZ.rotationZ(super.angleZ);
        super.rotation.mul(super.rotY);
        super.rotation.mul(super.rotZ);
    }
}
