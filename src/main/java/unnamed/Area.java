/*
 * Mutable rectangle holding public integer position and size, with no checks or behaviour.
 */
package unnamed;

public final class Area {
    public int x;
    public int y;
    public int width;
    public int height;
}
