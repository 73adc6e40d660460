package unnamed;

// One item of a screen of the screen machine (Battlefield), read from /screens.txt.
public final class Widget {
    public int kind;            // 1 OK softkey, 2 back softkey, 3 list row, 7 option row (left/right/fire), 10 text paragraph, 4 text label, 0 image, 6 owner-drawn; text kinds draw string textId + frame
    public int textId;          // string id (text kinds) or image id (kind 0)
    public int target;          // screen after activation: -1 back, 0 stay
    public int flags;           // 1 edit box, 2 disabled, 4 hidden, 8 formatted label (event 128), 0x10 changed, 0x20 timed, 0x40 replace screen
    public int value;           // payload: language, slot, entry, ... (timed items: delay in ms)
    public int settingIndex;    // settings[] index written on activation (-1 none)
    public short x;
    public short y;
    public short targetX;
    public short targetY;
    public short startX;
    public short startY;
    public int width;
    public int height;
    public byte frame;
    public int frameCount;      // frames of the image strip (kind 0)
    public int animTick;        // ms since the item appeared (slide from start to target)
    public int timer;           // handler countdown; time shown for timed items
    public byte offset;
    public int fontId;
    public int style;
    public int substate;
}
