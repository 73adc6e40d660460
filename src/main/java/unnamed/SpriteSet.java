/*
 * Keeps an image id and its frame count, hands both to the canvas for each frame drawn, and asks
 * the canvas to free that image on release.
 */
package unnamed;

/** A strip of equal frames (effects 136-139), drawn through the engine. */
public final class SpriteSet {

    public int id;
    public int alpha;
    public int frameCount;

    public SpriteSet(int id, int frameCount) {
        this.id = id;
        this.alpha = 255;
        this.frameCount = frameCount;
    }

    public final void draw(int x, int y, int frame, boolean flip, Display2 canvas) {
        canvas.drawFrame(id, frame, frameCount, x, y, 18);
    }

    public final void release(Display2 canvas) {
        canvas.freeResource(id);
    }
}
