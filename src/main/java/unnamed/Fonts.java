package unnamed;

// The crowd in front of the stage (screens 5 and 10): one small figure per fan, coloured by the
// pick that brought it in, jumping while the crowd cheers.
public final class Fonts {
    public int top;
    public int left;

    /**
     * colours, arrivals and phases are parallel 40-slot arrays indexed by figure; init(Display2)
     * must run first to allocate them.
     */
    public int[] colours;
    /**
     * Remaining drop-in time in ms per figure; while above zero the figure is drawn arrivals/40
     * pixels above its place.
     */
    public int[] arrivals;
    public int[] phases;
    public int count;
    public int next;
    public int level;
    public int cheerTimer;
    public int clock;

    public static final int[] PALETTE = {0xE02020, 0x20B020, 0x2040E0, 0xE0E020, 0xB020E0, 0x20D0D0};

    public final void init(Display2 canvas) {
        colours = new int[40];
        arrivals = new int[40];
        phases = new int[40];
        top = 90;
        left = 56;
        reset();
    }

    public final void init(Display2 canvas, int venue, int mask) {
        reset();
        for (int i = 0; i < venue; i++) {
            push(canvas.nextRandom(6));
            arrivals[i] = 0;
        }
        for (int i = 0; i < 40; i++) {
            // Random offset of 0 to 3 steps of 120 ms, so the figures don't all jump in step.
            phases[i] = canvas.nextRandom(4);
        }
    }

    /**
     * Ring of 40 slots: once full, next wraps and overwrites the oldest figure while count stays
     * at 40.
     */
    public final void push(int colour) {
        colours[next] = colour;
        // A new figure starts 10 pixels (400/40) above its spot and sinks until it lands.
        arrivals[next] = 400;
        next = (next + 1) % 40;
        if (count < 40) {
            count++;
        }
    }

    public final void startCheer(int level) {
        this.level = level;
        // level sets the jump height in draw, which is level + 1 pixels.
        cheerTimer = 1500;
    }

    public final void update(int dt) {
        clock += dt;
        if (cheerTimer > 0) {
            cheerTimer -= dt;
        }
        for (int i = 0; i < count; i++) {
            if (arrivals[i] > 0) {
                arrivals[i] -= dt;
            }
        }
    }

    /**
     * True only once the cheer has run out and every figure has landed.
     */
    public final boolean isIdle() {
        if (cheerTimer > 0) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (arrivals[i] > 0) {
                return false;
            }
        }
        return true;
    }

    public final void reset() {
        count = 0;
        next = 0;
        level = 0;
        cheerTimer = 0;
        clock = 0;
    }

    // Draws the crowd: two rows of figures (head and body) across the width, origin (left, top).
    public final void draw(Display2 canvas) {
        canvas.fillRect(0, 0, canvas.width, canvas.height, 0, 0);
        // Example: width 240 and left 56 give a span of 128, so 16 figures per row.
        int span = canvas.width - 2 * left;
        int perRow = span / 8;
        if (perRow < 1) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Rows alternate, so figure i and figure i + 2*perRow share a spot.
            int row = (i / perRow) % 2;
            int x = left + (i % perRow) * 8 + row * 4;
            int y = top + row * 10;
            if (arrivals[i] > 0) {
                y -= arrivals[i] / 40;
            } else if (cheerTimer > 0 && ((clock / 120 + phases[i]) & 2) == 0) {
                y -= level + 1;
            }
            canvas.fillRect(x + 1, y, 4, 4, 0xF0C090, 0xF0C090);
            canvas.fillRect(x, y + 5, 6, 7, PALETTE[colours[i] % 6], 0);
        }
    }
}
