/*
 * Pairs a byte buffer with a separate length; content starts null and nothing keeps the two in
 * step.
 */
package unnamed;

public final class Dialog {
    public byte[] content;
    public int length;
}
