/*
 * Byte-valued record with per-instance arrays of six colour counts, two bonus counts and four
 * links; anchor starts null.
 */
package unnamed;

public final class Slot {
    public byte goal;
    public byte requiredLevel;
    public byte levelReward;
    public byte cost;
    public byte[] colorCounts = new byte[6];
    public byte[] bonusCounts = new byte[2];
    public byte colorMask;
    public byte flags;
    public byte targetColor;
    public Offset anchor;
    public byte[] links = new byte[4];
}
