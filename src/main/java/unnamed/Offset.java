/*
 * Mutable pair of integer x and y coordinates, both zero until assigned.
 */
package unnamed;

public final class Offset {
    public int x;
    public int y;
}
