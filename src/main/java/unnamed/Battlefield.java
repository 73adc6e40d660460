/*
 * Runs a menu's screens from a table that load reads once into screens and background, indexed by
 * screen numbers below 32. Navigation calls (go, changeScreen, back, activate) only mark the
 * leaving phase; update counts phaseTime and, after TRANSITION, switchScreen updates the back
 * stack, rebuilds records from the table and sends setup events, which may rename, hide or move
 * rows before place and layoutFlow lay them out. Each frame, update sends per-record events,
 * slides records toward their targets, fires timed rows, keeps the selected list row scrolled into
 * view and, once the screen is shown, reads keys in input; draw paints the same records. records,
 * layout, clipped and recordCount stay in step and are replaced on each screen change, so the
 * record loops stop as soon as state changes under them.
 */
package unnamed;

import java.io.InputStream;

// The screen machine: builds each screen from the records of /screens.txt, sends the screen's events to
// BattleMenu.handleEvent, moves the cursor, activates items, keeps the screen stack and draws the records.
public final class Battlefield {
    /**
     * update adds each frame's dt to phaseTime: leaving switches screen once it reaches 150 (at
     * once when no screen is shown), and entering turns to shown after another 150.
     */
    public static final int TRANSITION = 150;   // ms of the entering and leaving phases
    /**
     * Slide progress is animTick out of SLIDE; build starts every record at SLIDE, so records sit
     * at their target until animTick is lowered.
     */
    public static final int SLIDE = 200;        // ms of a slide from start to target

    /**
     * Receives every screen event through handleEvent(screen, record, event); its settings and
     * slots arrays are read and written here.
     */
    public BattleMenu menu;
    /**
     * Taken from menu.renderer in init; every measurement, drawing call and key query goes through
     * it.
     */
    public Display2 display;
    /**
     * 0 means no screen: update and draw return early, and a pending go switches without waiting.
     */
    public int state;                  // current screen
    public int nextScreen;             // screen being entered (valid in the close event 16)
    /**
     * Written by go before the switch, so a handler can see where the new screen was reached from;
     * indexed by screen number, which must stay below 32.
     */
    public int[] enteredFrom = new int[32];   // per screen: the screen it was entered from
    /**
     * Screens to return to: switchScreen pushes the screen it leaves on a plain go, pops on back,
     * and cuts the stack when the target is already in it; with 32 entries the oldest is dropped
     * when full.
     */
    public int[] screenStack = new int[32];
    public int stackDepth = -1;        // index of the top of screenStack, -1 = empty
    public int phase;                  // 1 entering, 4 shown / interactive, 8 leaving
    public int elapsed;                // ms of this frame
    /**
     * Counts whole 100 ms steps of update time; clockTime keeps the remainder.
     */
    public int frameCounter;           // advanced every 100 ms
    /**
     * Always holds at least one Widget, so records[0] and records[selectedIndex] exist even on a
     * screen without records.
     */
    public Widget[] records = new Widget[1];
    /**
     * Number of table rows of the current screen; it can be 0 while records still has one element.
     */
    public int recordCount;
    /**
     * Index into records of the highlighted row; 0 when the screen has no selectable row.
     */
    public int selectedIndex;
    /**
     * layoutFlow clips the rows before this index and moves it so the selected flow row stays
     * above listBottom.
     */
    public int scroll;                 // first visible list row (record index)
    /**
     * Lower y limit of list rows: a flow row whose bottom passes it is clipped; build sets it to
     * the screen height minus 20.
     */
    public int listBottom;
    /**
     * When set, draw paints an inset framed panel over the background before the records.
     */
    public boolean overlay;
    /**
     * While set, update and draw do nothing at all, not even the frame clock.
     */
    public boolean suppressUpdate;
    public boolean blocked;            // speech bubble running: no cursor moves or activation
    public boolean redrawNeeded;
    public boolean bubblePending;      // tutorial flag kept by handleTutorialEvent, cleared on each screen change
    /**
     * Set for the whole of switchScreen, so draw skips any frame painted while records are being
     * rebuilt.
     */
    public boolean loading;            // a screen is loading
    public Panel[] panels = new Panel[4];

    // screen table: per screen the background colour, then COLUMNS ints per record
    public static final int COLUMNS = 16;
    /**
     * Per screen number, the table's rows in file order, COLUMNS ints each; null for numbers
     * without a "screen" line, which build treats as an empty screen.
     */
    public int[][] screens = new int[32][];
    /**
     * Colour that draw fills behind the screen; a negative value leaves the background unpainted.
     */
    public int[] background = new int[32];
    /**
     * screens[state] of the current screen; record i reads columns i * COLUMNS + 0 to 13.
     */
    public int[] layout = new int[0];  // the current screen's record rows
    /**
     * Parallel to records: true hides a flow row that is above scroll or runs past listBottom.
     */
    public boolean[] clipped = new boolean[1];
    public int pendingMode;            // 0 push, 1 back, 2 replace
    /**
     * Milliseconds spent in the current phase; go and switchScreen reset it to 0.
     */
    public int phaseTime;
    public int clockTime;
    /**
     * y where flow rows start stacking, found by place from the first flow row; -1 when the screen
     * has none, which makes layoutFlow a no-op.
     */
    public int flowTop;

    /**
     * Must run once before update or draw: it fills panels and records[0] so nothing is null, then
     * reads the screen table.
     */
    public final void init(BattleMenu menu) {
        this.menu = menu;
        display = menu.renderer;
        for(int i = 0; i < panels.length; i++)
            panels[i] = new Panel();
        records[0] = new Widget();
        load();
    }

    // Reads /screens.txt (format in the file's header).
    public final void load() {
        // The whole file is gathered into data, which grows by one copy per chunk read.
        byte[] data = new byte[0];
        try {
            InputStream in = getClass().getResourceAsStream("/screens.txt");
            byte[] chunk = new byte[4096];
            int n;
            while((n = in.read(chunk)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(chunk, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
        } catch(Exception e) {
            // A missing resource (null stream) or a read error ends here with every screens entry
            // null, so each screen builds with no records.
            return;
        }
        // Rows met before the first "screen" line have no screen to go to.
        int screen = -1;
        int[] row = new int[COLUMNS];
        int pos = 0;
        while(pos < data.length) {
            int end = pos;
            while(end < data.length && data[end] != '\n')
                end++;
            // trim also drops a carriage return left by CRLF line ends, since it removes every
            // character up to space.
            String line = new String(data, pos, end - pos).trim();
            pos = end + 1;
            if(line.length() == 0 || line.charAt(0) == '#')
                continue;
            String[] words = split(line);
            // A "screen <number> <colour>" line starts or restarts that screen; any rows it had
            // before are discarded.
            if(words[0].equals("screen")) {
                screen = Integer.parseInt(words[1]);
                background[screen] = parse(words[2]);
                screens[screen] = new int[0];
                continue;
            }
            // kind textId target flags value x y w h frames setting font
            row[0] = parse(words[0]);
            row[1] = parse(words[1]);
            row[2] = parse(words[2]);
            row[3] = parse(words[3]);
            row[4] = parse(words[4]);
            coordinate(words[5], row, 5);
            coordinate(words[6], row, 7);
            row[9] = parse(words[7]);
            row[10] = parse(words[8]);
            row[11] = parse(words[9]);
            row[12] = parse(words[10]);
            row[13] = words.length > 11 ? parse(words[11]) : 0;
            // Each row is appended by copying the screen's array into a new one COLUMNS ints
            // longer.
            int[] old = screens[screen];
            int[] grown = new int[old.length + COLUMNS];
            System.arraycopy(old, 0, grown, 0, old.length);
            System.arraycopy(row, 0, grown, old.length, COLUMNS);
            screens[screen] = grown;
        }
    }

    /**
     * Splits at any character up to space and keeps at most 16 words, dropping later ones; runs of
     * spaces yield no empty words.
     */
    public final String[] split(String line) {
        String[] words = new String[16];
        int count = 0;
        int i = 0;
        while(i < line.length() && count < words.length) {
            while(i < line.length() && line.charAt(i) <= ' ')
                i++;
            int start = i;
            while(i < line.length() && line.charAt(i) > ' ')
                i++;
            if(i > start)
                words[count++] = line.substring(start, i);
        }
        String[] result = new String[count];
        System.arraycopy(words, 0, result, 0, count);
        return result;
    }

    /**
     * "0x" words are read as hex through long, so values up to 0xffffffff fit and wrap to negative
     * ints (0xffffffff gives -1); a malformed word throws NumberFormatException out of load.
     */
    public final int parse(String word) {
        if(word.startsWith("0x"))
            return (int)Long.parseLong(word.substring(2), 16);
        return Integer.parseInt(word);
    }

    // position word: n, r<n> (right/bottom edge aligned), c<n> (centred), e<n> (screen edge + n), * (below the previous record)
    public final void coordinate(String word, int[] row, int at) {
        // Writes a mode and number pair at row[at] and row[at + 1]; 'b' acts as 'r', and a bare
        // letter means offset 0. Examples: "r-4" gives mode 1 and -4, "*" gives mode 4 and 0, "12"
        // gives mode 0 and 12.
        char c = word.charAt(0);
        int mode = c == 'r' || c == 'b' ? 1 : c == 'c' ? 2 : c == 'e' ? 3 : c == '*' ? 4 : 0;
        row[at] = mode;
        String rest = mode == 0 ? word : word.substring(1);
        row[at + 1] = rest.length() == 0 ? 0 : parse(rest);
    }

    // Goes to a screen (pushing the current one); the switch happens in update.
    public final void changeScreen(int screen) {
        // Mode 0: the current screen is pushed on the back stack when the switch happens.
        go(screen, 0);
    }

    /**
     * Screen numbers of 0 or below are ignored. The switch waits for update, so when several
     * different requests come in one frame the last target and mode win.
     */
    public final void go(int screen, int mode) {
        if(screen <= 0 || (phase == 8 && nextScreen == screen))
            return;     // already leaving for it: a request each frame must not restart the transition
        enteredFrom[screen] = state;
        nextScreen = screen;
        pendingMode = mode;
        phase = 8;
        phaseTime = 0;
    }

    /**
     * Only requests the top entry with mode 1; the entry is popped in switchScreen, and an empty
     * stack makes back do nothing.
     */
    public final void back() {
        if(stackDepth >= 0)
            go(screenStack[stackDepth], 1);
    }

    /**
     * layoutFlow runs after both are set, so it may still move scroll to bring the selected row
     * into view.
     */
    public final void restoreSelection(int scroll, int selectedIndex) {
        this.scroll = scroll;
        this.selectedIndex = selectedIndex;
        layoutFlow();
    }

    /**
     * Order matters: the old screen gets event 16 while nextScreen names its successor, then the
     * stack is updated, the new records are built, get event 4 and event 256 each, are placed
     * again, and event 4096 reports the first selectable row.
     */
    public final void switchScreen() {
        loading = true;
        int old = state;
        if(old != 0)
            menu.handleEvent(old, selectedIndex, 16);
        // Re-entering the same screen rebuilds it without touching the stack.
        if(old != 0 && old != nextScreen) {
            if(pendingMode == 1) {
                stackDepth--;
            } else {
                // A target already on the stack cuts the stack below it. Example: stack A, B while
                // on C, go to B: found is 1, depth becomes 0, stack A.
                int found = -1;
                for(int i = 0; i <= stackDepth; i++)
                    if(screenStack[i] == nextScreen)
                        found = i;
                if(found >= 0) {
                    stackDepth = found - 1;
                } else if(pendingMode == 0) {
                    // Only mode 0 pushes, and mode 2 (replace) leaves the stack as it is; a full
                    // stack first shifts down one entry, dropping the oldest.
                    if(stackDepth == screenStack.length - 1) {
                        System.arraycopy(screenStack, 1, screenStack, 0, stackDepth);
                        stackDepth--;
                    }
                    screenStack[++stackDepth] = old;
                }
            }
        }
        state = nextScreen;
        blocked = false;
        // Speech-bubble and tutorial flags belong to the old screen.
        bubblePending = false;
        build();
        phase = 1;
        phaseTime = 0;
        menu.handleEvent(state, 0, 4);
        // Event 256 comes after build has positioned every record, so handlers can read positions,
        // and before place, which measures again with whatever they changed.
        for(int i = 0; i < recordCount; i++)
            menu.handleEvent(state, i, 256);
        place();
        // Falls back to 0 when no record is selectable.
        selectedIndex = 0;
        for(int i = 0; i < recordCount; i++)
            if(selectable(i)) {
                selectedIndex = i;
                break;
            }
        scroll = 0;
        layoutFlow();
        menu.handleEvent(state, selectedIndex, 4096);
        loading = false;
    }

    // Creates the records of the current screen; positions before event 256 (the edit box reads them there).
    public final void build() {
        // An unknown screen gives an empty layout and a single blank record.
        layout = screens[state] == null ? new int[0] : screens[state];
        recordCount = layout.length / COLUMNS;
        records = new Widget[recordCount > 0 ? recordCount : 1];
        clipped = new boolean[records.length];
        records[0] = new Widget();
        // Default list limit; handlers may change it in event 256 before place and layoutFlow use
        // it.
        listBottom = display.height - 20;
        for(int i = 0; i < recordCount; i++) {
            int at = i * COLUMNS;
            Widget item = new Widget();
            records[i] = item;
            item.kind = layout[at];
            item.textId = layout[at + 1];
            item.target = layout[at + 2];
            item.flags = layout[at + 3];
            item.value = layout[at + 4];
            item.frameCount = layout[at + 11];
            item.settingIndex = layout[at + 12];
            // A font column of 0 or less picks font 132.
            item.fontId = layout[at + 13] > 0 ? layout[at + 13] : 132;
            item.animTick = SLIDE;
            // A kind 7 row bound to a setting starts on the frame equal to that setting's stored
            // value.
            if(item.settingIndex >= 0 && item.kind == 7)
                item.frame = (byte)menu.settings[item.settingIndex];
            measure(i);
            position(i);
            // Flag 1, which input also treats as an edit box, moves the start point to the
            // bottom-right corner; with animTick at SLIDE, update still shows the record at its
            // target.
            if((item.flags & 1) == 1) {
                item.startX = (short)(item.targetX + item.width);
                item.startY = (short)(item.targetY + item.height);
            }
        }
    }

    /**
     * Kinds 1, 2, 3, 4, 7 and 10 are drawn as strings; any other kind is measured as an image, and
     * kind 0 is drawn as one.
     */
    public final boolean isText(Widget item) {
        return item.kind == 1 || item.kind == 2 || item.kind == 3 || item.kind == 4 || item.kind == 7 || item.kind == 10;
    }

    /**
     * Columns 9 and 10 fix width and height when above 0. Kind 10 wraps within its width (screen
     * width minus 16 by default) and takes the wrapped height; other text is as wide as string
     * textId + frame, with height meaning extra space (4 for kinds 3 and 7); an image is one frame
     * of its strip, e.g. 96 px with 3 frames is 32 wide.
     */
    public final void measure(int i) {
        Widget item = records[i];
        int at = i * COLUMNS;
        int columnWidth = layout[at + 9];
        int columnHeight = layout[at + 10];
        if(item.kind == 10) {
            item.width = columnWidth > 0 ? columnWidth : display.width - 16;
            item.height = display.measureText(item.textId, 0, 0, item.fontId, 9, item.width);
        } else if(isText(item)) {
            item.width = columnWidth > 0 ? columnWidth : display.textWidth(item.textId + item.frame, item.fontId);
            item.height = columnHeight > 0 ? columnHeight : item.kind == 3 || item.kind == 7 ? 4 : 0;
        } else {
            int frames = item.frameCount > 1 ? item.frameCount : 1;
            item.width = columnWidth > 0 ? columnWidth : display.imageWidth(item.textId) / frames;
            item.height = columnHeight > 0 ? columnHeight : display.imageHeight(item.textId);
        }
    }

    // vertical space taken by a record
    public final int pitch(Widget item) {
        // Text rows add the font height to their extra space, e.g. a 14 px font on a kind 3 row
        // gives 18; wrapped text and images use their height.
        if(isText(item) && item.kind != 10)
            return display.fontHeight(item.fontId) + item.height;
        return item.height;
    }

    /**
     * Mode 1 puts the far edge at extent + n, 2 centres, 3 offsets from the far edge, any other
     * mode uses n as is. Example with extent 176 and size 40: mode 2, n 0 gives 68; mode 1, n -2
     * gives 134.
     */
    public final int coordinate(int mode, int n, int size, int extent) {
        if(mode == 1)
            return extent + n - size;
        if(mode == 2)
            return extent / 2 + n - size / 2;
        if(mode == 3)
            return extent + n;
        return n;
    }

    /**
     * Kind 1 sits at the bottom-left and kind 2 at the bottom-right, 2 px from the edges; map rows
     * follow their slot; other rows use the x and y columns.
     */
    public final void position(int i) {
        Widget item = records[i];
        int at = i * COLUMNS;
        int x;
        int y;
        if(item.kind == 1) {
            x = 2;
            y = display.height - 2 - pitch(item);
        } else if(item.kind == 2) {
            x = display.width - 2 - item.width;
            y = display.height - 2 - pitch(item);
        } else if((item.flags & 0x80) == 0x80) {
            // map row: centred on the anchor of its slot; the map (352 x 416) shown at 1/2 width, 2/5 height, + x y columns
            Offset anchor = menu.slots[item.value].anchor;
            // Example: anchor (200, 300), width 40 and offsets 0 give x 80 and y 120; x is then
            // kept 2 px inside both screen edges.
            x = anchor.x / 2 - item.width / 2 + layout[at + 6];
            if(x > display.width - 2 - item.width)
                x = display.width - 2 - item.width;
            if(x < 2)
                x = 2;
            y = anchor.y * 2 / 5 + layout[at + 8];
        } else {
            x = coordinate(layout[at + 5], layout[at + 6], item.width, display.width);
            // y mode 4 stacks under the previous record's target plus its pitch; layoutFlow
            // restacks flow rows later from flowTop, so this only gives place its starting point.
            if(layout[at + 7] == 4) {
                y = layout[at + 8];
                if(i > 0)
                    y += records[i - 1].targetY + pitch(records[i - 1]);
            } else {
                y = coordinate(layout[at + 7], layout[at + 8], pitch(item), display.height);
            }
        }
        // Start, target and current position become equal, so nothing slides after a layout.
        item.targetX = item.startX = item.x = (short)x;
        item.targetY = item.startY = item.y = (short)y;
    }

    // Positions of the records after event 256 (which may change ids, hide rows, set listBottom).
    public final void place() {
        // Runs after event 256, so changed strings, flags and sizes are measured again.
        flowTop = -1;
        for(int i = 0; i < recordCount; i++) {
            measure(i);
            position(i);
            // flowTop is the first flow row's y less its own offset, i.e. where flow rows start
            // before any scrolling.
            if(flowTop < 0 && layout[i * COLUMNS + 7] == 4)
                flowTop = records[i].targetY - layout[i * COLUMNS + 8];
        }
    }

    // Stacks the list rows (y = *) from flowTop, from the row `scroll` on, skipping hidden rows.
    public final void layoutFlow() {
        // Each pass stacks the visible flow rows, then either moves scroll toward the selected row
        // and repeats, or returns; there are at most recordCount passes.
        if(flowTop < 0)
            return;
        for(int pass = 0; pass < recordCount; pass++) {
            int y = flowTop;
            int selectedBottom = 0;
            for(int i = 0; i < recordCount; i++) {
                if(layout[i * COLUMNS + 7] != 4)
                    continue;
                Widget item = records[i];
                // Rows before scroll are clipped; hidden rows (flag 4) take no space and keep
                // clipped false, since draw skips them by the flag.
                clipped[i] = i < scroll;
                if(clipped[i] || (item.flags & 4) == 4)
                    continue;
                item.targetY = item.startY = item.y = (short)(y + layout[i * COLUMNS + 8]);
                y = item.y + pitch(item);
                // Example: flowTop 40, offsets 0, 18 px rows, listBottom 100, row 3 selected: its
                // bottom is 112, so scroll becomes 1 and the next pass ends row 3 at 94, inside
                // the list.
                clipped[i] = y > listBottom;
                if(i == selectedIndex)
                    selectedBottom = y;
            }
            // A selected flow row above scroll pulls scroll up to it in one step; a row below the
            // list pushes it down one row per pass.
            if(selectedIndex < scroll && layout[selectedIndex * COLUMNS + 7] == 4)
                scroll = selectedIndex;
            else if(selectedBottom > listBottom && scroll < selectedIndex)
                scroll++;
            else
                return;
        }
    }

    /**
     * Only kinds 3 and 7 without flag 2 (greyed) or flag 4 (hidden) take the cursor.
     */
    public final boolean selectable(int i) {
        Widget item = records[i];
        return i < recordCount && (item.kind == 3 || item.kind == 7) && (item.flags & 6) == 0;
    }

    /**
     * Returns the first record of the kind that is neither greyed nor hidden, or -1; input uses
     * kind 2 for the clear key and kind 1 for confirm.
     */
    public final int find(int kind) {
        for(int i = 0; i < recordCount; i++)
            if(records[i].kind == kind && (records[i].flags & 6) == 0)
                return i;
        return -1;
    }

    public final void update(int dt) {
        if(suppressUpdate)
            return;
        elapsed = dt;
        clockTime += dt;
        // Example: clockTime 30 and dt 250 give 2 steps and leave 80.
        while(clockTime >= 100) {
            clockTime -= 100;
            frameCounter++;
        }
        if(phase == 8) {
            phaseTime += dt;
            // With no screen shown there is nothing to fade out, so the switch happens at once.
            if(state == 0 || phaseTime >= TRANSITION)
                switchScreen();
        } else if(phase == 1) {
            phaseTime += dt;
            if(phaseTime >= TRANSITION)
                phase = 4;
        }
        if(state == 0)
            return;
        int screen = state;
        boolean wasBlocked = blocked;  // the key that ends a speech bubble does not also activate
        // Event 8 goes once per frame to the selected record, then event 1 to each record; the
        // loop stops if a handler changes state.
        menu.handleEvent(screen, selectedIndex, 8);
        for(int i = 0; i < recordCount && state == screen; i++) {
            Widget item = records[i];
            menu.handleEvent(screen, i, 1);
            if(item.animTick < SLIDE) {
                item.animTick += dt;
                if(item.animTick > SLIDE)
                    item.animTick = SLIDE;
            }
            // Linear slide: start 200, target 100 and animTick 50 give 200 - 100 * 50 / 200 = 175.
            item.x = (short)(item.startX + (item.targetX - item.startX) * item.animTick / SLIDE);
            item.y = (short)(item.startY + (item.targetY - item.startY) * item.animTick / SLIDE);
            // Rows with flag 0x20 and without flag 4 fire by themselves while shown: after value
            // ms, or at once on any key; the timer restarts after each firing.
            if((item.flags & 0x24) == 0x20 && phase == 4) {
                item.timer += dt;
                if(item.timer >= item.value || display.isKeyPressed(-1)) {
                    item.timer = 0;
                    activate(i);
                }
            }
        }
        layoutFlow();
        // Keys are read only on a shown screen that was not blocked at the start of the frame or
        // after its events, and that is still the same screen.
        if(phase == 4 && !blocked && !wasBlocked && state == screen)
            input();
    }

    public final void input() {
        // The clear key fires the first usable kind 2 record, if there is one, and ends input for
        // the frame.
        if(display.isKeyPressed(Display2.KEY_CLEAR)) {
            int i = find(2);
            if(i >= 0)
                activate(i);
            return;
        }
        // Movement keys apply only when the screen has at least one selectable row.
        boolean list = false;
        for(int i = 0; i < recordCount; i++)
            list |= selectable(i);
        if(list && (records[selectedIndex].flags & 0x80) == 0x80) {
            // map row: up, down, left, right follow menu.slots[value].links (-1 none)
            int key = display.pollKeys(10895, elapsed);
            int link = key == Display2.KEY_UP || key == 128 ? 0 : key == Display2.KEY_DOWN || key == 8192 ? 1 : key == Display2.KEY_LEFT || key == 512 ? 2 : key == Display2.KEY_RIGHT || key == 2048 ? 3 : -1;
            int slot = link < 0 ? -1 : menu.slots[records[selectedIndex].value].links[link];
            for(int i = 0; i < recordCount && slot >= 0; i++)
                if((records[i].flags & 0x80) == 0x80 && records[i].value == slot && selectable(i))
                    selectedIndex = i;
        } else if(list) {
            // pollKeys gives at most one key per frame with auto-repeat, so a held key keeps
            // moving.
            int key = display.pollKeys(8323, elapsed);
            if(key == Display2.KEY_UP || key == 128)
                move(-1);
            else if(key == Display2.KEY_DOWN || key == 8192)
                move(1);
        }
        Widget item = records[selectedIndex];
        boolean row = selectable(selectedIndex);
        // A selected kind 7 row toggles on these keys, and nothing else happens this frame.
        if(row && item.kind == 7 && display.isKeyPressed(2572)) {
            activate(selectedIndex);
            return;
        }
        int confirm = 1040;
        for(int i = 0; i < recordCount; i++)
            if((records[i].flags & 1) == 1)
                confirm = Display2.KEY_FIRE;   // an edit box takes the keypad: only FIRE confirms, 5 types j k l
        if(display.isKeyPressed(confirm)) {
            int ok = find(1);
            // The selected row fires when it leads somewhere, writes a setting, or no kind 1
            // record exists; otherwise the kind 1 record fires. Example: a row with target 0 and
            // setting -1 on a screen with a kind 1 record fires that record.
            if(row && (item.target != 0 || item.settingIndex >= 0 || ok < 0))
                activate(selectedIndex);
            else if(ok >= 0)
                activate(ok);
        }
    }

    public final void move(int direction) {
        int i = selectedIndex;
        for(int n = 0; n < recordCount; n++) {
            // Steps with wrap-around, trying each record at most once; e.g. 5 records, index 0,
            // direction -1 gives 4. With no selectable row the selection stays.
            i = (i + direction + recordCount) % recordCount;
            if(selectable(i)) {
                selectedIndex = i;
                break;
            }
        }
        layoutFlow();
    }

    // Fire on an item: write its settings binding, send 64, then go to its target.
    public final void activate(int i) {
        // The setting is written and event 64 sent before navigation, so the handler still sees
        // this screen as state.
        Widget item = records[i];
        // Flips between frames 0 and 1; any other frame becomes 0.
        if(item.kind == 7 && item.frameCount > 1)
            item.frame = (byte)(item.frame == 0 ? 1 : 0);
        if(item.settingIndex >= 0)
            menu.settings[item.settingIndex] = item.kind == 7 ? item.frame : item.value;
        menu.handleEvent(state, i, 64);
        // Target -1 goes back, 0 stays, and above 0 goes forward, replacing the screen instead of
        // pushing it when flag 0x40 is set.
        if(item.target == -1)
            back();
        else if(item.target > 0)
            go(item.target, (item.flags & 0x40) == 0x40 ? 2 : 0);
    }

    // Draws the current screen (called from paint).
    public final void draw() {
        // Skipped while a screen is loading, so half-built records are never drawn.
        if(suppressUpdate || state == 0 || loading)
            return;
        redrawNeeded = false;
        int bg = background[state];
        // A negative background colour leaves whatever is already on the screen.
        if(bg >= 0)
            display.fillRect(0, 0, display.width, display.height, bg, bg);
        if(overlay)
            display.fillRect(4, 4, display.width - 8, display.height - 8, 0x102040, 0x6080c0);
        int screen = state;
        // The loop stops if an event handler changes state.
        for(int i = 0; i < recordCount && state == screen; i++) {
            Widget item = records[i];
            if((item.flags & 4) == 4 || clipped[i])
                continue;
            display.selectFont(item.fontId);
            int id = isText(item) ? item.textId + item.frame : item.textId;   // text groups: frame picks the string (on/off, tiers, case)
            // Flag 8 lets event 128 fill string 974, one of the scratch strings Display2 keeps
            // across languages, which is drawn instead.
            if((item.flags & 8) == 8) {
                menu.handleEvent(screen, i, 128);
                id = 974;
            }
            // Text rows without a fixed width are measured every frame from the string actually
            // drawn; aligned rows (x mode not 0) whose slide has ended are realigned to it, kind 2
            // to the right edge, while kind 1 stays at the left.
            if(isText(item) && item.kind != 10 && layout[i * COLUMNS + 9] == 0) {
                item.width = display.textWidth(id, item.fontId);
                if(item.kind != 1 && layout[i * COLUMNS + 5] != 0 && item.animTick >= SLIDE) {
                    if(item.kind == 2)
                        item.targetX = (short)(display.width - 2 - item.width);
                    else
                        item.targetX = (short)coordinate(layout[i * COLUMNS + 5], layout[i * COLUMNS + 6], item.width, display.width);
                    item.x = item.startX = item.targetX;
                }
            }
            // Event 1024 comes before a record is drawn and event 2 after; the clip is reset to
            // the whole screen after each record, so a handler's clip lasts one record.
            menu.handleEvent(screen, i, 1024);
            if(item.kind == 0) {
                if(item.frameCount > 1)
                    display.drawFrame(item.textId, item.frame, item.frameCount, item.x, item.y, 9);
                else
                    display.drawImage(item.textId, item.x, item.y, 9);
            } else if(item.kind == 10) {
                display.drawTextWrapped(id, item.x, item.y, 0xffffff, 255, 9, item.width);
            } else if(isText(item)) {
                boolean selected = i == selectedIndex && selectable(i);
                // Greyed (flag 2) wins over selected (yellow); other text is white.
                int rgb = (item.flags & 2) == 2 ? 0x808080 : selected ? 0xffff00 : 0xffffff;
                display.drawText(id, item.x, item.y, item.fontId, rgb, 9);
            }
            menu.handleEvent(screen, i, 2);
            display.setClip(0, 0, 0, 0);
        }
    }

    /**
     * Sends event 16 to the screen still shown, then leaves no screen and a single blank record,
     * so update and draw stop.
     */
    public final void shutdown() {
        if(state != 0)
            menu.handleEvent(state, selectedIndex, 16);
        state = 0;
        records = new Widget[] { new Widget() };
        recordCount = 0;
    }
}
