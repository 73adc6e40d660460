package unnamed;

// A layer descriptor of the screen machine; only its mode is used (screen 1 sets 0 on open, 10 on close).
public final class Panel {
    public int mode;
}
