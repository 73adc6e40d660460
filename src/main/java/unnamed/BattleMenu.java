/*
 * Runs the menus of a song-building program: load creates the subsystems, restores the settings
 * and calls initialize, then update is called each frame to advance the clocks in tick and let the
 * battlefield run the current screen, which reports screen events back through handleEvent.
 * handleEvent switches on the screen number and then on the event code, lets handleTutorialEvent
 * see the events of some screens first, and hands other screens to per-screen methods. A song is
 * four parts, each a loop number in songLoops, which writeMidi builds into a MIDI file in the
 * renderer's buffer with writeTrack, scanTrack, computeSplitPoints and rewriteTrack, and tick then
 * loops or ends it against songEndTime. Shared fields carry the persisted settings array, the
 * speech-bubble state used by startBubble, advanceBubble, scrollBubble and drawBubble, the
 * text-entry state of beginTextEntry, handleKey and drawTextEntry, and the counters that the
 * summary screens reveal row by row through drawStats.
 */
package unnamed;

import com.ea.simsdj.main;

public final class BattleMenu {
    /**
     * Most drawing, resource loading, key queries, sound and settings storage in this class go
     * through this object; load creates it, and nothing else may be used if its init fails.
     */
    public Display2 renderer;
    public Battlefield battlefield;
    public SaveState player;
    public IconDrawer iconDrawer;
    public ShopMenu shopMenu;
    public ChoiceMenu choiceMenu;
    public Duel duel;
    public BattleController battleController;
    public Fonts fonts;
    public Placeholder dialogs;
    public boolean running;      // menu is active (main loop body)
    /**
     * Persistent settings, saved and loaded with saveSettings/loadSettings (passing 13). Indexes
     * used here: 0 the screen that screen 2 jumps to, 1 the language (-1 until one is chosen), 3
     * and 4 the tutorial part and step, 5 sound and 6 vibration (1 means on), 7, 8 and 9 the look
     * tile, variant and colour, 10 the chosen slot, 14 a page or choice index for screens 20 and
     * 22, and 15, which stops update when it is 1.
     */
    public int[] settings = new int[17];
    /**
     * Milliseconds since the current song started. tick adds the frame time, syncSongClock and
     * stopMusic set it back to 0, and the tutorial can set it negative to hold the song clock
     * back.
     */
    public int songClock;
    public boolean songPlaying;
    /**
     * Holds startPlayback's result; syncSongClock turns it into songPlaying once the renderer
     * reports that the music has begun.
     */
    public boolean playbackStarted;
    /**
     * Raised by writeMidi before the parts are written, so that only the first part that loads
     * contributes the first (tempo) track of its resource; writeTrack clears it after copying.
     */
    public boolean tempoTrackPending;
    /**
     * Loop number for each of the four parts; writeTrack loads resource 1004 + part * 40 + loop,
     * and -1 leaves the part out of the song.
     */
    public int[] songLoops = new int[4];
    /**
     * Per-part list positions and loop ids prepared when a song is opened for editing (screen 12,
     * widget 270); clearSongSelection sets them to 0, -1 and -1.
     */
    public int[] browsedIndex = new int[4];
    /**
     * Copy of songLoops that the tutorial compares with and restores; -1 entries mean nothing is
     * stored.
     */
    public int[] savedSongLoops = new int[4];
    /**
     * Hit value set from outside this class; the widget with text 287 on the duel screen consumes
     * it once, shows it and sets it back to 0.
     */
    public int pendingHit;
    /**
     * Index 0..3 into tempos; writeMidi and rewriteTrack turn tempos[tempoIndex] beats per minute
     * into 60,000,000 / bpm microseconds per beat.
     */
    public int tempoIndex;
    public int[] tempos = new int[4];
    /**
     * Live slot data that progress edits. defaultSlots keeps the start values that resetSlots
     * copies back, and labels holds six follow-up configurations copied into slots 3..8 (label
     * index = slot - 3) when such a slot is won.
     */
    public Slot[] slots = new Slot[11];
    public Slot[] defaultSlots = new Slot[11];
    public Slot[] labels = new Slot[6];
    /**
     * Cursor over the battle screen's slots, and direction the last move (-1 or 1); the battle
     * update calls selectSlot whenever the cursor differs from selectedSlot.
     */
    public int slotCursor;
    public int direction;
    /**
     * -1 means no slot. -2, set by clearSongSelection, tells the save on screen 24 to append the
     * song to the active list if there is room. Values from 0 are positions in player.activeSlots.
     */
    public int selectedSlot;
    /**
     * Index into player.entries, or -1 for a song that does not exist yet; saving on screen 24
     * then gives it player.entryCount as its index.
     */
    public int selectedSong;
    /**
     * Saved scroll and selected row of the song and slot lists, restored when a list is shown
     * again; a row of -1 means nothing to restore, and initialize starts both rows at -1.
     */
    public int savedSongRow;
    public int savedSongScroll;
    public int savedLevelScroll;
    public int savedLevelRow;
    public int[] chosenIndex = new int[4];
    public int[] chosenLoops = new int[4];
    /**
     * Cumulative upper bounds of six loop bands: initialize adds the sizes 8, 9, 7, 5, 6, 5 into
     * 8, 17, 24, 29, 35, 40, so band b covers loop numbers from bandLimits[b - 1] (0 for band 0)
     * up to bandLimits[b] - 1.
     */
    public int[] bandLimits = new int[6];
    /**
     * One byte per part and loop number, read from resource string 897 at start-up;
     * pickLeastUsedSlot prefers loops with low values, and markBands registers those at or under a
     * limit.
     */
    public int[][] bandValues = new int[4][40];
    /**
     * Text being typed, zero-terminated; handleKey writes only positions 0..11, so a name holds at
     * most 12 characters.
     */
    public byte[] buffer = new byte[13];
    /**
     * Text that beginTextEntry copies into buffer; a first byte of 0 starts with an empty field.
     */
    public byte[] initialText = new byte[13];
    /**
     * Pixel width of each buffered character, including a 1-pixel gap before every character
     * except the first; caret positions are sums of these widths.
     */
    public int[] charWidths = new int[13];
    public int textFont;
    /**
     * Character position of the caret. caretStartX and caretEndX are the pixel span of the
     * character still being chosen by repeated presses, and they are equal when no such character
     * is pending.
     */
    public int caretIndex;
    public int caretStartX;
    public int caretEndX;
    /**
     * 0 capitalises the first letter of each word, 1 keeps letters lower case, 2 upper case, and 3
     * types digits only (see mapKeyCode); key 32768 cycles through them.
     */
    public int caseMode;
    /**
     * Key and character of the previous press; mapKeyCode uses them to tell a repeated press of
     * the same key from a new one.
     */
    public int lastKey;
    public int lastChar;
    /**
     * Milliseconds since the last key in text entry, driving the 2000 ms commit and the 500 ms
     * caret blink. The list screens reuse it as the timer for scrolling long names, where -1000
     * gives a one-second pause first.
     */
    public int idleTicks;
    /**
     * Bounds of the name field, set by beginTextEntry and read by drawTextEntry and the tutorial's
     * name step.
     */
    public Area inputBox;
    /**
     * Running milliseconds and the value one tick earlier; clampToward derives its step from the
     * difference, so animations follow time and not the frame count.
     */
    public int clock = 0;
    public int lastClock = 0;
    public int lastSongClock = 0;
    /**
     * Current and one-past-last text id of the speech bubble; they are equal once the bubble has
     * ended, and drawBubble then draws nothing.
     */
    public int bubbleTextId;
    public int bubbleEndId;
    /**
     * Current and wanted vertical scroll of the bubble text in pixels (0 or negative); drawBubble
     * eases the first toward the second.
     */
    public int bubbleScrollY;
    public int bubbleScrollTarget;
    /**
     * Visible bubble text area (104 pixels wide, four text lines high) and the measured height of
     * the wrapped text.
     */
    public int bubbleTextWidth;
    public int bubbleTextHeight;
    public int bubbleContentHeight;
    /**
     * True while wrapped text lies below the visible area.
     */
    public boolean overflow;
    /**
     * Horizontal positions of the sliding bubble and the speaker picture; drawBubble restarts them
     * off-screen when the widget moves or the speaker side changes.
     */
    public int bubbleX;
    public int speakerX;
    /**
     * Speaker side drawn last, so a change of speaker restarts the slide-in.
     */
    public int lastSide;
    public int combo;
    /**
     * 0 when a bubble text has just started, 1 once drawBubble has shown it, -1 after a scroll
     * update or when the bubble ends; initialize starts it at -1.
     */
    public int chain;
    /**
     * Tutorial part (0 means no tutorial) and step; setTutorial stores both in settings[3] and
     * settings[4] and saves them.
     */
    public int tutorialPart;
    public int tutorialStep;
    /**
     * Song length in milliseconds, raised by rewriteTrack to the time of the last event; tick
     * loops or stops the song once songClock passes it, and 0 turns that check off.
     */
    public int songEndTime;
    /**
     * Whether the song restarts when it ends; writeMidi sets it from its argument.
     */
    public boolean loopSong;
    /**
     * Note numbers that computeSplitPoints skips: element 0 holds the count and the numbers follow
     * from element 1.
     */
    public int[] ignoredNotes = new int[256];
    /**
     * Minimum gap in milliseconds before computeSplitPoints starts tracking another note;
     * writeTrack resets it to 20 and a text event in the part may set another value.
     */
    public int minNoteGap;
    /**
     * Look (settings 7, 8 and 9) kept when the look screen opens, so Back can restore it.
     */
    public int[] savedLook = new int[10];
    /**
     * Holds the data block 987 that initialize loads when the renderer can load; unload drops it.
     */
    public Dialog[] dialogStack = new Dialog[1];
    /**
     * 256-entry fixed-point sine and cosine tables filled by initialize; entry i stands for i/256
     * of a full turn, so entry 64 holds the sine's peak.
     */
    public int[] sineTable = new int[256];
    public int[] cosineTable = new int[256];
    /**
     * Where drawStats places the rows: x slides the newest row in and y moves when the player
     * scrolls.
     */
    public Offset statsPos;
    /**
     * Set by drawStats: bit 1 when rows sit above the clip top, bit 2 when rows run past the clip
     * bottom. The summary screens only scroll in a direction whose bit is set, and arrow widget 17
     * shows which bits are set.
     */
    public byte scrollHints;
    /**
     * Vertical clip band within which drawStats draws its rows.
     */
    public int statsClipTop;
    public int statsClipBottom;
    /**
     * Row of counters currently sliding in; rows before it are drawn at their final x, and it
     * equals STAT_ROWS once every row is shown.
     */
    public int revealRow;
    /**
     * Values of the ten summary rows: a negative value hides a row, as does 0 for rows 0..6.
     */
    public int[] counters = new int[10];
    /**
     * Member ids collected for the summaries: id / 40 is the group and id % 40 the loop number,
     * which select text 723 + loop * 4 + group.
     */
    public int[] history = new int[40];
    /**
     * Per-part score and band of the song opened on screen 12; each part gets a column counted
     * from the right edge, part 3 nearest the edge.
     */
    public int[] partScores = new int[4];
    public int[] partBands = new int[4];
    /**
     * Position reached in the four-key sequence held in cheatKeys; matchKeys opens screen 29 when
     * all four keys come in a row.
     */
    public int cheatKeyIndex;
    /**
     * Passed to fonts.init when a battle starts; debug screen 29 sets it to 32704.
     */
    public int debugKeyMask;
    public int[] cheatKeys = new int[4];
    public Placeholder[] entries = new Placeholder[11];
    /**
     * Set when a one-shot sound starts on screen 5, so the next moment the fonts are idle pushes a
     * burst of random effects.
     */
    public boolean cheerPending;
    /**
     * Five 50-byte slots, one per language, each holding that language's string 141; screen 1
     * draws slot item.value.
     */
    public byte[] languageNames = new byte[250];
    /**
     * Upload and download requests carried from screens 12 and 22 to confirmation screen 28, which
     * acts on one of them and clears both on close.
     */
    public boolean uploadPending = false;
    public boolean downloadPending = false;
    /**
     * beginTransition records whether music was playing; endTransition copies that into
     * resumeMusic, which update acts on the next frame.
     */
    public boolean musicWasPlaying = false;
    public boolean resumeMusic = false;
    /**
     * True while the battle screen's bottom bar has the peek position (height - 11) as its target.
     */
    public boolean exitRequested = false;

    // A song of the library: name, loop id per part, tempo and recorded scores
    public static final class Record {
        public byte nameLength;
        public byte[] name = new byte[13];
        public byte[] groups = new byte[4];
        public byte level;
        public int stat;
        public int score;
        public int bonus;
        public byte[] attributes = new byte[4];
    }

    // Draws a three-layer icon (a base image, then a top and a bottom image at per-tile offsets) with per-tile colors
    public final class IconDrawer {
        /**
         * Selected tile 0..5; it picks the offset and colour rows and the image ids 53, 59 and 65
         * plus the tile.
         */
        public int tileIndex;
        /**
         * Index 0..3 of the top bitmap and top colour.
         */
        public int variant;
        /**
         * Index 0..3 of the bottom bitmap and bottom colour.
         */
        public int colorIndex;

        /**
         * Per-tile offsets of the two overlay images from the base image, filled by initTables.
         */
        public Offset[] topOffsets;
        public Offset[] bottomOffsets;
        /**
         * Per-tile rows of four colours each, read by currentColor and bottomColor.
         */
        public int[][] topColors;
        public int[][] bottomColors;
        /**
         * The four raw bitmaps of each layer for the current tile, kept so change can rebuild one
         * image without reloading data.
         */
        public byte[][] topBitmaps;
        public byte[][] bottomBitmaps;

        {
            // Sized for six tiles with four entries each; the bitmap arrays are filled only by
            // show and emptied by hide.
            topOffsets = new Offset[6];
            bottomOffsets = new Offset[6];
            topColors = new int[6][4];
            bottomColors = new int[6][4];
            topBitmaps = new byte[4][];
            bottomBitmaps = new byte[4][];
            this.tileIndex = 0;

            for(int i1 = 0; i1 < 4; i1++)
                topBitmaps[i1] = null;

            for(int i1 = 0; i1 < 4; i1++)
                bottomBitmaps[i1] = null;

        }
        /**
         * Needs the renderer's painter for the anchors, so it can only run once the renderer
         * exists; initialize calls it near its end.
         */
        public final void initTables() {
            {
                // Four numbers per tile: top x, top y, bottom x, bottom y. Tile 1 thus gets a top
                // offset of (5, 82) and a bottom offset of (-6, 73).
                int[] offsets = 
                { 
                    15,83, 18,77, 5,82,   -6,73,     6,90,  10,60, 
                    12,82,  0,77, 7,80,   -8,63,    17,82,  0,67
                };

                // l walks the flat table, consuming four values per tile.
                int l = 0;
                for(int i = 0; i < 6; i++) {
                    topOffsets[i] = BattleMenu.this.renderer.painter.createAnchor();
                    bottomOffsets[i] = BattleMenu.this.renderer.painter.createAnchor();
                    topOffsets[i].x = offsets[l++];
                    topOffsets[i].y = offsets[l++];
                    bottomOffsets[i].x = offsets[l++];
                    bottomOffsets[i].y = offsets[l++];
                }

                // Read four at a time, so tile j and variant k take element j * 4 + k.
                int[] topColorValues = 
                { 
                    6225920, 7500288, 7480320, 3421236, 16721703, 13265664,
                    4013373, 12171705, 16631954, 5681919, 16767314, 9772572,
                    16776081, 9263942, 16753464, 12788512, 7032832, 5374464,
                    10439680, 3815994, 6888220, 1782364, 1793336, 9175137
                };

                l = 0;
                for(int j = 0; j < 6; j++) {
                    for(int k = 0; k < 4; k++)
                        topColors[j][k] = topColorValues[l++];
                }

                // Same layout as the top colours: tile j and colour k take element j * 4 + k.
                int[] bottomColorValues = 
                { 
                    16764456, 16724004, 4240383, 12069119, 11213600, 1419543,
                    1776555, 10775496, 11600643, 223409, 242019, 11636995,
                    6140619, 12283218, 6047660, 5421934, 5185820, 1527380,
                    1192281, 6160491, 14197673, 11381723, 13148021, 7327853
                };

                l = 0;
                for(int k1 = 0; k1 < 6; k1++) {
                    for(int l1 = 0; l1 < 4; l1++)
                        bottomColors[k1][l1] = bottomColorValues[l++];
                }

                // Drawing uses tile 0 until show picks another.
                tileIndex = 0;
            }
        }

        /**
         * Frees the previous tile's images, loads the new tile's four top and four bottom bitmaps,
         * loads image 65 + tile, and builds image 59 + tile from the chosen top bitmap and 53 +
         * tile from the chosen bottom bitmap. The tile must be 0..5 and both indexes 0..3, or the
         * arrays overflow. Tile 2 reads data 1172..1175 and 1196..1199.
         */
        public final void show(Display2 display, int tile, int newVariant, int color) {

            hide(display);
            tileIndex = tile;
            variant = newVariant;
            colorIndex = color;            

            for(int idx = 0; idx < 4; idx++) {
                display.loadData(1164 + tileIndex * 4 + idx, null, true);
                topBitmaps[idx] = display.loadedData;
            }

            for(int idx1 = 0; idx1 < 4; idx1++) {
                display.loadData(1188 + tileIndex * 4 + idx1, null, true);
                bottomBitmaps[idx1] = display.loadedData;
            }

            display.loadResource(65 + tileIndex);
            display.createImage(59 + tileIndex, 0, 255, topBitmaps[variant], 54, true);
            display.createImage(53 + tileIndex, 0, 255, bottomBitmaps[colorIndex], 54, true);

        }

        /**
         * Frees the three images of the current tile and drops the bitmap references, so the next
         * show starts from nothing.
         */
        public final void hide(Display2 display) {
            display.freeResource(65 + tileIndex);
            display.freeResource(59 + tileIndex);
            display.freeResource(53 + tileIndex);
            for(int i = 0; i < 4; i++)
                topBitmaps[i] = null;

            for(int j = 0; j < 4; j++)
                bottomBitmaps[j] = null;
        }

        /**
         * Rebuilds only what changed. A new tile reloads everything through show, which already
         * applies newColor, so the colour check below then finds nothing to do; with the same
         * tile, a new variant or colour rebuilds just that image from the cached bitmaps.
         */
        public final void change(Display2 display, int newTile,int newVariant, int newColor) {
            if(tileIndex != newTile) {
                hide(display);
                show(display, newTile, newVariant, newColor);
            } else if(variant != newVariant) {
                variant = newVariant;
                display.freeResource(59 + tileIndex);
                display.createImage(59 + tileIndex, 0, 255, topBitmaps[variant], 54, true);
            }
            if(colorIndex != newColor) {
                colorIndex = newColor;
                display.freeResource(53 + tileIndex);
                display.createImage(53 + tileIndex, 0, 255, bottomBitmaps[colorIndex], 54, true);
            }
        }

        /**
         * Draws the base image at (x, y) with anchor 4 + align, turns x into the base image's left
         * edge for align 16 (half width) or 32 (full width), then draws both overlays with anchor
         * 9 at the tile's offsets, above y by the offset's y. For align 8, a tile whose bottom
         * overlay has a negative x is first shifted right: tile 4 (bottom x -8) drawn at x 8 moves
         * to 16, so that overlay lands back at 8.
         */
        public final void draw(Display2 display, int x, int y, int align) {
            if(bottomOffsets[tileIndex].x < 0 && align == 8)
                x -= bottomOffsets[tileIndex].x;

            display.drawImage(53 + tileIndex, x, y, 4 + align);
            if(align == 32)
                x -= display.imageWidth(53 + tileIndex);
            else if(align == 16)
                x -= display.imageWidth(53 + tileIndex) / 2;

            display.drawImage(59 + tileIndex, x + topOffsets[tileIndex].x, y - topOffsets[tileIndex].y, 9);
            display.drawImage(65 + tileIndex, x + bottomOffsets[tileIndex].x, y - bottomOffsets[tileIndex].y, 9);
        
        }

        /**
         * Top colour of the current tile and variant, painted as a swatch on the look screen.
         */
        public final int currentColor() {
            return topColors[tileIndex][variant];
        }

        public final int bottomColor() {
            return bottomColors[tileIndex][colorIndex];
        }

    }

    /**
     * Fills a bar of colour 0 along the bottom edge, as tall as image 2 or the text font,
     * whichever is larger, writes text 464 centred in it, and puts the given frame of image 2 five
     * pixels right of the text.
     */
    public final void drawTitle(int icon) {
        int x = renderer.width / 2;
        int layerY = renderer.height;
        int h = Display2.max(renderer.imageHeight(2), renderer.fontHeight(TEXT_FONT));

        renderer.fillRect(0, layerY - h, renderer.width, h, 0, 0);
        int y = layerY - h / 2;

        renderer.drawText(464, x, y, TEXT_FONT, 16777215, 18);

        int iconX = x + renderer.textWidth(464, TEXT_FONT) / 2;
        renderer.drawFrame(2, icon, 4, iconX + 5, y, 10);
    }

    /**
     * Creates every subsystem, starts the renderer and restores the saved settings; returns false
     * with nothing else set up if the renderer cannot start. If detection cannot find a language,
     * settings[1] stays -1, the renderer falls back to language 0, and screen 1 (language choice)
     * opens instead of screen 2.
     */
    public final boolean load(main midlet) {

        renderer = new Display2();
        battlefield = new Battlefield();
        player = new SaveState();
        iconDrawer = new IconDrawer();

        shopMenu = new ShopMenu();
        choiceMenu = new ChoiceMenu();
        duel = new Duel();
        battleController = new BattleController();
        fonts = new Fonts();
        dialogs = new Placeholder();
        if(!renderer.init(midlet))
            return false;

        battlefield.init(this);
        
        // Clears entries 0..15 first, so anything loadSettings leaves untouched reads as 0.
        for(int i = 0; i < 16; i++)
            settings[i] = 0;

        renderer.loadSettings(settings, 13);

        // Applies the loaded sound, vibration, language and tutorial state; 1 means on for sound
        // and vibration.
        renderer.soundEnabled = settings[5] == 1;
        renderer.vibrationEnabled = settings[6] == 1;
        renderer.language = settings[1];
        tutorialPart = settings[3];
        tutorialStep = settings[4];

        if(renderer.language == -1) {
            settings[1] = renderer.detectLanguage();
            if(settings[1] == -1)
                renderer.language = 0;
            else
                renderer.language = settings[1];
        }
        if(settings[1] == -1)
            battlefield.changeScreen(1);
        else
            battlefield.changeScreen(2);

        // initialize reads resources and builds tables from the renderer and battlefield, so it
        // runs only after both have been initialised.
        initialize();
        running = true;
        return true;
    }

    /**
     * Saves the settings, drops the loaded dialog data and the look images, then shuts down the
     * battlefield before the renderer it draws with.
     */
    public final void unload() {
        running = false;
        renderer.saveSettings(settings, 13);
        for(int i = 0; i < 1; i++) {
            if(dialogStack[i] != null)
                dialogStack[i].content = null;
            dialogStack[i] = null;
        }
        iconDrawer.hide(renderer);
        battlefield.shutdown();
        renderer.shutdown();
    }

    /**
     * One frame: the renderer updates, a pending music resume is handled, the clocks advance, the
     * battlefield runs its screen, and the result is false once settings[15] is 1 or running has
     * been cleared.
     */
    public final boolean update(int ticks) {

        renderer.update(ticks);
        // After a transition, states 4 and 5 restart a fresh song with an end time from
        // randomRange(5000, 6000); any other state opens screen 9 instead, recording the state it
        // came from, and keys are cleared either way.
        if(resumeMusic) {
            resumeMusic = false;
            if(battlefield.state == 4 || battlefield.state == 5) {
                writeMidi(true);
                songEndTime = renderer.randomRange(5000, 6000);
            } else {
                battlefield.enteredFrom[9] = battlefield.state;
                battlefield.changeScreen(9);
            }
            renderer.clearKeys();
        }

        tick(ticks);
        battlefield.update(ticks);
        if(settings[15] == 1)
            running = false;

        return running;
    }


    /**
     * Saves the old clock values for clampToward, advances clock and songClock by the frame time,
     * then manages the song: in state 5 it alternates a random cheer sound with a random set of
     * loops, elsewhere it loops or stops a song once songClock passes songEndTime; in duel phase 2
     * the duel then scans its events.
     */
    public final void tick(int ticks) {
        int response;

        lastClock = clock;
        lastSongClock = songClock;
        clock += ticks;
        songClock += ticks;

        if(battlefield.state == 5) {
            if(songPlaying) {
                // With an end time set, the loop song plays until then and is replaced by one of
                // the sounds from randomRange(988, 990); songEndTime 0 marks that the sound is now
                // playing.
                if(songEndTime > 0) {
                    if(songClock > songEndTime) {
                        stopMusic();

                        response = this.renderer.randomRange(988, 990);
                        this.renderer.loadData(response, this.renderer.loadBuffer, false);

                        playbackStarted = this.renderer.startPlayback(this.renderer.loadedData, this.renderer.loadedLength, false, this.renderer.loadedMediaType);

                        songEndTime = 0;
                        cheerPending = true;
                    }
                } else if(songClock > 2000) {
                    int g;
                    // Four loop sets of four parts each; every set has a different first loop, so
                    // the re-roll below ends once any other set comes up. Playing set 1 (first
                    // loop 33) and drawing g = 4 repeats the draw.
                    int[] choices = {
                        32, 21, 32, 13,
                        33, 18, 33, 13,
                        10,  9, 13, 13,
                        27, 11, 33, 13
                    };

                    // pick a set different from the current one
                    do
                        g = renderer.nextRandom(4) * 4;
                    while(songLoops[0] == choices[g]);

                    // g was the start of a set (0, 4, 8 or 12) and now walks that set's four
                    // loops.
                    for(int idx = 0; idx < 4; idx++)
                        songLoops[idx] = choices[g++];
                    writeMidi(true);
                    songEndTime = this.renderer.randomRange(5000, 6000);
                }
            }
        } else if(songClock >= songEndTime && songEndTime > 0) {
            // Outside state 5, a song past its end either restarts its clock (looping) or is
            // marked stopped; musicState is set to 0 in the stopping cases.
            if(songPlaying) {
                if(loopSong) {
                    songClock = 0;
                } else {
                    renderer.painter.musicState = 0;
                    songPlaying = false;
                    songClock = 0;
                }
            } else {
                renderer.painter.musicState = 0;
            }
        } 
        if(battlefield.state == 10)
            return;

        // The duel scans its note events only while its phase is 2.
        if(battlefield.state == SCREEN_DUEL && duel.phase == 2)
            duel.scanEvents(this, this.renderer, ticks);
    }



    public final void pause() {
        saveProgress();
        battlefield.draw();
    }

    /**
     * Draws the fonts layer over states 10 and 5; no data is stored here.
     */
    public final void saveProgress() {
        if(battlefield.state == 10 || battlefield.state == 5) {
            fonts.draw(renderer);
        }
    }

    public final void setKey(int channel, boolean enable) {
        renderer.setKey(channel, enable);
    }

    /**
     * Called before a screen change: remembers whether music was playing or about to start
     * (musicState 2), except in state 9, then silences it and clears keys so nothing carries over.
     */
    public final void beginTransition() {
        musicWasPlaying = (songPlaying || renderer.painter.musicState == 2) && battlefield.state != 9;

        stopMusic();
        renderer.clearKeys();
    }

    /**
     * Hands the remembered state to update through resumeMusic and clears keys again.
     */
    public final void endTransition() {
        resumeMusic = musicWasPlaying;

        renderer.clearKeys();
    }

    /**
     * Once the renderer reports that music has just started, songClock is reset so song time
     * counts from the real start, and a pending playback becomes songPlaying. A negative songClock
     * (the tutorial's hold) is left alone, and in the duel screen the reset only happens in phase
     * 2.
     */
    public final void syncSongClock() {
        if(battlefield.state != SCREEN_DUEL || duel.phase == 2) {
            if(songClock >= 0 && renderer.musicJustStarted()) {
                if(playbackStarted) {
                    songPlaying = true;
                    playbackStarted = false;
                }
                songClock = 0;
            }
        }
    }


	// screen selects the menu, event the notification for the record at index
	public final void handleEvent(int screen, int index, int event)
	{
		// The widget is fetched before the switch, so index must be valid for every event,
		// screen-level ones included. Event codes: 4 a screen opens, 16 it closes, 8 per-frame
		// update, 256 a widget is set up, 1 a widget updates, 1024 and 2 drawing, 128 text
		// formatting into string 974, 64 a widget is activated, 4096 a list restores its saved
		// selection. Widgets that do not apply get flags 6 (2 and 4).
		Widget item = battlefield.records[index];
		switch(screen)
		{
		// Screen 1 chooses the language.
		case 1:
			if(event == 4)
			{
				battlefield.panels[3].mode = 0;
				return;
			}
			if(event == 16)
			{
				// On close the chosen language is loaded if it differs from the current one, with
				// battlefield.suppressUpdate raised around the load, then the settings are saved.
				if(renderer.language != settings[1])
				{
					battlefield.suppressUpdate = true;
					renderer.loadLanguage(settings[1]);
					battlefield.suppressUpdate = false;
				}
				battlefield.panels[3].mode = 10;
				renderer.saveSettings(settings, 13);
				return;
			}
			if(event == 256)
			{
				// List items point back to screen 2 (target 2) only while no language has been
				// saved; afterwards they have no target. The kind 2 widget gets flags 6 in that
				// first-run case.
				if(item.kind == 3)
				{
					item.textId = 973;
					if(settings[1] == -1)
					{
						item.target = 2;
						return;
					}
					item.target = -1;
					return;
				}
				if(item.kind == 2 && settings[1] == -1)
				{
					item.flags |= 6;
					return;
				}
				break;
			}
			// Rows showing text 973 draw their own language's name: item.value picks the 50-byte
			// slot, so value 2 copies from byte 100.
			if(event == 1024 && item.textId == 973)
			{
				int offset = item.value * 50;
				renderer.painter.copyBytes(renderer.strings[973], 0, languageNames, offset);
				item.flags |= 0x10;
				return;
			}
			break;

		// Screen 2 moves on to the screen stored in settings[0] as soon as it opens, since
		// isActive returns true.
		case 2:
			if(event == 4 && isActive())
			{
				battlefield.changeScreen(settings[0]);
				return;
			}
			break;

		case 3:
			if(event == 16)
			{
				// Re-reads the sound setting when screen 3 closes.
				renderer.soundEnabled = settings[5] == 1;
				return;
			}
			break;

		case 4:
			// Screen 4 plays loop 13 in every part as a looping song with a fixed end time of
			// 15000 ms; closing stops it.
			if(event == 4)
			{
				for(int n = 0; n < 4; n++)
					songLoops[n] = 13;

				writeMidi(true);
				songEndTime = 15000;
				return;
			}
			if(event == 16)
			{
				stopMusic();
				return;
			}
			if(event == 256 && item.textId == 4)
			{
				// Widget 4 restarts its timer each time it is set up.
				item.timer = 0;
				return;
			}
			break;

		case 5:
			// On open, data 988 is played once and the fonts effect starts with one random push;
			// the update of widget 143 then blinks it, lets any key move to screen 6 after the
			// first second, and answers the next cheer sound with a burst.
			if(event == 4)
			{
				renderer.loadData(988, renderer.loadBuffer, false);
				playbackStarted = renderer.startPlayback(renderer.loadedData, renderer.loadedLength, false, renderer.loadedMediaType);
				songEndTime = 0;
				fonts.top = renderer.height / 2;
				fonts.left = 0;
				fonts.init(renderer, 2, 0);
				fonts.push(renderer.nextRandom(6));
				cheerPending = false;
				return;
			}
			if(event == 16)
			{
				stopMusic();
				fonts.reset();
				fonts.top = 90;
				fonts.left = 56;
				return;
			}
			if(event == 1 && item.textId == 143)
			{
				// clock stays at 0 until the phase reaches PHASE_ACTIVE, so the 1000 ms delay
				// counts from activation.
				if(battlefield.phase == PHASE_ACTIVE)
				{
					if(clock > 1000)
					{
						// blink every half second
						if(clock / 500 % 2 == 0)
							item.flags &= ~4;
						else
							item.flags |= 4;
						if(renderer.isKeyPressed(-1))
						{
							stopMusic();
							battlefield.changeScreen(6);
						}
					}
				} else
				{
					clock = 0;
				}
				fonts.update(battlefield.elapsed);
				// Once tick has started a cheer sound and the fonts are idle, 1 to 4 random
				// effects are pushed and a cheer begins.
				if(cheerPending && fonts.isIdle())
				{
					int count = renderer.nextRandom(4) + 1;
					while(count-- > 0)
						fonts.push(renderer.nextRandom(6));

					fonts.startCheer(renderer.nextRandom(6));
					cheerPending = false;
					return;
				}
			}
			break;

		case 6:
			if(event == 4)
			{
				// Screen 6 preloads five resources when it opens.
				renderer.loadResource(10);
				renderer.loadResource(12);
				renderer.loadResource(102);
				renderer.loadResource(222);
				renderer.loadResource(723);
				return;
			}
			break;

		case 7:
			// Screen 7 is the look picker; see handleLookScreen.
			handleLookScreen(screen, index, event);
			return;

		case 8:
			// Screen 8 is the slot list; the tutorial sees its events first and may consume them.
			if(handleTutorialEvent(screen, index, event))
				return;
			if(event == 4)
			{
				battlefield.overlay = true;
				cheatKeyIndex = 0;
				// A missing slot choice (-1) becomes slot 0, and so does any choice when
				// savedLevelScroll is -1.
				if(settings[10] == -1)
					settings[10] = 0;
				if(savedLevelScroll == -1)
					settings[10] = 0;
				renderer.loadResource(24);
				iconDrawer.show(renderer, settings[7], settings[8], settings[9]);
				return;
			}
			if(event == 16)
			{
				renderer.freeResource(24);
				battlefield.overlay = false;
				iconDrawer.hide(renderer);
				return;
			}
			if(event == 256)
			{
				// Locked rows change their text: 158 when the player's level is below the slot's
				// requiredLevel, otherwise 157 when the slot has flag 2.
				if(item.kind == 3)
				{
					int slot = item.value;
					if(player.playerLevel < slots[slot].requiredLevel)
					{
						item.textId = 158;
						return;
					}
					if((slots[slot].flags & 2) == 2)
					{
						item.textId = 157;
						return;
					}
				}
				break;
			}
			if(event == 4096)
			{
				// After the list is rebuilt the saved scroll and row come back, then the row whose
				// value equals settings[10] is reselected by value rather than by the saved row.
				if(savedLevelRow != -1)
				{
					battlefield.restoreSelection(savedLevelScroll, savedLevelRow);
					for(int i = 0; i < battlefield.recordCount; i++)   // the results may have moved settings[10] on
						if(battlefield.records[i].kind == 3 && battlefield.records[i].value == settings[10])
							battlefield.selectedIndex = i;
					return;
				}
				break;
			}
			if(event == 8)
			{
				// Every update copies the selected row's slot into settings[10]; any key press is
				// also tried against the four-key sequence.
				Widget selected = battlefield.records[battlefield.selectedIndex];
				settings[10] = selected.value;
				if(renderer.isKeyPressed(-1))
				{
					matchKeys();
					return;
				}
				break;
			}
			if(event == 1)
			{
				// Kind 1 widgets lose flag 4 only when the selected slot's level requirement is
				// met and the slot lacks flag 2.
				if(item.kind == 1)
				{
					int slot = settings[10];
					if(player.playerLevel >= slots[slot].requiredLevel && (slots[slot].flags & 2) != 2)
					{
						item.flags &= ~4;
						return;
					}
					item.flags |= 4;
					return;
				}
				// Widget 12 is the speech bubble. Slot flags drive it: 4 asks for an intro text
				// and 0x10 for a completion text, and finishing one XORs with 0xc or 0x30, which
				// clears the request bit and sets 8 or 0x20, so each text shows once. Slots 0 and
				// 1 never show a bubble here.
				if(item.textId == 12)
				{
					int slot = settings[10];
					if(slot != 0 && slot != 1)
					{
						// With no active songs only the generic text 885 can show; finishing it
						// clears bit 4 without setting 8, so the slot's own intro still comes
						// later.
						if(player.activeCount == 0)
						{
							if((slots[slot].flags & 4) == 4)
							{
								// Flag 4 on the widget means no bubble is running: the first
								// update starts one and clears it, later updates advance on key
								// 1040 or scroll, and the last text sets it again.
								if((item.flags & 4) == 4)
								{
									item.animTick = 0;
									renderer.loadResource(885);
									startBubble(885, -1);
									item.flags &= ~4;
									return;
								}
								if(renderer.isKeyPressed(1040))
								{
									if(advanceBubble())
									{
										slots[slot].flags ^= 4;
										item.flags |= 4;
										renderer.freeResource(885);
										return;
									}
									break;
								}
								scrollBubble();
								return;
							}
							break;
						}
						if((slots[slot].flags & 4) == 4)
						{
							// For the slot intro, setSpriteForLevel starts the slot's text group;
							// the widget keeps the end id in value and the distance to the start
							// in offset, so value - offset gives back the first text id to free.
							if((item.flags & 4) == 4)
							{
								item.animTick = 0;
								setSpriteForLevel(slot);
								item.value = bubbleEndId;
								item.offset = (byte)(item.value - bubbleTextId);
								item.flags &= ~4;
								return;
							}
							if(renderer.isKeyPressed(1040))
							{
								if(advanceBubble())
								{
									slots[slot].flags ^= 0xc;
									item.flags |= 4;
									renderer.freeResource(item.value - item.offset);
									player.saveHeader(renderer, slots);
									return;
								}
								break;
							}
							scrollBubble();
							return;
						}
						if((slots[slot].flags & 0x10) == 16)
						{
							if((item.flags & 4) == 4)
							{
								item.animTick = 0;
								item.flags &= ~4;
								setSpriteForStage(slot);
								item.value = bubbleEndId;
								item.offset = (byte)(item.value - bubbleTextId);
								return;
							}
							if(renderer.isKeyPressed(1040))
							{
								if(advanceBubble())
								{
									slots[slot].flags ^= 0x30;
									item.flags |= 4;
									renderer.freeResource(item.value - item.offset);
									// Finishing slot 10's completion text moves slot 0's request
									// bits (4 and 0x10) to its done bits (8 and 0x20).
									if(slot == 10)
									{
										slots[0].flags &= ~0x14;
										slots[0].flags |= 0x28;
									} else
									{
										// Otherwise the selection moves on: to slot + 1, back to
										// slot - 1 when the next slot's level is out of reach, or
										// to slot + 2 when the next slot has flag 1 or 2.
										// Finishing slot 5 thus selects 6, 4 or 7.
										slot++;
										if(player.playerLevel < slots[slot].requiredLevel)
											slot -= 2;
										else
										if((slots[slot].flags & 3) != 0)
											slot++;
										settings[10] = slot;
										for(int i = 0; i < battlefield.recordCount; i++)
											if(battlefield.records[i].kind == 3 && battlefield.records[i].value == slot)
												battlefield.selectedIndex = i;
									}
									player.saveHeader(renderer, slots);
									return;
								}
								break;
							}
							scrollBubble();
							return;
						}
						item.flags |= 4;
						return;
					}
					item.flags |= 4;
					return;
				}
				break;
			}
			if(event == 128)
			{
				// Formats the selected slot's cost into string 974.
				renderer.painter.formatNumber(renderer.strings[974], renderer.strings[item.textId], slots[settings[10]].cost);
				return;
			}
			if(event == 2)
			{
				// Once the screen is active, rows whose slot is reachable, has flags 1 and 2 clear
				// and still carries a level reward get a marker frame three pixels right of the
				// row.
				if(item.kind == 3)
				{
					int slot = item.value;
					if(battlefield.phase == PHASE_ACTIVE && (slots[slot].flags & 3) == 0 && player.playerLevel >= slots[slot].requiredLevel && slots[slot].levelReward > 0)
					{
						int iconX = item.x + item.width + 3;
						renderer.drawFrame(24, 1, 2, iconX, item.y, 9);
					}
				}
				if(item.textId == 12)
				{
					drawBubble(item.x, item.y, item.targetX);
					return;
				}
				break;
			}
			// Activation remembers the list position and chooses where to go through item.target:
			// slot 0 leads to screen 16, slot 1 to screen 17, other reachable slots to screen 10
			// where battleController runs, and target 0 keeps the player here so a pending text
			// can play first.
			if(event == 64 && item.kind == 1)
			{
				savedLevelRow = battlefield.selectedIndex;
				savedLevelScroll = battlefield.scroll;
				int slot = settings[10];
				if(slot == 0)
				{
					item.target = 16;
					// Slot 0 queues its completion text from level 8 and its intro from level 3,
					// each only until it has been seen.
					if(player.playerLevel >= 8 && (slots[slot].flags & 0x20) == 0)
					{
						slots[slot].flags |= 0x10;
						return;
					}
					if(player.playerLevel >= 3 && (slots[slot].flags & 8) == 0)
					{
						slots[slot].flags |= 4;
						return;
					}
					break;
				}
				if(slot == 1)
				{
					item.target = 17;
					// Slot 1 queues its intro once the player has money and has not seen it.
					if(player.money > 0 && (slots[slot].flags & 8) == 0)
					{
						slots[slot].flags |= 4;
						return;
					}
					break;
				}
				// Flags 2 and 0x10 both block a start; flag 0x10 means the slot's completion text
				// is still due.
				if(player.playerLevel >= slots[slot].requiredLevel && (slots[slot].flags & 0x12) == 0)
				{
					// With no active songs any slot requests its intro and stays; otherwise an
					// unseen intro (flag 8 clear) is requested first, except on slot 2, and only
					// then is the header saved and screen 10 opened.
					if(player.activeCount == 0)
					{
						slots[slot].flags |= 4;
						item.target = 0;
						return;
					}
					if((slots[slot].flags & 8) != 8 && slot != 2)
					{
						slots[slot].flags |= 4;
						item.target = 0;
						return;
					}
					player.saveHeader(renderer, slots);
					item.target = 10;
					return;
				}
				item.target = 0;
				return;
			}
			break;

		case 9:
			// Screen 9 is an overlay opened over another screen; closing it toward screen 10 or 14
			// tells that screen to resume instead of starting over.
			if(event == 4)
			{
				battlefield.overlay = true;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				if(battlefield.nextScreen == 10)
				{
					battleController.resuming = true;
					return;
				}
				if(battlefield.nextScreen == 14)
				{
					duel.skipReset = true;
					return;
				}
				break;
			}
			// Entries get flags 6 where they do not apply, judged by the screen underneath (the
			// top of screenStack): 195 without online support, 210 unless over screen 11 outside
			// tutorial part 2, 384 unless over 10, 11 or 14, 199 unless over 10 and not in
			// tutorial part 4 before step 8, 197 unless over 10, and 198 unless over 14.
			if(event == 256)
			{
				if(item.textId == 195)
				{
					if(!renderer.onlineEnabled)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 210)
				{
					if(tutorialPart != 2 && battlefield.screenStack[battlefield.stackDepth] == 11)
						break;
					item.flags |= 6;
					return;
				}
				if(item.textId == 384)
				{
					if(battlefield.screenStack[battlefield.stackDepth] != 11 && battlefield.screenStack[battlefield.stackDepth] != 10 && battlefield.screenStack[battlefield.stackDepth] != 14)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 199)
				{
					if((tutorialPart == 4 && tutorialStep != 8) || battlefield.screenStack[battlefield.stackDepth] != 10)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 197)
				{
					if(battlefield.screenStack[battlefield.stackDepth] != 10)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 198 && battlefield.screenStack[battlefield.stackDepth] != 14)
				{
					item.flags |= 6;
					return;
				}
				break;
			}
			// The entry leading to screen 8 clears the player's group flags first.
			if(event == 64 && item.target == 8)
			{
				player.clearGroupFlags();
				return;
			}
			break;

		case 10:
			// Screen 10 runs battleController; the tutorial sees its events first.
			if(handleTutorialEvent(screen, index, event))
				return;
			if(event == 4)
			{
				// A resume from screen 9 keeps the slot cursor, a fresh start clears it;
				// settings[10] selects what battleController loads.
				if(!battleController.resuming)
				{
					selectedSlot = -1;
					slotCursor = 0;
				}
				iconDrawer.show(renderer, settings[7], settings[8], settings[9]);
				fonts.init(renderer, settings[10], debugKeyMask);
				battleController.load(this, renderer, player, settings[10]);
				return;
			}
			if(event == 16)
			{
				iconDrawer.hide(renderer);
				fonts.reset();
				battleController.unload(this, renderer);
				return;
			}
			if(event == 8)
			{
				// A false from tickState ends the round and opens summary screen 25. Pending
				// matches become font pushes once the fonts are idle, with a cheer level of
				// percent / 21, so 75% progress gives 3 and full progress 4.
				if(!battleController.tickState(this, renderer, player, battlefield.elapsed))
				{
					battlefield.changeScreen(25);
					return;
				}
				if(battleController.matchCount > 0)
				{
					if(fonts.isIdle())
					{
						battleController.clearWildcard();
						for(int n = 0; n < battleController.matchCount; n++)
						{
							int result = battleController.pickSlot(this, n);
							fonts.push(result);
						}

						battleController.matchCount = 0;
						int percent = Display2.min(battleController.progress, battleController.target) * 100 / battleController.target;
						fonts.startCheer(percent / 21);
						return;
					}
					break;
				}
				// A moved cursor is applied before any further keys are read.
				if(selectedSlot != slotCursor)
				{
					battleController.selectSlot(this, player, slotCursor, direction);
					return;
				}
				// Keys 520 and 2052 step the cursor back and forward with wrap-around, repeating
				// while the cursor sits on a slot already played other than lastSlot.
				if(battleController.playMode != 4 && battleController.playMode != 0 && battleController.queued == 0)
				{
					// step over disabled options
					do
					{
						if(renderer.isKeyPressed(520))
						{
							slotCursor--;
							direction = -1;
							if(slotCursor < 0)
								slotCursor = battleController.slotCount - 1;
						} else
						if(renderer.isKeyPressed(2052))
						{
							slotCursor++;
							direction = 1;
							if(slotCursor >= battleController.slotCount)
								slotCursor = 0;
						}
					} while(slotCursor != battleController.lastSlot && battleController.slotPlayed[slotCursor] != 0);
					// While no slot has been selected yet, the update ends here.
					if(selectedSlot == -1)
						return;
				}
				break;
			}
			if(event == 256)
			{
				// Outside the tutorial the bubble's scroll is reset and its flag 4 cleared.
				if(item.textId == 12 && tutorialPart == 0)
				{
					bubbleScrollY = 0;
					bubbleScrollTarget = 0;
					item.flags &= ~4;
					return;
				}
				break;
			}
			if(event == 1)
			{
				if(item.kind == 2)
				{
					// Kind 2 widgets get flag 4 only in playMode 4.
					if(battleController.playMode == 4)
					{
						item.flags |= 4;
						return;
					}
					item.flags &= ~4;
					return;
				}
				if(item.kind == 1)
				{
					// Kind 1 gets flag 4 in mode 4, while moves are queued, or when the selected
					// slot is lastSlot outside mode 3.
					if(battleController.playMode != 4 && battleController.queued <= 0 && (selectedSlot != battleController.lastSlot || battleController.playMode == 3))
					{
						item.flags &= ~4;
						return;
					}
					item.flags |= 4;
					return;
				}
				if(item.textId == 71)
				{
					// Widget 71 is the bottom bar, moving between three heights: fully shown
					// (height - bar height), a peek (height - 11) and hidden (height). Each frame
					// the mode decides whether the current target flips: mode 5 turns a full-bar
					// target into the peek and restores previousMode, mode 4 turns a peek into the
					// full bar, the plain idle case turns hidden into the peek, and otherwise any
					// raised target becomes hidden.
					fonts.update(battlefield.elapsed);
					int barHeight = renderer.imageHeight(71);
					boolean arrived;
					if(battleController.playMode == 5)
					{
						arrived = item.targetY == renderer.height - barHeight;
					} else
					if(battleController.playMode == 4)
					{
						arrived = item.targetY == renderer.height - 1 - 10;
						item.flags &= ~4;
					} else
					if(!battleController.noPowerUps)
					{
						if(battleController.playMode != 3 && battleController.queued <= 0)
							arrived = item.targetY == renderer.height;
						else
							arrived = item.targetY < renderer.height;
						item.flags &= ~4;
					} else
					{
						arrived = item.targetY < renderer.height;
					}
					// Mirrors whether the bar is heading for the peek position.
					exitRequested = item.targetY == renderer.height - 1 - 10;
					if(arrived)
					{
						item.animTick = 0;
						if(battleController.playMode == 5)
						{
							item.startY = item.targetY;
							item.targetY = (short)(renderer.height - 1 - 10);
							battleController.playMode = battleController.previousMode;
						} else
						if(battleController.playMode == 4)
						{
							item.startY = item.targetY;
							item.targetY = (short)(renderer.height - barHeight);
						} else
						if(!battleController.noPowerUps && battleController.playMode != 3 && battleController.queued <= 0)
						{
							item.startY = item.targetY;
							item.targetY = (short)(renderer.height - 1 - 10);
						} else
						{
							item.startY = item.targetY;
							item.targetY = (short)renderer.height;
						}
					}
					// In mode 4 with more than one power-up and the bar fully up, the side arrows
					// slide in to x 5 at one pixel per 25 ms; otherwise they are parked at -10.
					if(battleController.playMode == 4 && battleController.powerUpCount > 1 && item.y == renderer.height - barHeight)
					{
						if(battleController.menuArrowX < 5)
						{
							battleController.menuArrowX = clampToward(battleController.menuArrowX, 5, 25);
							return;
						}
						break;
					}
					battleController.menuArrowX = -10;
					return;
				}
				if(item.textId == 12)
				{
					// Outside the tutorial the bubble is used only while playMode is 0; key 1040
					// goes to battleController instead of advanceBubble, and value counts down to
					// 0 once the bubble rests, or is reset to the screen width while it slides.
					if(tutorialPart == 0)
					{
						if(battleController.playMode == 0)
						{
							if((item.flags & 4) == 4)
							{
								bubbleScrollY = 0;
								bubbleScrollTarget = 0;
								item.animTick = 0;
								item.flags &= ~4;
							}
							if(renderer.isKeyPressed(1040))
								battleController.handleKey(this, renderer, player, 1);
							scrollBubble();
							if(item.x == item.targetX)
							{
								item.value = clampToward(item.value, 0, 3);
								return;
							}
							item.value = renderer.width;
							return;
						}
						item.flags |= 4;
						return;
					}
					break;
				}
				if(item.textId == 117 && battleController.playMode != 0)
				{
					item.flags &= ~4;
					return;
				}
				break;
			}
			if(event == 64)
			{
				// Activation hands the widget's kind to battleController as a key.
				battleController.handleKey(this, renderer, player, item.kind);
				return;
			}
			if(event == 1024)
			{
				// Widget 117 draws the slot sequence before its own images are drawn.
				if(item.textId == 117)
				{
					battleController.sequence.drawSlots(renderer, item.x, 0);
					return;
				}
				break;
			}
			if(event == 2)
			{
				if(item.textId == 71)
				{
					// In mode 4 the bar shows the current power-up: frame 0 for power-ups 0..5 and
					// 1 from 6 on, its name from text 247 + index, and two arrows mirrored around
					// the centre at menuArrowX.
					if(battleController.playMode == 4)
					{
						int barHeight = renderer.imageHeight(71);
						int centerX = renderer.width / 2;
						int barY = item.y + barHeight / 2;
						int frame = battleController.powerUpIndex < 6 ? 0 : 1;
						renderer.selectFont(TEXT_FONT);
						renderer.drawFrame(73, frame, 2, centerX - 50, barY + 1, 34);
						renderer.drawText(247 + battleController.powerUpIndex, centerX, barY + 3, 0xffffff, 18);
						renderer.drawFrame(72, 1, 6, centerX, item.y, 17);
						renderer.drawFrame(72, 4, 6, battleController.menuArrowX, barY + 3, 10);
						renderer.drawFrame(72, 5, 6, renderer.width - battleController.menuArrowX, barY + 3, 34);
						return;
					}
					renderer.drawFrame(72, 0, 6, renderer.width / 2, item.y, 17);
					return;
				}
				if(item.textId == 122)
				{
					battleController.draw(this, renderer, player, item.x, item.y);
					renderer.drawImage(123, item.x, item.y + 58, 12);
					battleController.drawOverlay(this, renderer, player, item.x, item.y);
					return;
				}
				if(item.textId == 117)
				{
					renderer.drawImage(118, item.x, item.y + 16, 12);
					// Goal type 128 draws images 119 and 120 together at item.x; otherwise 119
					// sits 60 pixels to the left with 121 at item.x.
					if(battleController.goalType == 128)
					{
						renderer.drawImage(119, item.x, 0, 9);
						renderer.drawImage(120, item.x, 0, 9);
					} else
					{
						renderer.drawImage(119, item.x - 60, 0, 9);
						renderer.drawImage(121, item.x, 0, 9);
					}
					battleController.drawHud(renderer, item.x, item.y);
					return;
				}
				if(item.textId == 12 && tutorialPart == 0)
				{
					drawBubble(item.x, item.y, item.targetX);
					return;
				}
			}
			break;

		case 11:
			// Screen 11 runs choiceMenu; the tutorial sees its events first.
			if(handleTutorialEvent(screen, index, event))
				return;
			if(event == 4)
			{
				choiceMenu.initialize(this, renderer);
				return;
			}
			if(event == 16)
			{
				choiceMenu.release(renderer);
				return;
			}
			if(event == 8)
			{
				choiceMenu.update(this, renderer, player, battlefield.elapsed);
				return;
			}
			if(event == 2)
			{
				if(item.textId == 79)
				{
					choiceMenu.draw(this, renderer, player, item.x, item.y);
					return;
				}
				break;
			}
			if(event == 1)
			{
				if(item.kind == 3)
				{
					// Kind 3 widgets become active once choiceMenu reaches state 7; widget 931
					// also waits for all four parts to be chosen (activeMask 15).
					if(choiceMenu.state == 7 && (item.textId != 931 || choiceMenu.activeMask == 15))
					{
						if((item.flags & 4) == 4)
						{
							item.flags &= ~4;
							item.animTick = 0;
							item.flags |= 0x10;
							return;
						}
						break;
					}
					item.flags |= 4;
					return;
				}
				if(item.kind == 1)
				{
					// Kind 1 alternates frames 0 and 1 every second once all four parts are
					// chosen.
					if(choiceMenu.activeMask == 15)
					{
						item.flags &= ~4;
						item.frame = (byte)(clock / 1000 & 1);
						return;
					}
					item.flags |= 4;
					return;
				}
				break;
			}
			if(event == 64)
			{
				// Any activation stops the preview music. Kind 2 plays sound 995 and either leaves
				// for screen 8 when no slot is chosen or returns choiceMenu to state 7; widget 932
				// preloads the song name for the naming screen, or an empty name for a new song.
				stopMusic();
				if(item.kind == 1)
					return;
				if(item.kind == 2)
				{
					renderer.playSound(995);
					if(settings[10] == -1)
					{
						item.target = 8;
						return;
					}
					choiceMenu.state = 7;
					return;
				}
				if(item.textId == 932)
				{
					if(selectedSong == -1)
					{
						initialText[0] = 0;
						return;
					}
					renderer.painter.copy(initialText, player.getEntryName(selectedSong));
					return;
				}
			}
			break;

		case 12:
			// Screen 12 shows one song and the actions on it; opening plays it.
			if(event == 4)
			{
				renderer.loadResource(25);
				playSong(selectedSong);
				return;
			}
			if(event == 16)
			{
				stopMusic();
				renderer.freeResource(25);
				return;
			}
			if(event == 256)
			{
				// Every set-up pauses the name scroll for one second.
				idleTicks = -1000;
				// Widget 216 toggles the song's active membership: frame 1 when it is already
				// active, flags 6 when the active list is full.
				if(item.textId == 216)
				{
					if(indexOfId(selectedSong) != -1)
					{
						item.frame = 1;
						return;
					}
					if(player.activeCount == player.maxActive)
					{
						item.flags |= 6;
						return;
					}
					break;
				}
				if(item.textId == 214)
				{
					// Widget 214 notes the active count for its text and copies the song's four
					// part scores.
					item.value = player.activeCount;
					for(int n = 0; n < 4; n++)
						partScores[n] = player.entries[selectedSong].attributes[n];

					break;
				}
				if(item.textId == 456)
				{
					// Widget 456 shows the name (copied into string 976) and whether the song is
					// active; the part bands are cached for drawing.
					item.value = indexOfId(selectedSong);
					renderer.painter.copy(renderer.strings[976], player.getEntryName(selectedSong));
					for(int n = 0; n < 4; n++)
						partBands[n] = bandIndexOf(player.entries[selectedSong].groups[n]);

					break;
				}
				if(item.textId == 220 && !renderer.uploadEnabled)
				{
					item.flags |= 6;
					return;
				}
				break;
			}
			if(event == 8)
			{
				idleTicks += battlefield.elapsed;
				return;
			}
			if(event == 128)
			{
				if(item.textId == 214)
				{
					renderer.painter.formatPair(renderer.strings[974], renderer.strings[item.textId], item.value, player.maxActive);
					return;
				}
				if(item.textId == 456)
				{
					renderer.painter.copy(renderer.strings[974], renderer.strings[976]);
					return;
				}
				break;
			}
			if(event == 1)
			{
				// Without a selected song, kind 3 and kind 7 widgets get flags 6; among the rest,
				// widget 221 loses flag 4 and widget 17 gains it.
				if(item.kind != 3 && item.kind != 7)
				{
					if(item.textId == 221)
					{
						if(selectedSong == -1)
						{
							item.flags &= ~4;
							return;
						}
						item.flags |= 4;
						return;
					}
					if(item.textId == 17 && selectedSong == -1)
					{
						item.flags |= 4;
						return;
					}
					break;
				}
				if(selectedSong == -1)
				{
					item.flags |= 6;
					return;
				}
				break;
			}
			if(event == 1024)
			{
				if(item.textId == 456)
				{
					// Draws the name row's box and column lines: one line at x 30 and four from
					// the right edge, each column a sixth of image 26's width plus 1; the name is
					// clipped between x 31 and the leftmost column.
					int top = item.y - item.height / 2;
					int bottom = top + renderer.lineHeight + item.height;
					renderer.fillRect(8, top, renderer.width - 16, bottom - top + 1, 47165, 1778262);
					int column = 0;
					int columnWidth = renderer.imageWidth(26) / 6 + 1;
					renderer.drawLine(30, top, 30, bottom, 1778262);
					for(int n = 1; n <= 4; n++)
					{
						column = renderer.width - 9 - columnWidth * n;
						renderer.drawLine(column, top, column, bottom, 1778262);
					}

					int clipWidth = column - 31;
					int textWidth;
					// scroll names that do not fit the column
					if(idleTicks >= 0 && (textWidth = renderer.textWidth(renderer.strings[976], 0, item.fontId)) >= clipWidth)
					{
						// shift grows one pixel per 25 ms. Up to textWidth it moves the name left;
						// past that it becomes shift - 2 * textWidth, a negative value, so the
						// name re-enters from the right, and beyond 2 * textWidth idleTicks starts
						// over. With textWidth 80, 2500 ms gives shift 100, drawn as -60, 60
						// pixels right of the name's place.
						int shift;
						if((shift = idleTicks / 25) > textWidth * 2)
							idleTicks = 0;
						if(shift > textWidth)
							shift -= textWidth * 2;
						item.x -= shift;
					}
					// Clips to the name column; the draw event removes the clip again.
					renderer.setClip(31, 0, clipWidth, 0);
					return;
				}
				break;
			}
			if(event == 2)
			{
				if(item.textId == 214)
				{
					// One three-level frame per part: a score below 45 is level 0, below 85 level
					// 1, otherwise 2, so a score of 60 shows frame 1.
					int columnWidth = renderer.imageWidth(25) / 3 + 1;
					renderer.drawText(215, renderer.width / 4, item.y, 0xffff00, 17);
					for(int n = 0; n < 4; n++)
					{
						int stat = partScores[3 - n];
						int tier = stat < 45 ? 0 : stat < 85 ? 1 : 2;
						renderer.drawFrame(25, tier, 3, renderer.width - 9 - columnWidth * n, item.y + renderer.lineHeight, 36);
					}

					break;
				}
				if(item.textId == 456)
				{
					renderer.setClip(0, 0, 0, 0);
					// Frame 1 of image 27 marks an active song (indexOfId found it).
					int frame = item.value == -1 ? 0 : 1;
					renderer.drawFrame(27, frame, 2, 13, item.y + renderer.lineHeight / 2, 10);
					int columnWidth = renderer.imageWidth(26) / 6 + 1;
					for(int n = 0; n < 4; n++)
					{
						int band = partBands[3 - n];
						renderer.drawFrame(26, band, 6, renderer.width - 9 - columnWidth * n, item.y + renderer.lineHeight / 2, 34);
					}

				}
				break;
			}
			if(event == 64)
			{
				// Activation: kind 2 plays sound 995, and the widgets below carry out the song
				// actions.
				if(item.kind == 2)
				{
					renderer.playSound(995);
					return;
				}
				if(item.textId == 216)
				{
					// Toggle: append the song to the active list, or remove its position from it.
					int member;
					if((member = indexOfId(selectedSong)) == -1)
					{
						player.activeSlots[player.activeCount++] = (byte)selectedSong;
						return;
					}
					player.removeSlot(member);
					return;
				}
				if(item.textId == 270)
				{
					// Prepares editing: remembers the song's active position, each part's list
					// position and loop id, and its tempo.
					selectedSlot = indexOfId(selectedSong);
					for(int n = 0; n < 4; n++)
					{
						browsedIndex[n] = player.indexOfGroupMember(selectedSong, n);
						chosenIndex[n] = browsedIndex[n];
						chosenLoops[n] = player.entries[selectedSong].groups[n];
					}

					tempoIndex = player.entries[selectedSong].level;
					return;
				}
				if(item.textId == 218)
				{
					// Removes the song; see deleteSong.
					deleteSong(selectedSong);
					return;
				}
				if(item.textId == 219)
				{
					// Rename: remembers the active position and preloads the current name.
					selectedSlot = indexOfId(selectedSong);
					renderer.painter.copy(initialText, player.getEntryName(selectedSong));
					return;
				}
				if(item.textId == 220)
				{
					// Loads the song's loops and tempo and raises uploadPending for screen 28.
					for(int n = 0; n < 4; n++)
						songLoops[n] = player.entries[selectedSong].groups[n];

					tempoIndex = player.entries[selectedSong].level;
					uploadPending = true;
					return;
				}
			}
			break;

		case 13:
			// Screen 13 confirms a full reset, which also restarts the tutorial at part 1.
			if(event == 4)
			{
				battlefield.overlay = true;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				return;
			}
			if(event == 64 && item.kind == 1)
			{
				resetProgress();
				setTutorial(1, 0);
				return;
			}
			break;

		case 14:
			// Screen 14 is the duel; the tutorial sees its events first.
			if(handleTutorialEvent(screen, index, event))
				return;
			handleDuelScreen(screen, index, event);
			return;

		case 15:
			// Screen 15 shows the duel result and plays the recorded song.
			if(event == 4)
			{
				battlefield.overlay = true;
				renderer.loadResource(287);
				renderer.loadResource(274);
				writeMidi(true);
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				stopMusic();
				renderer.freeResource(287);
				renderer.freeResource(274);
				return;
			}
			if(event == 256)
			{
				// Rating widgets 28, 274 and 277 show level 0, 1 or 2 from the average score
				// (below 45, below 85, the rest).
				if(item.textId != 28 && item.textId != 274 && item.textId != 277)
					break;
				item.frame = (byte)(duel.averageScore < 45 ? 0 : duel.averageScore < 85 ? 1 : 2);
				item.flags |= 0x10;
				return;
			}
			if(event == 4096)
			{
				// Aligns rows 280..283 to one left edge: each row is formatted with its part score
				// and a word from text 287 + score / 17, the widest text decides, and the block is
				// centred. A score of 50 picks text 289.
				int widest = 0;
				for(int n = 0; n < battlefield.recordCount; n++)
				{
					Widget row = battlefield.records[n];
					if(row.textId >= 280 && row.textId <= 283)
					{
						int valueText = 287 + duel.slotScores[row.textId - 280] / 17;
						renderer.painter.formatNumberText(renderer.strings[974], renderer.strings[row.textId], duel.slotScores[row.textId - 280], renderer.strings[valueText]);
						int width;
						if((width = renderer.textWidth(renderer.strings[974], 0, row.fontId)) > widest)
							widest = width;
					}
				}

				int left = renderer.width / 2 - widest / 2;
				for(int n = 0; n < battlefield.recordCount; n++)
				{
					Widget row = battlefield.records[n];
					if(row.textId >= 280 && row.textId <= 283)
						row.value = left;
				}

				break;
			}
			if(event == 128)
			{
				int stat = duel.slotScores[item.textId - 280];
				int valueText = 287 + stat / 17;
				renderer.painter.formatNumberText(renderer.strings[974], renderer.strings[item.textId], stat, renderer.strings[valueText]);
				return;
			}
			if(event == 1024)
			{
				// Rows 280..283 move to the shared left edge before drawing.
				if(item.textId >= 280 && item.textId <= 283)
				{
					item.x = (short)item.value;
					return;
				}
				break;
			}
			if(event == 64 && item.kind == 1)
			{
				// Kind 1 preloads the song name for the naming screen, or an empty name for a new
				// song.
				if(selectedSong == -1)
				{
					initialText[0] = 0;
					return;
				}
				renderer.painter.copy(initialText, player.getEntryName(selectedSong));
				return;
			}
			break;

		case 16:
			// Screen 16 lists the songs; the tutorial sees its events first.
			if(handleTutorialEvent(screen, index, event))
				return;
			if(event == 4)
			{
				battlefield.overlay = true;
				renderer.loadResource(25);
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				renderer.freeResource(25);
				return;
			}
			if(event == 256)
			{
				// Rows arrive as text 456 + entry index: rows at or past entryCount get flags 6,
				// the others become text 456 with the index in value, so text 458 becomes entry 2.
				// The new-song row 273 gets flags 6 when all 40 entries are used.
				if(item.kind == 3)
				{
					if(item.textId == 273)
					{
						if(player.entryCount == 40)
							item.flags |= 6;
					} else
					{
						item.textId -= 456;
						if(item.textId < player.entryCount)
						{
							item.value = item.textId;
							item.textId = 456;
						} else
						{
							item.flags |= 6;
						}
					}
					battlefield.listBottom = renderer.height - 20;
					return;
				}
				break;
			}
			if(event == 4096)
			{
				// Restores the saved row once and then forgets it; the name scroll waits a second.
				if(savedSongRow != -1)
				{
					battlefield.restoreSelection(savedSongScroll, savedSongRow);
					savedSongRow = -1;
				}
				idleTicks = -1000;
				return;
			}
			if(event == 8)
			{
				idleTicks += battlefield.elapsed;
				// Keys in mask 8323 restart the name scroll pause.
				if(renderer.isKeyPressed(8323))
				{
					idleTicks = -1000;
					return;
				}
				break;
			}
			if(event == 1)
			{
				// upgrade holds slot 0's pending text bits: 4 shows intro text 706, 0x10
				// completion text 718, and showing 718 also moves slot 10 from bit 4 to bit 8.
				int upgrade = slots[0].flags & 0x14;
				if(item.textId == 12)
				{
					if(battlefield.phase == PHASE_ACTIVE && upgrade != 0)
					{
						if((item.flags & 4) == 4)
						{
							item.animTick = 0;
							startBubble(upgrade == 4 ? 706 : 718, -1);
							iconDrawer.show(renderer, settings[7], settings[8], settings[9]);
							renderer.loadResource(bubbleTextId);
							renderer.loadResource(14);
							if(bubbleTextId == 718)
							{
								slots[10].flags &= ~4;
								slots[10].flags |= 8;
							}
							item.flags &= ~4;
							return;
						}
						if(renderer.isKeyPressed(1040))
						{
							if(advanceBubble())
							{
								if(upgrade == 4)
									slots[0].flags ^= 0xc;
								else
									slots[0].flags ^= 0x30;
								item.flags |= 4;
								iconDrawer.hide(renderer);
								renderer.freeResource(706);
								renderer.freeResource(718);
								renderer.freeResource(14);
								player.saveHeader(renderer, slots);
								return;
							}
							break;
						}
						scrollBubble();
						return;
					}
					break;
				}
				// Kind 1 and 2 widgets get flag 4 while that bubble is due, so it must be read
				// first.
				if(item.kind != 1 && item.kind != 2)
					break;
				if(battlefield.phase == PHASE_ACTIVE && upgrade != 0)
				{
					item.flags |= 4;
					return;
				}
				item.flags &= ~4;
				return;
			}
			if(event == 128)
			{
				if(item.textId == 214)
				{
					renderer.painter.formatPair(renderer.strings[974], renderer.strings[item.textId], player.activeCount, player.maxActive);
					return;
				}
				if(item.textId == 456)
				{
					renderer.painter.copy(renderer.strings[974], player.getEntryName(item.value));
					return;
				}
				break;
			}
			if(event == 1024)
			{
				// Rows are filled in the selected colour or, for song rows, alternating colours by
				// entry parity; only the selected row's name scrolls.
				if(item.kind == 3)
				{
					int top = item.y - item.height / 2;
					int bottom = top + renderer.lineHeight + item.height;
					if(index == battlefield.selectedIndex || item.textId == 456)
					{
						int fill = index == battlefield.selectedIndex ? 47165 : (item.value & 1) == 0 ? 21657 : 6715842;
						renderer.fillRect(8, top, renderer.width - 16, bottom - top + 1, fill, 1778262);
					}
					if(item.textId == 456)
					{
						int column = 0;
						int columnWidth = renderer.imageWidth(26) / 6 + 1;
						renderer.drawLine(30, top, 30, bottom, 1778262);
						for(int n = 1; n <= 4; n++)
						{
							column = renderer.width - 9 - columnWidth * n;
							renderer.drawLine(column, top, column, bottom, 1778262);
						}

						int clipWidth = column - 31;
						int textWidth;
						// scroll the selected name when it does not fit the column
						if(index == battlefield.selectedIndex && idleTicks >= 0 && (textWidth = renderer.textWidth(player.getEntryName(item.value), 0, item.fontId)) >= clipWidth)
						{
							int shift;
							if((shift = idleTicks / 25) > textWidth * 2)
								idleTicks = 0;
							if(shift > textWidth)
								shift -= textWidth * 2;
							item.x -= shift;
						}
						renderer.setClip(31, 0, clipWidth, 0);
						return;
					}
				}
				break;
			}
			if(event == 2)
			{
				if(item.textId == 214)
				{
					Widget selected = battlefield.records[battlefield.selectedIndex];
					int entry = selected.value;
					int columnWidth = renderer.imageWidth(25) / 3 + 1;
					renderer.drawText(215, renderer.width / 4, item.y, 0xffff00, 17);
					// The part scores are skipped while the selected row is the one right after
					// this widget.
					if(battlefield.selectedIndex != index + 1)
					{
						for(int n = 0; n < 4; n++)
						{
							byte stat = player.entries[entry].attributes[3 - n];
							int tier = stat < 45 ? 0 : stat < 85 ? 1 : 2;
							renderer.drawFrame(25, tier, 3, renderer.width - 9 - columnWidth * n, item.y + renderer.lineHeight, 36);
						}
					}
					break;
				}
				if(item.textId == 456)
				{
					renderer.setClip(0, 0, 0, 0);
					int frame = indexOfId(item.value) == -1 ? 0 : 1;
					renderer.drawFrame(27, frame, 2, 13, item.y + renderer.lineHeight / 2, 10);
					int entry = item.value;
					int columnWidth = renderer.imageWidth(26) / 6 + 1;
					for(int n = 0; n < 4; n++)
					{
						int band = bandIndexOf(player.entries[entry].groups[3 - n]);
						renderer.drawFrame(26, band, 6, renderer.width - 9 - columnWidth * n, item.y + renderer.lineHeight / 2, 34);
					}

					break;
				}
				if(item.textId == 12)
				{
					drawBubble(item.x, item.y, item.targetX);
					return;
				}
				break;
			}
			if(event == 64)
			{
				// Row 273 starts a new-song selection; a song row selects that song and remembers
				// the list position; kind 2 saves the entries and the header.
				if(item.kind == 3)
				{
					if(item.textId == 273)
					{
						clearSongSelection();
						return;
					}
					if(item.textId == 456)
					{
						selectedSong = item.value;
						savedSongRow = battlefield.selectedIndex;
						savedSongScroll = battlefield.scroll;
						return;
					}
					break;
				}
				if(item.kind == 2)
				{
					player.saveEntries(renderer);
					player.saveHeader(renderer, slots);
					return;
				}
			}
			break;

		case 17:
			// Screen 17 runs shopMenu; while slot 1's bit 4 is set its intro bubble is due, and
			// input, drawing and purchases are held back.
			if(event == 4)
			{
				shopMenu.enter(this, renderer, player);
				return;
			}
			if(event == 16)
			{
				shopMenu.leave(renderer);
				player.saveHeader(renderer, slots);
				return;
			}
			if(event == 1)
			{
				if(item.kind == 1)
				{
					if(shopMenu.canAfford(player))
					{
						item.flags &= ~4;
						return;
					}
					item.flags |= 4;
					return;
				}
				if(item.kind == 2)
				{
					if((slots[1].flags & 4) == 0)
					{
						item.flags &= ~4;
						return;
					}
					item.flags |= 4;
					return;
				}
				if(item.textId == 45)
				{
					if((slots[1].flags & 4) == 0)
					{
						if((item.flags & 4) == 4)
						{
							item.animTick = 0;
							item.flags &= ~4;
							return;
						}
						break;
					}
					item.flags |= 4;
					return;
				}
				if(item.textId == 12 && battlefield.phase == PHASE_ACTIVE && (slots[1].flags & 4) == 4)
				{
					if((item.flags & 4) == 4)
					{
						item.animTick = 0;
						startBubble(376, -1);
						iconDrawer.show(renderer, settings[7], settings[8], settings[9]);
						item.flags &= ~4;
						return;
					}
					if(renderer.isKeyPressed(1040))
					{
						if(advanceBubble())
						{
							slots[1].flags ^= 0xc;
							item.flags |= 4;
							iconDrawer.hide(renderer);
							player.saveHeader(renderer, slots);
							return;
						}
						break;
					}
					scrollBubble();
					return;
				}
				break;
			}
			if(event == 8)
			{
				if((slots[1].flags & 4) == 0)
				{
					int timer = renderer.pollKeys(10895, battlefield.elapsed);
					shopMenu.handleInput(this, renderer, player, battlefield.elapsed, timer);
					return;
				}
				break;
			}
			if(event == 2)
			{
				if(item.textId == 44)
				{
					if((slots[1].flags & 4) == 0)
					{
						shopMenu.draw(this, renderer, player, item.x, item.y);
						return;
					}
					break;
				}
				if(item.textId == 46)
				{
					// Widget 46 shows text 161 and the player's money formatted with text 347.
					int width = renderer.imageWidth(46);
					renderer.selectFont(130);
					renderer.drawText(161, item.x + width - 65, item.y + 15, 0xffffff, 18);
					renderer.painter.formatNumber(renderer.strings[974], renderer.strings[347], player.money);
					renderer.drawText(974, item.x + width - 14, item.y + 36, 0xffffff, 34);
					return;
				}
				if(item.textId == 12)
				{
					drawBubble(item.x, item.y, item.targetX);
					return;
				}
				break;
			}
			if(event == 64)
			{
				if(item.kind == 1)
				{
					if((slots[1].flags & 4) == 0)
					{
						shopMenu.purchase(this, player);
						return;
					}
					break;
				}
				if(item.kind == 2)
				{
					renderer.playSound(995);
					return;
				}
			}
			break;

		case 18:
			// Screen 18 holds the options: sound and vibration follow settings 5 and 6 when
			// toggled, with a 200 ms vibration as a sample, and settings are saved on close.
			if(event == 4)
			{
				battlefield.overlay = true;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				renderer.saveSettings(settings, 13);
				return;
			}
			if(event == 256)
			{
				if(item.textId == 142)
					return;
				break;
			}
			if(event == 64)
			{
				if(item.textId == 201)
				{
					renderer.soundEnabled = settings[5] == 1;
					return;
				}
				if(item.textId == 203)
				{
					renderer.vibrationEnabled = settings[6] == 1;
					renderer.vibrate(200);
					battlefield.overlay = false;
					return;
				}
			}
			break;

		case 19:
			if(event == 4)
			{
				battlefield.overlay = true;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				return;
			}
			break;

		case 20:
			// Screen 20 picks a page text from settings[14]: 0..5 map to texts 390, 396, 401, 410,
			// 418 and 425.
			if(event == 4)
			{
				battlefield.overlay = true;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				return;
			}
			if(event == 256)
			{
				if(item.kind == 10)
				{
					if(settings[14] == 0)
						item.textId = 390;
					if(settings[14] == 1)
						item.textId = 396;
					if(settings[14] == 2)
						item.textId = 401;
					if(settings[14] == 3)
						item.textId = 410;
					if(settings[14] == 4)
						item.textId = 418;
					if(settings[14] == 5)
					{
						item.textId = 425;
						return;
					}
				}
				break;
			}
			if(event == 1 && item.textId == 17)
			{
				// Arrow widget 17 cycles on the battlefield frame counter: counter & 3 of 0 sets
				// flag 4, 1 shows frame 2, 2 frame 1, 3 frame 0.
				item.flags &= ~4;
				int phase;
				if((phase = battlefield.frameCounter & 3) == 0)
				{
					item.flags |= 4;
					return;
				}
				if(phase == 2)
				{
					item.frame = 1;
					return;
				}
				if(phase == 1)
				{
					item.frame = 2;
					return;
				}
				item.frame = 0;
				return;
			}
			break;

		case 21:
			if(event == 4)
			{
				battlefield.overlay = true;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				return;
			}
			if(event == 1)
			{
				if(item.textId == 17)
				{
					item.flags &= ~4;
					int phase;
					if((phase = battlefield.frameCounter & 3) == 0)
					{
						item.flags |= 4;
						return;
					}
					if(phase == 2)
					{
						item.frame = 1;
						return;
					}
					if(phase == 1)
					{
						item.frame = 2;
						return;
					}
					item.frame = 0;
					return;
				}
				break;
			}
			if(event == 128)
			{
				// Formats the renderer's version number into text 974.
				renderer.painter.formatNumber(renderer.strings[974], renderer.strings[item.textId], renderer.version);
				return;
			}
			break;

		case 22:
			// Screen 22 keeps one of three choices in settings[14], wrapping with keys 520 and
			// 2052; widgets 887 and 890 show the choice as their frame.
			if(event == 4)
			{
				battlefield.overlay = true;
				settings[14] = 0;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				return;
			}
			if(event == 8)
			{
				int choice = settings[14];
				if(renderer.isKeyPressed(520))
				{
					if(--choice < 0)
						choice = 2;
				} else
				if(renderer.isKeyPressed(2052) && ++choice >= 3)
					choice = 0;
				settings[14] = choice;
				return;
			}
			if(event == 256)
			{
				if(item.textId == 890)
				{
					item.style = 1;
					return;
				}
				break;
			}
			if(event == 1)
			{
				int choice = settings[14];
				if(item.textId == 887)
				{
					if(item.frame != choice)
					{
						item.frame = (byte)choice;
						item.flags |= 0x10;
						return;
					}
					break;
				}
				if(item.textId == 890 && item.frame != choice)
				{
					item.frame = (byte)choice;
					item.flags |= 0x10;
					return;
				}
				break;
			}
			if(event == 64 && item.textId == 886)
			{
				// Widget 886 asks the painter for saved data; when that succeeds, screen 28
				// confirms the download.
				downloadPending = renderer.painter.loadSaved();
				if(downloadPending)
				{
					item.target = 28;
					return;
				}
			}
			break;

		case 23:
			if(event == 4)
			{
				battlefield.overlay = true;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				return;
			}
			break;

		case 24:
			// Screen 24 is the name entry; a widget with flag 1 is the input box, spanning from
			// its target position to its start position.
			if(event == 4)
			{
				battlefield.overlay = true;
				return;
			}
			if(event == 16)
			{
				battlefield.overlay = false;
				return;
			}
			if(event == 256)
			{
				if((item.flags & 1) == 1)
				{
					int width = item.startX - item.targetX;
					int height = item.startY - item.targetY;
					beginTextEntry(item.targetX, item.targetY, width, height, 130);
					return;
				}
				break;
			}
			if(event == 1)
			{
				// The kind 1 widget is enabled only with a non-empty name, and then leads to
				// screen 16.
				if(item.kind == 1)
				{
					if(renderer.painter.lengthOf(buffer) > 0)
					{
						item.flags &= ~4;
						item.target = 16;
						return;
					}
					item.flags |= 4;
					item.target = 0;
					return;
				}
				// Widget 446 feeds keys to handleKey and shows the case mode as its frame.
				if(item.textId == 446)
				{
					handleKey(battlefield.elapsed);
					item.frame = (byte)caseMode;
					return;
				}
				break;
			}
			if(event == 2)
			{
				if((item.flags & 1) == 1)
				{
					drawTextEntry();
					return;
				}
				break;
			}
			// A new song (selectedSong -1) takes the next entry index, selectedSlot -2 appends it
			// to the active list when there is room, then name and song data are stored and the
			// music stops.
			if(event == 64 && item.kind == 1 && renderer.painter.lengthOf(buffer) > 0)
			{
				if(selectedSong == -1)
					selectedSong = player.entryCount++;
				if(selectedSlot == -2 && player.activeCount < player.maxActive)
					selectedSlot = player.activeCount++;
				if(selectedSlot > -1)
					player.activeSlots[selectedSlot] = (byte)selectedSong;
				player.setEntryName(renderer, selectedSong, buffer);
				saveSong(selectedSong);
				stopMusic();
				return;
			}
			break;

		case 25:
			if(handleTutorialEvent(screen, index, event))
				return;
			handleStageSummary(screen, index, event);
			return;

		case 26:
			handleReplaySummary(screen, index, event);
			return;

		case 27:
			handleCareerComplete(screen, index, event);
			return;

		case 28:
			// Screen 28 confirms an upload or download.
			if(event == 4)
			{
				battlefield.overlay = true;
				renderer.loadResource(25);
				return;
			}
			if(event == 16)
			{
				uploadPending = false;
				downloadPending = false;
				battlefield.overlay = false;
				return;
			}
			if(event == 256)
			{
				if(item.textId == 147 && (uploadPending || downloadPending))
				{
					item.frame = 1;
					return;
				}
				break;
			}
			if(event == 64 && item.kind == 1)
			{
				// Upload submits the song name, its loops and a level 1..3 from its average score,
				// then flushes the store.
				if(uploadPending)
				{
					item.target = 0;
					uploadPending = false;
					int overall = player.entries[selectedSong].stat;
					int tier = overall < 45 ? 0 : overall < 85 ? 1 : 2;
					renderer.painter.submit(player.getEntryName(selectedSong), songLoops, tier + 1);
					renderer.painter.store.flush();
					return;
				}
				if(downloadPending)
				{
					item.target = 0;
					downloadPending = false;
					renderer.painter.resetSaved();
					renderer.painter.store.flush();
					return;
				}
			}
			break;

		case 29:
			// Screen 29, reached through the key sequence, holds debug actions: 450 unlocks
			// everything and ends the tutorial, 451 resets the level and tutorial, 452 sets
			// debugKeyMask, 453 grants money, 454 unlocks progress, and 455 resets the songs.
			if(event == 64)
			{
				if(item.textId == 450)
				{
					player.money = 1000000;
					player.totalEarned = player.money;
					resetSlots();
					player.playerLevel = 9;
					markBands(63, 3);
					for(int n = 0; n < 7; n++)
						player.grantUpgrade(n);

					player.unlockedColors |= 0x3f;
					player.maxActive = 12;
					player.initDefaults(renderer);
					player.saveEntries(renderer);
					debugKeyMask = 32704;
					tutorialPart = 0;
					settings[3] = tutorialPart;
					renderer.saveSettings(settings, 13);
					slots[0].flags &= ~0x14;
					slots[0].flags |= 0x28;
					player.saveHeader(renderer, slots);
					return;
				}
				if(item.textId == 451)
				{
					player.playerLevel = 1;
					slots[2].requiredLevel = 0;
					tutorialPart = 0;
					settings[3] = tutorialPart;
					renderer.saveSettings(settings, 13);
					slots[0].flags &= ~0x14;
					slots[0].flags |= 0x28;
					player.saveHeader(renderer, slots);
					return;
				}
				if(item.textId == 452)
				{
					debugKeyMask = 32704;
					return;
				}
				if(item.textId == 453)
				{
					player.money = 1000000;
					player.totalEarned = player.money;
					player.saveHeader(renderer, slots);
					return;
				}
				if(item.textId == 454)
				{
					resetSlots();
					player.playerLevel = 9;
					markBands(63, 3);
					for(int n = 0; n < 7; n++)
						player.grantUpgrade(n);

					player.unlockedColors |= 0x3f;
					player.maxActive = 12;
					player.saveHeader(renderer, slots);
					return;
				}
				if(item.textId == 455)
				{
					player.initDefaults(renderer);
					player.saveEntries(renderer);
				}
			}
			break;

		default:
			break;
		}
	}

    // ── Constants ──────────────────────────────────────────────────────────────
    private static final int STAT_ROWS      = 10;
    /**
     * Values of battlefield.phase: the summaries animate only in PHASE_ACTIVE and draw their stats
     * in either phase.
     */
    private static final int PHASE_ACTIVE   = 4;
    private static final int PHASE_LEAVING  = 8;
    private static final int SCREEN_DUEL    = 14;
    /**
     * Event code of a screen opening.
     */
    private static final int MESSAGE_START  = 4;
    private static final int OVERFLOW_PAD   = 18;
    /**
     * Font of bubble and stats text; TEXT_ANCHOR is the anchor used when measuring bubble text.
     */
    private static final int TEXT_FONT      = 132;
    private static final int TEXT_ANCHOR    = 9;
    /**
     * Top of the stats clip on the two round summaries; the career summary uses 65, and all three
     * use height - OVERFLOW_PAD as the bottom.
     */
    private static final int STATS_CLIP_TOP = 30;

    public boolean isActive() { return true; }

    /**
     * Starts the speech bubble at the given text; an endIndex of -1 derives the end
     * from the renderer.
     */
    public void startBubble(int startIndex, int endIndex) {
        // Resource 172 holds the speaker names drawBubble reads as text 172 + side; advanceBubble
        // frees it when the group ends.
        renderer.loadResource(172);
        bubbleTextId = startIndex;
        if (endIndex == -1) {
            // With -1 the group ends at bubbleTextId + groupLength; a start of 474 with a group
            // length of 3 would end at 477, exclusive.
            bubbleEndId = bubbleTextId + renderer.groupLength(bubbleTextId);
        } else {
            bubbleEndId = endIndex;
        }
        bubbleScrollY        = 0;
        bubbleScrollTarget   = 0;
        chain         = 0;
        // 104 pixels wide and four text lines high; overflow then tells whether the first text
        // needs scrolling.
        bubbleTextWidth = 104;
        bubbleTextHeight  = renderer.fontHeight(TEXT_FONT) * 4;
        int text = resolveBubbleText(bubbleTextId);
        bubbleContentHeight      = renderer.measureText(text, 0, 0, TEXT_FONT, TEXT_ANCHOR, bubbleTextWidth);
        overflow   = bubbleContentHeight > bubbleTextHeight;
        // Raises battlefield.blocked until advanceBubble finishes the group.
        battlefield.blocked = true;
    }

    /**
     * Advances the bubble to its next text.
     *
     * @return true when the bubble has shown all its texts
     */
    public boolean advanceBubble() {
        // A text taller than the box is not skipped: the first press scrolls to its end (target =
        // visible height - content height), the next scrollBubble finds overflow false, and a
        // later press advances. Content 60 in a 48-pixel box scrolls to -12.
        if (overflow) {
            bubbleScrollTarget = bubbleTextHeight - bubbleContentHeight;
            return false;
        }

        // Stops the current effect sound between texts unless a song plays or the duel screen is
        // open.
        if (!songPlaying && battlefield.state != SCREEN_DUEL) {
            renderer.stopEffect();
        }

        // On the last text the bubble ends: the ids become equal, chain goes to -1, the
        // battlefield is released and resource 172 is freed.
        if (bubbleTextId + 1 >= bubbleEndId) {
            bubbleTextId       = bubbleEndId;
            chain = -1;
            battlefield.blocked    = false;
            renderer.freeResource(172);
            return true;
        }

        bubbleTextId++;
        bubbleScrollY        = 0;
        bubbleScrollTarget   = 0;
        chain         = 0;
        int text = resolveBubbleText(bubbleTextId);
        bubbleContentHeight      = renderer.measureText(text, 0, 0, TEXT_FONT, TEXT_ANCHOR, bubbleTextWidth);
        overflow   = bubbleContentHeight > bubbleTextHeight;
        return false;
    }

    /**
     * Checks the next key of the key sequence.
     * Returns true while the keys keep matching.
     * On the 4th match, switches to mode 29.
     */
    public boolean matchKeys() {
        // The index advances on every call, so a wrong key starts the sequence over; both callers
        // only call it after some key was pressed.
        if (renderer.isKeyPressed(cheatKeys[cheatKeyIndex++])) {
            if (cheatKeyIndex == 4) {
                cheatKeyIndex = 0;
                battlefield.changeScreen(29);
            }
            return true;
        }
        cheatKeyIndex = 0;
        return false;
    }


    /**
     * Handles the result-summary screen: on open it tallies the counters and
     * updates the slots, on update it scrolls the rows in, on draw it paints
     * the stats.
     */
    public void handleStageSummary(int screen, int index, int event) {
        Widget record = battlefield.records[index];
        // On open: loads the images, tallies what the round earned into counters, applies the
        // progress to the slots and saves, then prepares the rows to slide in from the right.
        if (event == MESSAGE_START) {
            battlefield.overlay = true;
            renderer.loadResource(723);
            renderer.loadResource(326);
            renderer.loadResource(184);
            renderer.loadResource(29);
            iconDrawer.show(renderer, settings[7], settings[8], settings[9]);

            // Counters 0..6 start at zero, the rest at -1.
            for (int step = 0; step < STAT_ROWS; step++) {
                counters[step] = (step <= 6) ? 0 : -1;
            }
            // Row 3 totals counts 4..6. Counts 1..3, 6 and 9 each try that many times to add a
            // random member, passing 10, 5 or -1; every success is logged in history and counted
            // in row 4.
            for (int step = 0; step < STAT_ROWS; step++) {
                if (step >= 4 && step <= 6) {
                    counters[3] += battleController.counts[step];
                }
                switch (step) {
                    case 9:
                        for (int i=0; i < battleController.counts[step]; i++) {
                            if (player.addRandomMember(this, -1)) {
                                history[counters[4]++] = player.lastAdded;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        for (int i=0; i < battleController.counts[step]; i++) {
                            if (player.addRandomMember(this, 10)) {
                                history[counters[4]++] = player.lastAdded;
                            }
                        }
                        break;
                    case 6:
                        for (int i=0; i < battleController.counts[step]; i++) {
                            if (player.addRandomMember(this, 5)) {
                                history[counters[4]++] = player.lastAdded;
                            }
                        }
                        break;
                }
            }
            // The round's score is paid out; rows 0, 1, 5 and 6 get the target, the old level
            // (turned into the gain below), the score and the new money.
            player.money   += battleController.score;
            player.totalEarned   += battleController.score;
            counters[0]  = battleController.target;
            counters[1]  = player.playerLevel;
            counters[5]  = battleController.score;
            counters[6]  = player.money;
            int mode = settings[10];
            // A won round (progress reached target) registers loop bands for modes 4, 5, 6 and 10
            // and raises the level by the slot's reward, capped at 9, then spends the reward:
            // level 3 with reward 2 becomes 5.
            if (battleController.progress >= battleController.target) {
                if (mode == 4) {
                    markBands(40, 1);
                }
                if (mode == 5) {
                    markBands(4, 1);
                }
                if (mode == 6) {
                    markBands(16, 1);
                }
                if (mode == 10) {
                    markBands(63, 3);
                }
                player.playerLevel = (byte) Display2.min(player.playerLevel + slots[mode].levelReward, 9);
                slots[mode].levelReward = 0;
                // Only a slot with flags 1 and 2 clear advances. Mode 2 is marked with flag 2 and
                // the choice moves to slot 3; modes 9 and 10 get flag 2 and queue their completion
                // text.
                if ((slots[mode].flags & 3) == 0) {
                    if (mode == 2) {
                        slots[mode].flags |=  2;
                        settings[10]++;
                    } else if (mode == 9 || mode == 10) {
                        slots[mode].flags |= 2;
                        slots[mode].flags |= 16;
                    } else {
                        // Other modes branch only while their completion text is unseen (0x20
                        // clear): 7 and 8 get flag 1 and either queue the text at level 7 or
                        // switch the choice to the other one (7 ^ 15 = 8); 5 and 6 get flag 2
                        // below level 5, otherwise slots 3..6 all trade flag 2 for flag 1, and
                        // both queue the text; the rest get flag 2 and queue it.
                        if ((slots[mode].flags & 32) == 0) {
                            if (mode == 7 || mode == 8) {
                                if (player.playerLevel == 7) {
                                    slots[mode].flags |= 16;
                                } else {
                                    settings[10] ^= 0xF;
                                }
                                slots[mode].flags |= 1;
                            } else if (mode == 5 || mode == 6) {
                                if (player.playerLevel < 5) {
                                    slots[mode].flags |= 2;
                                } else {
                                    for (int t = 3; t <= 6; t++) {
                                        slots[t].flags &= ~2;
                                        slots[t].flags |= 1;
                                    }
                                }
                                slots[mode].flags |= 16;
                            } else {
                                slots[mode].flags |=  16;
                                slots[mode].flags |= 2;
                            }
                        }
                        // These modes then take their follow-up values from labels[mode - 3], and
                        // row 2 shows the target colour + 1.
                        int labelIndex = mode - 3;
                        slots[mode].goal      = labels[labelIndex].goal;
                        slots[mode].requiredLevel      = labels[labelIndex].requiredLevel;
                        slots[mode].levelReward     = labels[labelIndex].levelReward;
                        for (int k = 0; k < 6; k++) {
                            slots[mode].colorCounts[k] = labels[labelIndex].colorCounts[k];
                        }
                        slots[mode].bonusCounts[0] = labels[labelIndex].bonusCounts[0];
                        slots[mode].bonusCounts[1] = labels[labelIndex].bonusCounts[1];
                        slots[mode].colorMask      = labels[labelIndex].colorMask;
                        counters[2]  = slots[mode].targetColor + 1;
                    }
                }
            }
            // Every slot 3..8 with flag 1 or 2 unlocks the colour bit of its target colour.
            for (int j = 3; j <= 8; j++) {
                if ((slots[j].flags & 3) != 0) {
                    player.unlockedColors |= 1 << slots[j].targetColor;
                }
            }
            player.saveHeader(renderer, slots);
            scrollHints = 0;
            statsPos.x = renderer.width + 10;
            statsPos.y = 40;
            // Row 1 becomes the level gain: 3 before and 5 after shows 2.
            counters[1] = player.playerLevel - counters[1];
            revealRow = -1;
            statsClipTop = STATS_CLIP_TOP;
            statsClipBottom = renderer.height - OVERFLOW_PAD;
        } else if (event == 16) {
            battlefield.overlay = false;
            iconDrawer.hide(renderer);
            renderer.freeResource(29);
            renderer.freeResource(184);
            renderer.freeResource(723);
            renderer.freeResource(326);
        } else if (event == 256) {
            if (record.kind == 1 && settings[10] == 10 && battleController.progress >= battleController.target) {
                record.target = 27;
            }
        } else if (event == 8) {
            if (battlefield.phase == PHASE_ACTIVE) {
                if (revealRow < 0) {
                    // Per frame while active: the first frame plays a win or lose sound, then
                    // statsPos.x slides to mid-screen at one pixel per 3 ms; once there, revealRow
                    // jumps to the next row with a positive value and x restarts off the right
                    // edge. With counters[1] at 0 and counters[2] at 4, row 0 is followed by row
                    // 2.
                    if (battleController.progress >= battleController.target) {
                        renderer.playSound(1003);
                    } else {
                        renderer.playSound(1002);
                    }
                    revealRow = 0;
                }
                int half = renderer.width / 2;
                if (statsPos.x > half) {
                    statsPos.x = clampToward(statsPos.x, half, 3);
                } else {
                    // Reaching STAT_ROWS leaves the labelled block, so x stays where it is and no
                    // further row slides.
                    nextRow: {
                        do {
                            if (revealRow >= STAT_ROWS) {
                                break nextRow;
                            }
                            revealRow++;
                        } while (revealRow >= STAT_ROWS || counters[revealRow] <= 0);
                        statsPos.x = renderer.width + 10;
                    }
                }
                // The player scrolls only outside the tutorial: keys 1 or 128 move the rows down
                // when bit 1 of scrollHints is set, keys 2 or 8192 move them up when bit 2 is.
                if (tutorialPart == 0) {
                    int pressed = renderer.pollKeys(8323, battlefield.elapsed);
                    if ((scrollHints & 1) == 1 && (pressed == 1 || pressed == 128)) {
                        statsPos.y += renderer.lineHeight;
                    }
                    if ((scrollHints & 2) == 2 && (pressed == 2 || pressed == 8192)) {
                        statsPos.y -= renderer.lineHeight;
                    }
                }
            }
        } else if (event == 1) {
            if (record.kind == 10) {
                if (battlefield.phase == PHASE_ACTIVE) {
                    record.flags &= ~4;
                }
            } else if (record.textId == 8) {
                // Widget 8's value ramps to 1000 over one second and drives the level meter below.
                record.value = Display2.min(record.value + battlefield.elapsed, 1000);
            } else if (record.textId == 17) {
                // The arrow widget is off without scroll hints and otherwise shows frame 1 for bit
                // 2, frame 2 for bit 1, and frame 0 for both.
                if (scrollHints == 0) {
                    record.flags |= 4;
                } else {
                    if ((record.flags & 4) == 4) {
                        record.flags &= ~4;
                        record.timer = 0;
                    }
                    if (scrollHints == 2) {
                        record.frame = 1;
                    } else if (scrollHints == 1) {
                        record.frame = 2;
                    } else {
                        record.frame = 0;
                    }
                }
            }
        } else if (event == 2
                && record.textId == 8) {
            iconDrawer.draw(renderer, 8, 107, 8);
            if (battlefield.phase == PHASE_ACTIVE || battlefield.phase == PHASE_LEAVING) {
                drawStats(statsPos.x, statsPos.y, renderer.width / 2);
            }
            if (player.playerLevel > 0 && record.x == record.targetX) {
                // The level meter image is clipped from y 68 toward (9 - level) * 7 + 5 as value
                // goes from 0 to 1000. Level 9 halfway (value 500): (5 - 68) * 500 / 1000 + 68 =
                // 37.
                int i = (9 - player.playerLevel) * 7 + 5;
                int clipY = (i - 68) * record.value / 1000 + 68;
                renderer.setClip(0, record.y + clipY, 0, 0);
                renderer.drawImage(9, record.x + 13, record.y + 6, 9);
            }
            // Asks for a redraw every frame so the animation keeps running.
            battlefield.redrawNeeded = true;
        }
    }

    /**
     * Handles the recording screen (14): 4 opens, 16 closes, 8 updates,
     * 1024 and 2 draw, 1 updates the widgets.
     */
    public void handleDuelScreen(int screen, int index, int event) {
        Widget record = battlefield.records[index];
        if (event == MESSAGE_START) {
            battlefield.overlay = true;
            duel.startRound(this, renderer);
            // pendingHit starts at 0 for each round.
            pendingHit = 0;
        } else if (event == 16) {
            battlefield.overlay = false;
            stopMusic();
            duel.endRound(renderer);
        } else if (event == 8) {
            // When the duel reports it is over, result screen 15 opens.
            if (!duel.update(this, renderer, battlefield.elapsed)) {
                battlefield.changeScreen(15);
            }
        } else if (event == 1024) {
            if (record.textId == 102) {
                // Clears the strip behind the slot image before it is drawn.
                renderer.fillRect(8, record.y, renderer.width - 16, renderer.imageHeight(102), 0, 0);
            }
        } else if (event == 2) {
            if (record.textId == 102) {
                duel.drawSlot(this, renderer, record.x, record.y);
            } else if (record.textId == 109) {
                duel.drawHud(this, renderer, record.x, record.y);
            } else if (record.textId == 111) {
                duel.drawMemberName(this, renderer, player, record.x, record.y);
            }
        } else if (event == 1) {
            // Widget 305 is left as it is in phase 1; in any other phase it is reset and gets flag
            // 4.
            if (record.textId == 305) {
                switch (duel.phase) {
                    case 1:
                        return;
                    default:
                        record.substate = 0;
                        record.flags |= 4;
                        return;
                }
            }
            // Widget 287 shows the duel state as a frame offset from text 287: in phase 1 the
            // current slot (305 + slot - 287), in phase 2 each pending hit for 500 ms, and in
            // phase 3, once the frame reaches 6, the result meter * 100 / 300 / 17, so a meter of
            // 150 gives 2.
            if (record.textId == 287) {
                switch (duel.phase) {
                    case 1:
                        if (record.frame != (305 + duel.slot) - record.textId) {
                            record.frame = (byte) ((305 + duel.slot) - record.textId);
                            record.timer = 0;
                            record.flags &= ~4;
                            record.flags |= 0x10;
                            return;
                        }
                        break;
                    case 2:
                        if (pendingHit != 0) {
                            record.frame = (byte) (pendingHit - record.textId);
                            duel.applyHit(this, pendingHit);
                            record.substate = 0;
                            record.timer = 500;
                            record.flags &= ~4;
                            record.flags |= 0x10;
                            pendingHit = 0;
                            return;
                        }
                        // After a hit the frame counts its 500 ms down and then sets flag 4.
                        if (record.timer != 0 && record.substate == 0) {
                            record.timer -= battlefield.elapsed;
                            if (record.timer <= 0) {
                                record.timer = 0;
                                record.flags |= 4;
                                return;
                            }
                        }
                        break;
                    case 3:
                        if (record.frame >= 293 - record.textId) {
                            record.frame = (byte) (((duel.meter * 100) / 300) / 17);
                            record.substate = 4;
                            record.timer = 0;
                            record.flags &= ~4;
                            record.flags |= 0x10;
                            return;
                        }
                        break;
                    default:
                        record.frame = 0;
                        record.flags |= 4;
                        return;
                }
            } else if (record.kind == 1) {
                // Kind 1 is enabled in phase 1 only once all four parts are done (doneMask 15).
                if (duel.phase == 1 && duel.doneMask == 15) {
                    record.flags &= ~4;
                    return;
                }
                record.flags |= 4;
            }
        }
    }

    /**
     * Handles the look picker (screen 7): 4 opens it and keeps the current look,
     * 16 closes and saves the settings, 8 picks a random look on #, 256 fills in
     * the owner's name, 1024/2 draw, and 64 cycles body, hair or colour, or
     * restores the kept look on Back.
     */
    public void handleLookScreen(int screen, int index, int event) {
        Widget record = battlefield.records[index];
        if (event == MESSAGE_START) {
            battlefield.overlay = true;
            // A tile of -1 starts at 0, and the current look is kept for Back.
            if (settings[7] == -1) {
                settings[7] = 0;
            }
            savedLook[0] = settings[7];
            savedLook[1] = settings[8];
            savedLook[2] = settings[9];
            iconDrawer.show(renderer, settings[7], settings[8], settings[9]);
            renderer.loadResource(335);
        } else if (event == 16) {
            battlefield.overlay = false;
            iconDrawer.hide(renderer);
            renderer.freeResource(335);
            renderer.saveSettings(settings, 13);
        } else if (event == 8) {
            // The pound key picks a random tile 0..5, variant 0..3 and colour 0..3 and rebuilds
            // only what changed.
            if (renderer.isKeyPressed(Display2.KEY_POUND)) {
                settings[7] = renderer.nextRandom(6);
                settings[8] = renderer.nextRandom(4);
                settings[9] = renderer.nextRandom(4);
                iconDrawer.change(renderer, settings[7], settings[8], settings[9]);
            }
        } else if (event == 256) {
            if (record.textId == 973) {
                renderer.painter.copy(renderer.strings[973], player.ownerName);
            }
        } else if (event == 1) {
            if (record.textId == 124) {
                battlefield.scroll = 0;
            }
        } else if (event == 1024) {
            // Widget 124 is pinned 103 pixels from the right edge with its two images, and drawing
            // is clipped to its bounds.
            if (record.textId == 124) {
                renderer.setClip(0, 0, 0, 0);
                record.targetX = (short) (renderer.width - 103);
                record.x = record.targetX;
                renderer.drawImage(127, renderer.width - 8, record.y + 3, 33);
                renderer.drawImage(128, record.x + 12, record.y + 17, 9);
                renderer.setClip(record.x, record.y, record.width, record.height);
            }
        } else if (event == 2) {
            if (record.textId == 125) {
                iconDrawer.draw(renderer, record.x + 3, record.y + 86, 8);
            } else if (record.textId == 334) {
                // Shows the tile as text 335 + tile / 3 formatted with tile % 3 + 1, so tile 4
                // uses text 336 with the number 2.
                if (battlefield.phase == PHASE_ACTIVE) {
                    int color = settings[7];
                    int x = renderer.width - 53;
                    int y = record.y + renderer.lineHeight - 3;
                    int font = 335 + (color / 3);
                    int charNum = color % 3;
                    renderer.selectFont(TEXT_FONT);
                    renderer.painter.formatNumber(renderer.strings[974], renderer.strings[font], charNum + 1);
                    renderer.drawText(974, x, y, 16777215, 17);
                }
            } else if (record.textId == 337) {
                if (battlefield.phase == PHASE_ACTIVE) {
                    // Swatch of the current top colour, next to the value column.
                    int x = renderer.width - 53 - 7;
                    int y = record.y + renderer.lineHeight - 3;
                    renderer.fillRect(x, y, 15, 15, iconDrawer.currentColor(), 8421504);
                }
            } else if (record.textId == 338) {
                if (battlefield.phase == PHASE_ACTIVE) {
                    int x = renderer.width - 53 - 7;
                    int y = record.y + renderer.lineHeight - 3;
                    renderer.fillRect(x, y, 15, 15, iconDrawer.bottomColor(), 8421504);
                }
            }
        } else if (event == 64) {
            // Activating a widget other than the three pickers: kind 2 restores the kept look;
            // settings are saved on close either way.
            if (record.textId != 334 && record.textId != 337 && record.textId != 338) {
                if (record.kind == 2) {
                    settings[7] = savedLook[0];
                    settings[8] = savedLook[1];
                    settings[9] = savedLook[2];
                }
            } else if (renderer.isKeyPressed(2572)) {
                int direction = (renderer.isKeyPressed(2052)) ? 1 : -1;
                int settingIndex = (record.textId == 334) ? 7 : (record.textId == 337) ? 8 : 9;
                int limit = (record.textId == 334) ? 6 : (record.textId == 337) ? 4 : 4;
                settings[settingIndex] += direction;
                if (settings[settingIndex] >= limit) {
                    settings[settingIndex] = 0;
                }
                if (settings[settingIndex] < 0) {
                    settings[settingIndex] = limit - 1;
                }
                iconDrawer.change(renderer, settings[7], settings[8], settings[9]);
            }
        }
    }

    /**
     * Simpler variant of {@link #handleStageSummary}: opens the summary screen,
     * scrolls its rows in and draws the stats.
     */
    public void handleReplaySummary(int screen, int index, int event) {
        Widget record = battlefield.records[index];
        if (event == MESSAGE_START) {
            battlefield.overlay = true;
            renderer.loadResource(310);
            renderer.loadResource(184);
            renderer.loadResource(29);
            iconDrawer.show(renderer, settings[7], settings[8], settings[9]);
            for (int step = 0; step < STAT_ROWS; step++) {
                counters[step] = (step <= 6) ? 0 : -1;
            }
            // Rows 0, 5 and 6 get the target, the score, and the money plus the score, which is
            // shown but not paid out here; rows 7..9 stay hidden.
            counters[0]  = battleController.target;
            counters[5]  = battleController.score;
            counters[6]  = player.money + counters[5];
            scrollHints = 0;
            statsPos.x = renderer.width + 10;
            statsPos.y = 40;
            // The reveal starts at row 0 at once, with no win or lose sound.
            revealRow = 0;
            statsClipTop = STATS_CLIP_TOP;
            statsClipBottom = renderer.height - OVERFLOW_PAD;
        } else if (event == 16) {
            battlefield.overlay = false;
            iconDrawer.hide(renderer);
            renderer.freeResource(29);
            renderer.freeResource(184);
            renderer.freeResource(310);
        } else if (event == 8) {
            if (battlefield.phase == PHASE_ACTIVE) {
                int half = renderer.width / 2;
                if (statsPos.x > half) {
                    statsPos.x = clampToward(statsPos.x, half, 3);
                } else {
                    nextRow: {
                        do {
                            if (revealRow >= STAT_ROWS) {
                                break nextRow;
                            }
                            revealRow++;
                        } while (revealRow >= STAT_ROWS || counters[revealRow] <= 0);
                        statsPos.x = renderer.width + 10;
                    }
                }
            }
            // Scrolling here works in the tutorial too.
            int pressed = renderer.pollKeys(8323, battlefield.elapsed);
            if ((scrollHints & 1) == 1 && (pressed == 1 || pressed == 128)) {
                statsPos.y += renderer.lineHeight;
            }
            if ((scrollHints & 2) == 2 && (pressed == 2 || pressed == 0x2000)) {
                statsPos.y -= renderer.lineHeight;
            }
        } else if (event == 1) {
            if (record.kind == 10) {
                if (battlefield.phase == PHASE_ACTIVE) {
                    record.flags &= ~4;
                }
            }
        } else if (event == 2) {
            if (record.textId == 8) {
                iconDrawer.draw(renderer, 8, 107, 8);
                if (battlefield.phase == PHASE_ACTIVE || battlefield.phase == PHASE_LEAVING) {
                    drawStats(statsPos.x, statsPos.y, renderer.width / 2);
                }
                // The level meter is drawn at its final height straight away.
                if (player.playerLevel > 0) {
                    int rowOffset = (9 - player.playerLevel) * 7 + 5;
                    renderer.setClip(0, record.y + rowOffset, 0, 0);
                    renderer.drawImage(9, record.x + 13, record.y + 6, 9);
                }
                battlefield.redrawNeeded = true;
            }
        }
    }


  /**
   * Career summary (screen 27): shows rows 7..9 while effects play, and plays the best-scoring
   * song.
   */
  public final void handleCareerComplete(int screen, int index, int event)
  {
    Widget entry = battlefield.records[index];
    if (event == MESSAGE_START)
    {
      battlefield.overlay = true;
      renderer.loadResource(723);
      renderer.loadResource(29);
      renderer.loadResource(25);

      iconDrawer.show(renderer, settings[7], settings[8], settings[9]);

      for (int idx = 0; idx < STAT_ROWS; idx++)
      {
        counters[idx] = idx <= 6 ? 0 : -1;
      }

      // Only rows 7..9 are shown: total earnings, the entry with the highest score, and the number
      // of ids collectTopIds wrote into history.
      counters[7] = player.totalEarned;
      counters[8] = player.indexOfHighestScore();
      counters[9] = player.collectTopIds(history);

      scrollHints = 0;

      statsPos.x = 15;
      statsPos.y = 70;

      statsClipTop = 65;
      statsClipBottom = renderer.height - OVERFLOW_PAD;
      // revealRow 6 makes the first update reveal row 7; rows slide in from the left to x 15.
      revealRow = 6;

      // Plays the best song, so counters[8] must be a valid entry index.
      playSong(counters[8]);

      return;
    }
    else if (event == 16)
    {
      battlefield.overlay = false;

      stopMusic();

      renderer.effects.stopAll();

      renderer.freeResource(723);
      renderer.freeResource(29);
      renderer.freeResource(25);

      iconDrawer.hide(renderer);

      return;
    }
    else if (event == 8)
    {

      // Once a row has arrived and no effect runs, the next row is revealed with its own effect
      // and starts at -width / 2.
      if (statsPos.x >= 15)
      {
        // Advance to the next scripted effect once the previous one has finished
        if (revealRow < STAT_ROWS && renderer.effects.countActive() == 0)
        {
          revealRow++;

          if (revealRow < STAT_ROWS)
          {
            if (revealRow == 7)
            {
              renderer.effects.play(150, 75, 3, 100, 1);
            }
            else if (revealRow == 8)
            {
              renderer.effects.play(110, 100, 3, 100, 1);
            }
            else if (revealRow == 9)
            {
              renderer.effects.play(100, 150, 3, 100, 1);
            }

            statsPos.x = -renderer.width / 2;
          }
        }
      }
      else
      {
        statsPos.x = clampToward(statsPos.x, 15, 3);
      }

      // After the last row, random effects appear anywhere with a 10% chance per update while
      // fewer than 5 run.
      if (revealRow == STAT_ROWS && renderer.effects.countActive() < 5 && renderer.nextRandom(100) < 10)
      {
        renderer.effects.play(renderer.randomRange(20, renderer.width - 20), renderer.randomRange(60, renderer.height - 40), 3, 100, 1);
      }

      renderer.effects.advance(battlefield.elapsed);

      int pressed = renderer.pollKeys(8323, battlefield.elapsed);

      if ((scrollHints & 1) == 1 && (pressed == 1 || pressed == 128))
      {
        // The scroll step here is one text-font line rather than lineHeight.
        statsPos.y += renderer.fontHeight(TEXT_FONT);
      }

      if ((scrollHints & 2) == 2 && (pressed == 2 || pressed == 8192))
      {
        statsPos.y -= renderer.fontHeight(TEXT_FONT);
      }
    }
    else if (event == 1)
    {
      if (entry.textId == 17)
      {
        if (scrollHints == 0)
        {
          entry.flags |= 4;
        }
        else
        {
          if ((entry.flags & 4) == 4)
          {
            entry.flags &= ~4;
            entry.timer = 0;
          }

          if (scrollHints == 2)
          {
            entry.frame = 1;
          }
          else if (scrollHints == 1)
          {
            entry.frame = 2;
          }
          else
          {
            entry.frame = 0;
          }
        }
      }
    }
    else if (event == 2)
    {
      if (entry.textId == 151)
      {
        renderer.effects.draw(renderer);
        iconDrawer.draw(renderer, renderer.width - 8, renderer.height - 19, 32);

        if (battlefield.phase == PHASE_ACTIVE || battlefield.phase == PHASE_LEAVING)
        {
          drawStats(statsPos.x, statsPos.y, 15);
        }
      }
    }
  }

  /**
   * Position of entry id in the active list, or -1; a linear search over activeCount.
   */
  public final int indexOfId(int id)
  {
    for (int i = 0; i < player.activeCount; i++)
    {
      if (player.activeSlots[i] == id)
      {
        return i;
      }
    }

    return -1;
  }

  /**
   * Resets the song being edited: song -1 and slot -2 make the next save on screen 24 create a new
   * entry and append it to the active list; tempo index 2 (115 bpm) is the default.
   */
  public final void clearSongSelection()
  {
    selectedSong = -1;

    selectedSlot = -2;

    for (int i = 0; i < 4; i++)
    {
      browsedIndex[i] = 0;
      chosenIndex[i] = -1;
      chosenLoops[i] = -1;
    }

    tempoIndex = 2;
  }

  /**
   * Starts the intro bubble of slot id: slots 3..10 each have a first text id, and any other id
   * keeps the previous bubbleTextId. The group is loaded before the bubble starts, and its length
   * decides where the bubble ends.
   */
  public final void setSpriteForLevel(int id)
  {
    switch (id)
    {
      case 3:
        bubbleTextId = 619;
        break;
      case 4:
        bubbleTextId = 624;
        break;
      case 5:
        bubbleTextId = 630;
        break;
      case 6:
        bubbleTextId = 637;
        break;
      case 7:
        bubbleTextId = 642;
        break;
      case 8:
        bubbleTextId = 646;
        break;
      case 9:
        bubbleTextId = 651;
        break;
      case 10:
        bubbleTextId = 661;
        break;
    }

    renderer.loadResource(bubbleTextId);

    startBubble(bubbleTextId, -1);
  }

  /**
   * Same as setSpriteForLevel for completion texts: slots 5 and 6 share one picked by level (669
   * below 5, 672 from 5), and slots 7 and 8 share 676.
   */
  public final void setSpriteForStage(int id)
  {
    switch (id)
    {
      case 3:
        bubbleTextId = 662;
        break;
      case 4:
        bubbleTextId = 666;
        break;
      case 5:
      case 6:
        if (player.playerLevel < 5)
        {
          bubbleTextId = 669;
        }
        else
        {
          bubbleTextId = 672;
        }

        break;
      case 7:
      case 8:
        bubbleTextId = 676;
        break;
      case 9:
        bubbleTextId = 695;
        break;
      case 10:
        bubbleTextId = 698;
        break;
    }

    renderer.loadResource(bubbleTextId);

    startBubble(bubbleTextId, -1);
  }

  /**
   * Linear search over the count stored in element 0.
   */
  public final boolean isIgnoredNote(int id)
  {
    for (int i = 1; i <= ignoredNotes[0]; i++)
    {
      if (id == ignoredNotes[i])
      {
        return true;
      }
    }

    return false;
  }

  /**
   * One-time set-up once the renderer is ready: fills the tables, reads the band data, caches the
   * language names, initialises the subsystems, builds slots and labels from packed tables, and
   * finally loads or creates the save data. The order matters: slots must exist before loadHeader
   * fills them, and creating starter songs needs bandLimits and bandValues.
   */
  public final void initialize()
  {
    // 256-step sine and cosine tables in 16.16 fixed point
    int[] sinValues = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359,
                       15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465,
                       30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
                       44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581,
                       54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144,
                       61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
                       65220, 65358, 65457, 65516, 65535, 65516, 65457, 65358, 65220, 65043,
                       64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144,
                       60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581,
                       52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806,
                       41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465,
                       28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359,
                       12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215,
                       -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479,
                       -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893,
                       -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806,
                       -44011, -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639,
                       -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913,
                       -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276,
                       -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516,
                       -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571,
                       -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538,
                       -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660,
                       -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319,
                       -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020,
                       -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359,
                       -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608};

    int[] cosValues = {65536, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943,
                       63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538,
                       57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624,
                       48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736,
                       36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586,
                       22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022,
                       6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616,
                       -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586,
                       -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409,
                       -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464,
                       -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212,
                       -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228,
                       -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220,
                       -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043,
                       -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705,
                       -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368,
                       -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340,
                       -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061,
                       -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078,
                       -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022,
                       -6423, -4821, -3215, -1608, 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204,
                       12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557,
                       28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
                       41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665,
                       52638, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913,
                       60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
                       64826, 65043, 65220, 65358, 65457, 65516};

    for (int i = 0; i < 256; i++)
    {
      sineTable[i] = sinValues[i];
      cosineTable[i] = cosValues[i];
    }

    songClock = 0;

    songPlaying = false;

    // Beats per minute for tempoIndex 0..3.
    tempos[0] = 70;
    tempos[1] = 95;
    tempos[2] = 115;
    tempos[3] = 140;

    tempoIndex = 2;

    // Anchors and bounds come from the painter, so statsPos and inputBox exist only after this
    // call.
    statsPos = renderer.painter.createAnchor();

    inputBox = renderer.painter.createBounds();

    int[] bandSizes = {8, 9, 7, 5, 6, 5};

    // Running sum giving 8, 17, 24, 29, 35, 40, so the six bands split the 40 loop numbers.
    for (int i = 0; i < 6; i++)
    {
      bandLimits[i] = bandSizes[i] + (i > 0 ? bandLimits[i - 1] : 0);
    }

    // 160 bytes, one per part for each of the 40 loop numbers, with the part varying fastest.
    renderer.reader.open(renderer.strings[897]);

    for (int step = 0; step < 40; step++)
    {
      for (int channel = 0; channel < 4; channel++)
      {
        renderer.reader.readBytes(renderer.readBuffer, 1);

        bandValues[channel][step] = renderer.readBuffer[0];
      }
    }

    renderer.reader.close();

    for (int i = 0; i < languageNames.length; i++)
    {
      languageNames[i] = 0;
    }

    int savedLanguage = renderer.language;

    // Loads string 141 in each of the first five languages by switching renderer.language and
    // reloading, storing each into its 50-byte slot; the language in use is restored afterwards.
    for (int band = 0; band < 5; band++)
    {
      renderer.language = band;

      renderer.freeResource(141);
      renderer.loadResource(141);

      renderer.painter.copyBytes(languageNames, band * 50, renderer.strings[141], 0);
    }

    renderer.language = savedLanguage;

    // String 902, loaded here, is the marker scanTrack searches for in a part's text event.
    renderer.loadResource(902);
    renderer.loadResource(464);
    renderer.loadResource(2);

    renderer.effects.init(renderer);

    battleController.setup(renderer);

    choiceMenu.clearState(renderer);

    duel.initialize(renderer);

    player.initEntries(renderer);

    fonts.init(renderer);

    clock = 0;
    lastClock = 0;

    // No ignored notes until a track is scanned.
    ignoredNotes[0] = 0;

    savedSongRow = -1;
    savedLevelRow = -1;

    chain = -1;
    uploadPending = false;
    downloadPending = false;
    resumeMusic = false;
    cheatKeyIndex = 0;
    debugKeyMask = 0;

    // The four key masks matchKeys expects, in order.
    int[] keySeed = {64, 256, 16384, 4096};

    for (int i = 0; i < 4; i++)
    {
      cheatKeys[i] = keySeed[i];
    }

    // Twenty values per slot: goal, required level, level reward, cost, six colour counts, two
    // bonus counts, colour mask, target colour, anchor x and y, and four links. Slot 0 thus costs
    // 12, sits at (75, 214) and links to 7, 1, -1 and 4.
    int[] slotData = {0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, 75, 214, 7, 1, -1, 4, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0,
                      144, 288, 0, -1, 2, 3, 8, 0, 1, 7, 15, 15, 0, 0, 0, 0, 0, 0, 63, 0, 36, 347, -1, -1, -1, 1, 12, 1, 1, 11, 20, 10, 0,
                      0, 0, 0, 0, 0, 63, 0, 215, 333, 4, -1, 1, 10, 25, 2, 1, 17, 10, 20, 0, 0, 0, 0, 0, 0, 63, 1, 235, 225, 6, 3, 0, -1,
                      15, 3, 1, 20, 5, 5, 0, 5, 0, 20, 5, 0, 63, 5, 155, 10, -1, 6, 9, 8, 15, 3, 1, 12, 5, 5, 0, 20, 0, 5, 5, 0, 63, 3, 247,
                      116, 5, 4, 7, 8, 30, 5, 1, 19, 5, 5, 20, 5, 5, 5, 7, 3, 63, 2, 70, 114, 9, 0, -1, 6, 18, 5, 1, 18, 5, 5, 5, 5, 20, 5, 7,
                      3, 63, 4, 325, 21, -1, 6, 5, -1, 22, 7, 1, 4, 10, 10, 10, 10, 10, 10, 15, 10, 63, 0, 33, 18, -1, 7, -1, 5, 26, 8, 1, 6,
                      10, 10, 10, 10, 10, 10, 20, 20, 63, 0, 321, 361, -1, -1, 3, -1};

    // Twelve values per label, in the same order as a slot up to the colour mask.
    int[] labelData = {16, 1, 0, 10, 5, 10, 5, 10, 5, 0, 0, 21, 12, 2, 0, 5, 20, 5, 5, 5, 5, 0, 0, 2, 16, 3, 0, 5, 10, 5, 10, 5, 10, 5, 0, 42, 12, 3, 0, 5, 5, 5,
                       20, 5, 5, 5, 0, 8, 15, 5, 0, 5, 5, 22, 5, 5, 5, 5, 5, 63, 15, 5, 0, 5, 5, 5, 5, 22, 5, 5, 5, 16};

    int dataPos = 0;

    for (int slot = 0; slot < 11; slot++)
    {
      defaultSlots[slot] = new Slot();

      slots[slot] = new Slot();

      defaultSlots[slot].anchor = renderer.painter.createAnchor();
      slots[slot].anchor = renderer.painter.createAnchor();

      // Fields that resetSlots restores go into defaultSlots; cost, target colour, anchor and
      // links go straight into slots, since resetSlots does not touch them.
      defaultSlots[slot].goal = (byte)slotData[dataPos++];
      defaultSlots[slot].requiredLevel = (byte)slotData[dataPos++];
      defaultSlots[slot].levelReward = (byte)slotData[dataPos++];

      slots[slot].cost = (byte)slotData[dataPos++];

      for (int v = 0; v < 6; v++)
      {
        defaultSlots[slot].colorCounts[v] = (byte)slotData[dataPos++];
      }

      defaultSlots[slot].bonusCounts[0] = (byte)slotData[dataPos++];
      defaultSlots[slot].bonusCounts[1] = (byte)slotData[dataPos++];

      defaultSlots[slot].colorMask = (byte)slotData[dataPos++];

      slots[slot].targetColor = (byte)slotData[dataPos++];

      slots[slot].anchor.x = slotData[dataPos++];
      slots[slot].anchor.y = slotData[dataPos++];

      for (int v = 0; v < 4; v++)
      {
        slots[slot].links[v] = (byte)slotData[dataPos++];
      }
    }

    // Copies the defaults into the live slots and sets their flags.
    resetSlots();

    int labelPos = 0;

    for (int label = 0; label < 6; label++)
    {
      labels[label] = new Slot();

      labels[label].anchor = renderer.painter.createAnchor();

      labels[label].goal = (byte)labelData[labelPos++];
      labels[label].requiredLevel = (byte)labelData[labelPos++];
      labels[label].levelReward = (byte)labelData[labelPos++];

      for (int v = 0; v < 6; v++)
      {
        labels[label].colorCounts[v] = (byte)labelData[labelPos++];
      }

      labels[label].bonusCounts[0] = (byte)labelData[labelPos++];
      labels[label].bonusCounts[1] = (byte)labelData[labelPos++];

      labels[label].colorMask = (byte)labelData[labelPos++];
    }

    int[] idList = {987};

    for (int entryIndex = 0; entryIndex < 1; entryIndex++)
    {
      dialogStack[entryIndex] = new Dialog();

      dialogStack[entryIndex].content = null;

      // Data 987 is loaded into the single dialog entry only when the renderer can load; otherwise
      // its content stays null.
      if (renderer.canLoad && renderer.loadData(idList[entryIndex], null, true))
      {
        dialogStack[entryIndex].content = renderer.loadedData;
        dialogStack[entryIndex].length = renderer.loadedLength;
      }
    }

    iconDrawer.initTables();

    for (int i = 0; i < 11; i++)
    {
      entries[i] = new Placeholder();
    }

    // Without saved songs (-1) the two starter songs are created; a missing header resets all
    // progress, which also recreates the starter songs.
    if (player.loadEntries(renderer, 895) == -1)
    {
      createStarterSongs();
    }

    if (!player.loadHeader(renderer, slots))
    {
      resetProgress();
    }
  }

  // Picks the entry of the band with the lowest value for the channel, skipping the excluded one
  public final int pickLeastUsedSlot(int band, int channel, int exclude)
  {
    // best starts at 4, so only loops valued 0..3 can win, ties keep the first, and with none
    // below 4 the result is index 0. Band 1 searches loops 8..16. The chosen loop is then
    // registered for the part with player.insertSorted.
    int best = 4;
    int bestIndex = 0;
    int start;

    for (int i = start = band > 0 ? bandLimits[band - 1] : 0; i < bandLimits[band]; i++)
    {
      if (bandValues[channel][i] < best && i != exclude)
      {
        best = bandValues[channel][i];
        bestIndex = i;
      }
    }

    player.insertSorted(this, channel, bestIndex);

    return bestIndex;
  }


    /**
     * Loads the starter template (data 896) and gives its two songs loops: song 0 takes the
     * lowest-valued band-0 loop in every part, song 1 takes band 1 for parts 0 and 2 and, for
     * parts 1 and 3, a band-0 loop other than song 0's.
     */
    public final void createStarterSongs() {
        this.player.loadEntries(this.renderer, 896);
        this.player.entries[0].groups[0] = (byte) this.pickLeastUsedSlot(0, 0, -1);
        this.player.entries[0].groups[1] = (byte) this.pickLeastUsedSlot(0, 1, -1);
        this.player.entries[0].groups[2] = (byte) this.pickLeastUsedSlot(0, 2, -1);
        this.player.entries[0].groups[3] = (byte) this.pickLeastUsedSlot(0, 3, -1);
        this.player.entries[1].groups[0] = (byte) this.pickLeastUsedSlot(1, 0, -1);
        this.player.entries[1].groups[1] = (byte) this.pickLeastUsedSlot(0, 1, this.player.entries[0].groups[1]);
        this.player.entries[1].groups[2] = (byte) this.pickLeastUsedSlot(1, 2, -1);
        this.player.entries[1].groups[3] = (byte) this.pickLeastUsedSlot(0, 3, this.player.entries[0].groups[3]);
        this.player.clearGroupFlags();
    }

    /**
     * Full restart: clears the player, restores the slot defaults, registers bands 0 and 1 (mask
     * 3) up to value 1, makes the starter songs the whole active list, and saves both header and
     * entries.
     */
    public final void resetProgress() {
        this.player.resetState();
        this.resetSlots();
        this.markBands(3, 1);
        this.createStarterSongs();
        this.player.clearGroupFlags();
        for (int i = 0; i < this.player.entryCount; i++) {
            this.player.activeSlots[i] = (byte) i;
        }
        this.player.activeCount = (byte) this.player.entryCount;
        this.player.saveHeader(this.renderer, this.slots);
        this.player.saveEntries(this.renderer);
    }

    /**
     * Records the bands in bandMask and registers, for every part, each loop of those bands whose
     * value is at most limit. Mask 40 (bits 3 and 5) covers loops 24..28 and 35..39.
     */
    public final void markBands(int bandMask, int limit) {
        this.player.bandMask |= bandMask;
        for (int band = 0; band < 6; band++) {
            if ((1 << band & bandMask) == 0) continue;
            for (int ch = 0; ch < 4; ch++) {
                for (int idx = band > 0 ? this.bandLimits[band - 1] : 0; idx < this.bandLimits[band]; idx++) {
                    if (this.bandValues[ch][idx] > limit) continue;
                    this.player.insertSorted(this, ch, idx);
                }
            }
        }
    }

    /**
     * Copies the default goals, requirements, rewards and colour data into the live slots and
     * clears their flags, except slots 4 and 7, which start with flag 0x80; resolveBubbleText
     * shows such a slot's goal multiplied by 100, and drawStats picks text 185 for it.
     */
    public final void resetSlots() {
        for (int i = 0; i < 11; i++) {
            this.slots[i].goal = this.defaultSlots[i].goal;
            this.slots[i].requiredLevel = this.defaultSlots[i].requiredLevel;
            this.slots[i].levelReward = this.defaultSlots[i].levelReward;
            for (int j = 0; j < 6; j++) {
                this.slots[i].colorCounts[j] = this.defaultSlots[i].colorCounts[j];
            }
            this.slots[i].bonusCounts[0] = this.defaultSlots[i].bonusCounts[0];
            this.slots[i].bonusCounts[1] = this.defaultSlots[i].bonusCounts[1];
            this.slots[i].colorMask = this.defaultSlots[i].colorMask;
            this.slots[i].flags = (byte) (i != 4 && i != 7 ? 0 : 128);
        }
    }

    /**
     * Stores the current loops, tempo and the last duel's part scores, average and total into
     * entry track, then saves the entries and the header.
     */
    public final void saveSong(int track) {
        for (int ch = 0; ch < 4; ch++) {
            this.player.entries[track].groups[ch] = (byte) this.songLoops[ch];
            this.player.entries[track].attributes[ch] = (byte) this.duel.slotScores[ch];
        }
        this.player.entries[track].level = (byte) this.tempoIndex;
        this.player.entries[track].stat = this.duel.averageScore;
        this.player.entries[track].score = this.duel.scoreTotal;
        this.player.saveEntries(this.renderer);
        this.player.saveHeader(this.renderer, this.slots);
    }

    /**
     * Removes entry track: its active position (looked up through selectedSong) is dropped, active
     * ids above track shift down by one, later entries move up field by field, and the count drops
     * by one. The call on screen 12 passes selectedSong as track.
     */
    public final void deleteSong(int track) {
        int idx;
        if ((idx = this.indexOfId(this.selectedSong)) != -1) {
            this.player.removeSlot(idx);
        }
        for (int i = 0; i < this.player.activeCount; i++) {
            if (this.player.activeSlots[i] <= track) continue;
            this.player.activeSlots[i] = (byte) (this.player.activeSlots[i] - 1);
        }
        for (int i = track + 1; i < this.player.entryCount; i++) {
            this.player.entries[i - 1].nameLength = this.player.entries[i].nameLength;
            this.player.entries[i - 1].level = this.player.entries[i].level;
            this.player.entries[i - 1].stat = this.player.entries[i].stat;
            this.player.entries[i - 1].score = this.player.entries[i].score;
            this.player.entries[i - 1].bonus = this.player.entries[i].bonus;
            for (int k = 0; k < 4; k++) {
                this.player.entries[i - 1].groups[k] = this.player.entries[i].groups[k];
                this.player.entries[i - 1].attributes[k] = this.player.entries[i].attributes[k];
            }
            for (int k = 0; k < 13; k++) {
                this.player.entries[i - 1].name[k] = this.player.entries[i].name[k];
            }
        }
        --this.player.entryCount;
    }

    /**
     * Stops sound, marks no song playing and restarts songClock at 0.
     */
    public final void stopMusic() {
        this.renderer.stopSound();
        this.songPlaying = false;
        this.songClock = 0;
    }

    /**
     * Loads entry track's loops and tempo into the current song and plays it looping.
     */
    public final void playSong(int track) {
        for (int ch = 0; ch < 4; ch++) {
            this.songLoops[ch] = this.player.entries[track].groups[ch];
        }
        this.tempoIndex = this.player.entries[track].level;
        this.writeMidi(true);
    }

    /**
     * Assembles a format 1 MIDI file in renderer.midiBuffer from the four parts and starts it. The
     * header declares 100 ticks per beat, which rewriteTrack's rescaled delta times rely on, and
     * the track count is filled in last; when no part is written the music stops instead.
     */
    public final void writeMidi(boolean single) {
        int offset = 0;
        int tracks = 0;
        byte[] out = this.renderer.midiBuffer;
        this.songPlaying = false;
        this.songEndTime = 0;
        this.loopSong = single;
        // header chunk "MThd"
        out[0] = 77;
        out[1] = 84;
        out[2] = 104;
        out[3] = 100;
        // Header chunk length 6, format 1, track count 0 for now, division 100.
        this.writeBigEndian(out, 4, 6, 4);
        this.writeBigEndian(out, 8, 1, 2);
        this.writeBigEndian(out, 10, 0, 2);
        this.writeBigEndian(out, 12, 100, 2);
        offset += 14;
        // Microseconds per beat: tempoIndex 2 (115 bpm) gives 521739.
        int tempo = 60000000 / this.tempos[this.tempoIndex];
        this.tempoTrackPending = true;
        // Counts the tempo track that the first successful part will carry.
        ++tracks;
        for (int ch = 0; ch < 4; ch++) {
            int len;
            // A part with loop -1, or whose resource fails, is skipped.
            if (this.songLoops[ch] == -1 || (len = this.writeTrack(1004 + ch * 40 + this.songLoops[ch], out, offset, ch, tempo, single)) <= 0) continue;
            offset += len;
            ++tracks;
        }
        // patch the real track count into the header
        this.writeBigEndian(out, 10, tracks, 2);
        if (tracks > 1) {
            // Without audio ready the song is only marked as playing, so its timing still runs.
            if (this.renderer.audioReady) {
                this.playbackStarted = this.renderer.startPlayback(out, offset, this.loopSong, 1);
            } else {
                this.songPlaying = true;
            }
        } else {
            this.stopMusic();
        }
        this.songClock = 0;
    }

    /**
     * Big-endian unsigned read of length bytes: 0x01 0x2C gives 300.
     */
    public final int readUInt(byte[] data, int offset, int length) {
        int value = 0;
        int index = 0;
        while (length-- > 0) {
            value |= (data[offset + index++] & 0xFF) << 8 * length;
        }
        return value;
    }

    /**
     * Writes the low count bytes of value big-endian and returns count: 300 over two bytes gives
     * 0x01 0x2C.
     */
    public final int writeBigEndian(byte[] data, int offset, int value, int count) {
        int index = 0;
        while (count-- > 0) {
            data[offset + index++] = (byte) (value >> 8 * count & 0xFF);
        }
        return index;
    }

    /**
     * MIDI variable-length encoding: enc gathers 7-bit groups, setting the high bit on all but the
     * lowest group, with that lowest group in the top byte, then writes them low byte first. 200
     * builds 0x4881 and writes 0x81, 0x48; values below 128 take one byte.
     */
    public final int writeVarLength(byte[] data, int offset, int value) {
        int count = 0;
        int enc = value & 0x7F;
        while ((value >>= 7) != 0) {
            enc = enc << 8 | ((value & 0x7F) | 0x80);
        }
        while (true) {
            data[offset + count++] = (byte) (enc & 0xFF);
            if ((enc & 0x80) != 0) {
                enc >>= 8;
                continue;
            }
            break;
        }
        return count;
    }

    /**
     * Decodes one variable-length number into result[0] and returns the bytes read: 0x81 0x48
     * gives 200.
     */
    public final int readVarLength(byte[] data, int offset, int[] result) {
        byte b;
        int count = 0;
        result[0] = data[offset + count++] & 0xFF;
        if ((result[0] & 0x80) != 0) {
            result[0] = result[0] & 0x7F;
            do {
                result[0] = (result[0] << 7) + ((b = data[offset + count++]) & 0x7F);
            } while ((b & 0x80) != 0);
        }
        return count;
    }

    /**
     * Appends one part from resource id, which must be a MIDI file with exactly three tracks or
     * nothing is written. The first track is copied once per song, the second is only scanned for
     * its text settings, the third is rewritten with the new timing, and the duel's own part also
     * gets its note queue. Returns the bytes added, 0 on failure.
     */
    public final int writeTrack(int id, byte[] out, int outPos, int track, int tempo, boolean single) {
        int written = 0;
        int start = outPos;
        if (this.renderer.loadResource(id)) {
            int pos = 0;
            int trackCount = this.readUInt(this.renderer.loadedData, 10, 2);
            int division = this.readUInt(this.renderer.loadedData, 12, 2);
            if (trackCount != 3) {
                return 0;
            }
            pos += 14;
            // End of the first track: its 4-byte length, read after the 4-byte tag, plus those 8
            // header bytes.
            int end = pos + this.readUInt(this.renderer.loadedData, pos + 4, 4) + 8;
            if (this.tempoTrackPending) {
                while (pos < end) {
                    out[outPos++] = this.renderer.loadedData[pos++];
                }
                this.tempoTrackPending = false;
            } else {
                pos = end;
            }
            // Clears the per-part settings before scanTrack may read new ones.
            this.ignoredNotes[0] = 0;
            this.minNoteGap = 20;
            // scanTrack returns the end of the second track, which is where the third begins.
            int trackChunk = this.scanTrack(pos, division, track, tempo, true);
            if (track == this.duel.slot) {
                this.computeSplitPoints(trackChunk, division, tempo);
            }
            int rewritten = this.rewriteTrack(trackChunk, division, out, outPos, track, tempo, single);
            // chunk length excludes the 8-byte chunk header
            this.writeBigEndian(out, outPos + 4, rewritten - outPos - 8, 4);
            written = rewritten - start;
        }
        return written;
    }

    /**
     * Reads ASCII digits from offset up to the first non-digit; with no digits the result is 0.
     * The bytes '4', '2', ',' give 42.
     */
    public final int parseDecimal(byte[] data, int offset) {
        int value = 0;
        while (data[offset] >= 48 && data[offset] <= 57) {
            value = value * 10 + (data[offset] - 48);
            ++offset;
        }
        return value;
    }

    /**
     * Walks one track chunk event by event and returns its end offset. Only a text meta event is
     * used, and only when parseMeta is set: after marker string 902 come a count and that many
     * comma-separated note numbers for ignoredNotes, and after marker 903 the minimum gap.
     */
    public final int scanTrack(int chunk, int division, int track, int tempo, boolean parseMeta) {
        int runningStatus = 0;
        int pos = chunk;
        int end = pos + this.readUInt(this.renderer.loadedData, pos + 4, 4) + 8;
        pos += 8;
        int[] lenBuf = new int[1];
        while (pos < end) {
            pos += this.readVarLength(this.renderer.loadedData, pos, lenBuf);
            int n = this.readUInt(this.renderer.loadedData, pos++, 1);
            if (n == 255) {
                int meta = this.readUInt(this.renderer.loadedData, pos++, 1);
                int dataStart = pos + this.readVarLength(this.renderer.loadedData, pos, lenBuf);
                // text meta event carries the ignored ids and the minimum gap
                if (meta == 1 && parseMeta) {
                    int nameStart = this.renderer.painter.indexOf(this.renderer.loadedData, dataStart, this.renderer.strings[902]);
                    int idx = nameStart + this.renderer.painter.lengthOf(this.renderer.strings[902]);
                    this.ignoredNotes[0] = this.parseDecimal(this.renderer.loadedData, idx);
                    for (int k = 0; k < this.ignoredNotes[0]; ++k) {
                        while (this.renderer.loadedData[idx] != 44) {
                            ++idx;
                        }
                        int id = this.parseDecimal(this.renderer.loadedData, ++idx);
                        if (!this.isIgnoredNote(id)) {
                            this.ignoredNotes[k + 1] = id;
                        }
                    }
                    int bitStart = this.renderer.painter.indexOf(this.renderer.loadedData, dataStart, this.renderer.strings[903]);
                    int k = bitStart + this.renderer.painter.lengthOf(this.renderer.strings[903]);
                    this.minNoteGap = this.parseDecimal(this.renderer.loadedData, k);
                }
                pos = dataStart + lenBuf[0];
                continue;
            }
            // Other system events are skipped by their length and cancel running status.
            if (n >= 240) {
                pos = pos + this.readVarLength(this.renderer.loadedData, pos, lenBuf) + lenBuf[0];
                runningStatus = 0;
                continue;
            }
            // A status byte sets running status and skips its first data byte; under running
            // status the byte already read was that first data byte. Program change and channel
            // pressure (0xC0..0xDF) have one data byte, the others read a second.
            if (n >= 128) {
                runningStatus = n;
                ++pos;
            }
            if (runningStatus >= 192 && runningStatus < 224 || runningStatus == 0) continue;
            lenBuf[0] = this.readUInt(this.renderer.loadedData, pos++, 1);
        }
        return end;
    }

    /**
     * Builds the duel's event queue from the part's note-ons: type 0 for a single tap, and for a
     * note held at least 600 ms a type 1 at its start, type 2 every 200 ms and type 3 on the last
     * of them. Ignored notes are skipped, an event needs more than 50 ms since the previous one,
     * and the queue stops at 200 events.
     */
    public final void computeSplitPoints(int chunk, int division, int tempo) {
        int runningStatus = 0;
        int acc = 0;
        int pendingNote = -1;
        int lastSplit = 0;
        int lastCut = -10000;
        this.duel.queueTail = 0;
        this.duel.queueHead = 0;
        int pos = chunk;
        int end = pos + this.readUInt(this.renderer.loadedData, pos + 4, 4) + 8;
        pos += 8;
        int[] lenBuf = new int[1];
        while (pos < end) {
            int scaled;
            pos += this.readVarLength(this.renderer.loadedData, pos, lenBuf);
            acc += lenBuf[0];
            // elapsed ticks converted to milliseconds at the given tempo
            int ms = (scaled = acc * 100 / division) / 400 * 4 * tempo + scaled / 100 % 4 * tempo + scaled % 100 * tempo / 100;
            // The split works out scaled * tempo / 100 without overflowing int: with division 100,
            // acc 250 and tempo 500000, scaled is 250 and the terms give 0 + 1,000,000 + 250,000
            // microseconds, 1250 ms after this division.
            ms /= 1000;
            int n = this.readUInt(this.renderer.loadedData, pos++, 1);
            if (n == 255) {
                ++pos;
                pos = pos + this.readVarLength(this.renderer.loadedData, pos, lenBuf) + lenBuf[0];
                continue;
            }
            if (n >= 240) {
                pos = pos + this.readVarLength(this.renderer.loadedData, pos, lenBuf) + lenBuf[0];
                runningStatus = 0;
                continue;
            }
            int note = n;
            if (n >= 128) {
                runningStatus = n;
                note = this.readUInt(this.renderer.loadedData, pos++, 1);
            }
            if (runningStatus >= 192 && runningStatus < 224 || runningStatus == 0) continue;
            lenBuf[0] = this.readUInt(this.renderer.loadedData, pos++, 1);
            if ((runningStatus & 0xF0) == 144 && lenBuf[0] > 0 && !this.isIgnoredNote(note)) {
                // A new note-on while a note is pending ends that note here, with the same
                // long-note handling as a note-off below.
                if (pendingNote != -1) {
                    pendingNote = -1;
                    if (ms - lastSplit >= 600) {
                        int tail = this.duel.queueTail;
                        this.duel.eventTypes[tail - 1] = 1;
                        // A note held from 1000 to 1700 ms: its start becomes type 1, fillers go
                        // at 1200 and 1400, and the 1400 one is retyped 3.
                        for (lastSplit = this.duel.eventTimes[tail - 1] + 200; lastSplit < ms - 200 && this.duel.queueTail < 200; lastSplit += 200) {
                            this.duel.eventTimes[tail] = lastSplit;
                            this.duel.eventTypes[tail++] = 2;
                            ++this.duel.queueTail;
                        }
                        this.duel.eventTypes[tail - 1] = 3;
                        lastCut = ms - 200;
                        if (this.duel.queueTail >= 200) {
                            return;
                        }
                    }
                }
                int before;
                int after = before = this.duel.queueTail;
                // lastCut is the time of the last queued event; a note is only tracked once it is
                // at least minNoteGap after it.
                if (ms - lastCut >= this.minNoteGap) {
                    if (ms - lastCut > 50) {
                        this.duel.eventTimes[after] = ms;
                        this.duel.eventTypes[after++] = 0;
                        lastCut = ms;
                    }
                    if (pendingNote == -1) {
                        pendingNote = note;
                        lastSplit = lastCut;
                    }
                }
                if (before != after) {
                    ++this.duel.queueTail;
                    if (this.duel.queueTail >= 200) {
                        return;
                    }
                }
                continue;
            }
            // Only a note-off, or a note-on with velocity 0, of the pending note can end it.
            if (((runningStatus & 0xF0) != 144 || lenBuf[0] != 0) && (runningStatus & 0xF0) != 128 || this.isIgnoredNote(note) || note != pendingNote) continue;
            pendingNote = -1;
            if (ms - lastSplit < 600) continue;
            int tail = this.duel.queueTail;
            this.duel.eventTypes[tail - 1] = 1;
            for (lastSplit = this.duel.eventTimes[tail - 1] + 200; lastSplit < ms - 200 && this.duel.queueTail < 200; lastSplit += 200) {
                this.duel.eventTimes[tail] = lastSplit;
                this.duel.eventTypes[tail++] = 2;
                ++this.duel.queueTail;
            }
            this.duel.eventTypes[tail - 1] = 3;
            // lastCut becomes the time of the last filler.
            lastCut = lastSplit - 200;
            if (this.duel.queueTail >= 200) {
                break;
            }
        }
    }

    /**
     * Copies a track chunk into out with new delta times in hundredths of a beat, the tempo event
     * replaced by the chosen tempo, and note-on velocities set to 127 for a single song or the
     * duel's part and scaled by 80/127 for the others; also raises songEndTime to the last event's
     * time. writeTrack patches the chunk length. Returns the position after an appended
     * end-of-track event.
     */
    public final int rewriteTrack(int chunk, int division, byte[] out, int outPos, int track, int tempo, boolean single) {
        int pos = chunk;
        int end = pos + this.readUInt(this.renderer.loadedData, pos + 4, 4) + 8;
        int dst = outPos;
        int k = 0;
        while (k++ < 8) {
            out[dst++] = this.renderer.loadedData[pos++];
        }
        int runningStatus = 0;
        int acc = 0;
        int prevScaled = 0;
        int[] lenBuf = new int[1];
        while (pos < end) {
            pos += this.readVarLength(this.renderer.loadedData, pos, lenBuf);
            int scaled;
            acc += lenBuf[0];
            int ms = (scaled = acc * 100 / division) / 400 * 4 * tempo + scaled / 100 % 4 * tempo + scaled % 100 * tempo / 100;
            if ((ms /= 1000) > this.songEndTime) {
                this.songEndTime = ms;
            }
            // The delta is the difference of absolute scaled times, so rounding does not pile up
            // over the track.
            dst += this.writeVarLength(out, dst, scaled - prevScaled);
            prevScaled = scaled;
            int n = this.readUInt(this.renderer.loadedData, pos, 1);
            out[dst++] = this.renderer.loadedData[pos++];
            if (n == 255) {
                int meta = this.readUInt(this.renderer.loadedData, pos, 1);
                out[dst++] = this.renderer.loadedData[pos++];
                int remaining = this.readVarLength(this.renderer.loadedData, pos, lenBuf) + lenBuf[0];
                // Set Tempo meta event: replace with the selected tempo
                if (meta == 81) {
                    // The source tempo bytes are skipped and a 3-byte tempo written in their
                    // place: 115 bpm writes 521739.
                    while (remaining-- > 0) {
                        ++pos;
                    }
                    int newTempo = 60000000 / this.tempos[this.tempoIndex];
                    out[dst++] = 3;
                    dst += this.writeBigEndian(out, dst, newTempo, 3);
                } else {
                    while (remaining-- > 0) {
                        out[dst++] = this.renderer.loadedData[pos++];
                    }
                }
                runningStatus = 0;
                continue;
            }
            if (n >= 240) {
                int remaining = this.readVarLength(this.renderer.loadedData, pos, lenBuf) + lenBuf[0];
                while (remaining-- > 0) {
                    out[dst++] = this.renderer.loadedData[pos++];
                }
                runningStatus = 0;
                continue;
            }
            if (n >= 128) {
                runningStatus = n;
                out[dst++] = this.renderer.loadedData[pos++];
            }
            if (runningStatus >= 192 && runningStatus < 224 || runningStatus == 0) continue;
            lenBuf[0] = this.readUInt(this.renderer.loadedData, pos++, 1);
            // Velocity 100 in a background part becomes 100 * 80 / 127 = 62.
            if ((runningStatus & 0xF0) == 144 && lenBuf[0] > 0) {
                if (single || track == this.duel.slot) {
                    lenBuf[0] = 127;
                } else {
                    lenBuf[0] = lenBuf[0] * 80 / 127;
                }
            }
            dst += this.writeBigEndian(out, dst, lenBuf[0], 1);
        }
        // End of track meta event
        out[dst++] = 0;
        out[dst++] = -1;
        out[dst++] = 47;
        out[dst++] = 0;
        return dst;
    }

    /**
     * Moves value toward target by clock / scale - lastClock / scale, never past it, so the speed
     * is one unit per scale milliseconds whatever the frame rate; a scale below 1 counts as 1.
     * Scale 3 with clock going from 90 to 100 moves 3.
     */
    public final int clampToward(int value, int target, int scale) {
        int divisor = Display2.max(scale, 1);
        int step = this.clock / divisor - this.lastClock / divisor;
        if (value < target) {
            value = Display2.min(value + step, target);
        } else if (value > target) {
            value = Display2.max(value - step, target);
        }
        return value;
    }

    /**
     * Band of loop number value: the first band whose cumulative limit exceeds it. 20 gives band 2
     * (limits 8, 17, 24), and anything from 40 up gives 5.
     */
    public final int bandIndexOf(int value) {
        for (int band = 0; band < 6; band++) {
            if (value >= this.bandLimits[band]) continue;
            return band;
        }
        return 5;
    }

    /**
     * Turns a keypad key mask into a character code for multi-tap entry: 0x20 gives '0', 0x40 '1',
     * 0x10000 a space, and 0x80..0x4000 the digits 2..9 with their letters; 0 means no character.
     */
    public final int mapKeyCode(int key) {
        int digit = 0;
        int lo = 0;
        int hi = 0;
        int result = 0;
        if ((key & 0x20) == 32) {
            return 48;
        }
        if ((key & 0x40) == 64) {
            return 49;
        }
        if ((key & 0x80) == 128) {
            digit = 50;
            lo = 97;
            hi = 99;
        } else if ((key & 0x100) == 256) {
            digit = 51;
            lo = 100;
            hi = 102;
        } else if ((key & 0x200) == 512) {
            digit = 52;
            lo = 103;
            hi = 105;
        } else if ((key & 0x400) == 1024) {
            digit = 53;
            lo = 106;
            hi = 108;
        } else if ((key & 0x800) == 2048) {
            digit = 54;
            lo = 109;
            hi = 111;
        } else if ((key & 0x1000) == 4096) {
            digit = 55;
            lo = 112;
            hi = 115;
        } else if ((key & 0x2000) == 8192) {
            digit = 56;
            lo = 116;
            hi = 118;
        } else if ((key & 0x4000) == 16384) {
            digit = 57;
            lo = 119;
            hi = 122;
        } else if ((key & 0x10000) == 65536) {
            return 32;
        }
        if (digit != 0) {
            // In digit mode the key's digit comes straight away.
            if (this.caseMode == 3) {
                return digit;
            }
            // lastChar is lowered with | 0x20 before comparing, so an upper-case letter still
            // cycles.
            int ch = this.lastChar <= 57 ? this.lastChar : this.lastChar | 0x20;
            int matched = key == this.lastKey ? 1 : 0;
            // repeated presses of the same key cycle through its letters, then the digit
            result = matched != 0 && ch == hi ? digit : (matched != 0 && ch != digit ? ch + 1 : lo);
            // Upper case in mode 2, and in mode 0 for the first character or one after a space.
            if (result != digit && (this.caseMode == 2 || this.caseMode == 0 && (this.caretIndex == 0 || this.buffer[this.caretIndex - 1] == 32))) {
                result -= 32;
            }
        }
        return result;
    }


    /**
     * Gives the tutorial first look at a screen event; true consumes it, false lets the normal
     * handler run. Part 1 handles screen 8, part 2 screen 11, part 3 screens 14 and 16, part 4
     * screens 8, 10 and 25; arriving on another screen switches the part where the flow needs it,
     * e.g. screen 8 during part 2 falls back to part 1 step 7.
     */
    public final boolean handleTutorialEvent(int screen, int index, int event) {

        // No tutorial is running.
        if (tutorialPart == 0) {
            return false;
        }

        // On screen 8 the key sequence works during the tutorial too.
        if ((screen == 8) && (event == 8) && renderer.isKeyPressed(-1) && matchKeys()) {
            return true;
        }

        // Get the record.
        Widget record = battlefield.records[index];

        switch (tutorialPart) {
            case 1:
                if (screen != 8) {
                    return false;
                }

                // Step 0 prepares the starter songs and the tutorial texts, marks kind 1 and 2
                // widgets with flag 4, and moves to step 1 on the first update.
                if (tutorialStep == 0) {
                    if (event == 4) {
                        initialText[0] = 0;
                        createStarterSongs();

                        renderer.loadResource   ( 446);
                        renderer.loadResource   ( 465);

                        // Slot 2 needs level 1 during this part; part 4 sets it back to 0.
                        slots[2].requiredLevel = 1;
                        return false;
                    }
                    if (event == 256) {
                        if ((record.kind != 1) && (record.kind != 2)) {
                            if (record.textId == 171) {
                                record.flags &= 0xFFFFFFFB;
                            } else if (record.kind == 3) {
                                int slotIndex = record.value;

                                if (player.playerLevel < slots[slotIndex].requiredLevel) {
                                    record.textId = 158;
                                } else if ((slots[slotIndex].flags & 2) == 2) {
                                    record.textId = 157;
                                }
                            }
                        } else {
                            record.flags |= 0x0004;
                        }
                    } else if (event == 8) {

                        // The selected entry becomes the current choice.
                        settings[10] = battlefield.records[battlefield.selectedIndex].value;
                        tutorialStep++;
                    } else if ((event == 1024) && (record.textId == 171)) {
                        // Fills a band behind widget 171, four half-font-heights tall, before it
                        // is drawn.
                        int i = renderer.fontHeight(record.fontId) / 2;
                        renderer.fillRect(0, record.y - i - 5, renderer.width, i * 4 + 11, 0, 0);
                    }

                    return true;
                }
                // Step 1 plays texts 465..466, then opens name entry under the bubble with the
                // next text.
                if (tutorialStep == 1) {
                    if (event == 1) {
                        if (record.textId == 171) {
                            record.flags |= 0x0004;
                        } else if (record.textId == 12) {
                            if ((record.flags & 0x0004) == 4) {

                                startBubble(465, 467);

                                record.flags &= 0xFFFFFFFB;
                            } else if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {
                                    startBubble(467, 468);
                                    beginTextEntry(record.x + 34 + 25, record.y + 25 + renderer.fontHeight(131) * 2, 100, 20, 131);

                                    // Move to the next step.
                                    tutorialStep++;
                                }
                            } else {
                                scrollBubble();
                            }
                        }
                    } else if (event == 8) {

                        // The selected entry becomes the current choice.
                        settings[10] = battlefield.records[battlefield.selectedIndex].value;
                    } else if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }

                    return true;
                }
                // Step 2 feeds keys to the name field; key 1040 advances only once a name is
                // typed, which is then stored as the owner name and saved.
                if (tutorialStep == 2) {
                    if (event == 1) {
                        if (record.textId == 12) {

                            handleKey(battlefield.elapsed);
                            if (renderer.isKeyPressed(1040)) {
                                if ((renderer.painter.lengthOf(buffer) > 0) && advanceBubble()) {

                                    renderer.painter.copy(player.ownerName, buffer);
                                    player.saveHeader(renderer, slots);

                                    // Move to the next step.
                                    tutorialStep++;
                                    startBubble(468, 471);
                                }
                            } else {
                                scrollBubble();
                            }
                        }
                    } else if (event == 8) {

                        // The selected entry becomes the current choice.
                        settings[10] = battlefield.records[battlefield.selectedIndex].value;
                    } else if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);

                        // The case-mode label sits right of the box, which is filled before the
                        // text is drawn in it.
                        renderer.drawText(446 + caseMode, inputBox.x + inputBox.width, inputBox.y, 0xFFFF00, 36);
                        renderer.fillRect(inputBox.x, inputBox.y, inputBox.width, inputBox.height, 0, 0xFFFFFF);

                        drawTextEntry();
                    }

                    return true;
                }
                // Step 3 finishes that text and opens the look screen (7).
                if (tutorialStep == 3) {
                    if (event == 1) {
                        if (record.textId == 12) {
                            if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {

                                    // Move to the next step.
                                    tutorialStep++;

                                    battlefield.changeScreen(7);
                                }
                            } else {
                                scrollBubble();
                            }
                        }
                    } else if (event == 8) {

                        // The selected entry becomes the current choice.
                        settings[10] = battlefield.records[battlefield.selectedIndex].value;
                    } else if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }

                    return true;
                }
                // Step 4 happens when screen 8 closes toward the look screen; step 5 is saved so
                // the tutorial resumes there.
                if (tutorialStep == 4) {
                    if (event == 16) {
                        renderer.freeResource   ( 446);
                        renderer.freeResource   ( 465);

                        tutorialStep++;
                        setTutorial(tutorialPart, tutorialStep);
                        return false;
                    }
                    break;
                }
                // Step 5 is screen 8 again after the look: texts 471..473, then the group starting
                // at 474.
                if (tutorialStep == 5) {
                    if (event == 4) {
                        renderer.loadResource   ( 446);
                        renderer.loadResource   ( 465);
                        return false;
                    }
                    if (event == 256) {
                        if ((record.kind != 1) && (record.kind != 2)) {
                            if (record.kind == 3) {
                                int slotIndex = record.value;

                                if (player.playerLevel < slots[slotIndex].requiredLevel) {
                                    record.textId = 158;
                                } else if ((slots[slotIndex].flags & 2) == 2) {
                                    record.textId = 157;
                                }
                            }
                        } else {
                            record.flags |= 0x0004;
                        }
                    } else if (event == 8) {

                        // The selected entry becomes the current choice.
                        settings[10] = battlefield.records[battlefield.selectedIndex].value;
                    } else if (event == 1) {
                        if (record.textId == 12) {
                            if ((record.flags & 0x0004) == 4) {

                                startBubble(471, 474);

                                record.flags &= 0xFFFFFFFB;
                            } else if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {

                                    startBubble(474, -1);
                                    // Move to the next step.
                                    tutorialStep++;
                                }
                            } else {
                                scrollBubble();
                            }
                        }
                    } else if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }

                    return true;
                }
                // Step 6 waits for that group to be read and saves step 7.
                if (tutorialStep == 6) {
                    if (event == 16) {
                        renderer.freeResource   ( 446);
                        renderer.freeResource   ( 465);
                        return false;
                    }
                    if (event == 8) {

                        // The selected entry becomes the current choice.
                        settings[10] = battlefield.records[battlefield.selectedIndex].value;
                    } else if (event == 1) {
                        if (record.textId == 12) {
                            if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {
                                    record.flags |= 0x0004;

                                    // Move to the next step.
                                    tutorialStep++;

                                    setTutorial(tutorialPart, tutorialStep);
                                }
                            } else {
                                scrollBubble();
                            }
                        }
                    } else if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }

                    return true;
                }
                // Step 7 leaves the player free but routes slot 0 to screen 11 and slot 1 to
                // screen 17; leaving for screen 11 starts part 2.
                if (tutorialStep == 7) {
                    if (event == 16) {
                        renderer.freeResource   ( 446);
                        renderer.freeResource   ( 465);

                        if (battlefield.nextScreen == 11) {
                            setTutorial(2, 0);
                        }
                        break;
                    }
                    if (event == 1) {
                        if (record.kind == 2) {
                            record.flags &= 0xFFFFFFFB;
                        }
                        break;
                    }
                    if ((event == 64) && (record.kind == 1)) {
                        savedLevelRow = battlefield.selectedIndex;
                        savedLevelScroll = battlefield.scroll;

                        if (settings[10] == 0) {
                            record.target = 11;
                        } else if (settings[10] == 1) {
                            record.target = 17;
                        }

                        return true;
                    }
                }
                break;
            // Part 2 guides the composer on screen 11; reopening rewinds step 1 to 0 and step 3 to
            // 2 so interrupted texts start over.
            case 2:
                if (screen != 11) {
                    if (screen == 8) {
                        setTutorial(1, 7);
                    }
                    return false;
                }
                if (event == 4) {
                    renderer.loadResource   ( 475);

                    if (tutorialStep == 0) {
                        clearSongSelection();
                    }
                    switch (tutorialStep) {
                        case 1:
                            tutorialStep = 0;
                            clearSongSelection();
                            break;
                        case 3:
                            tutorialStep = 2;

                            // Clear the stored loops.
                            for (int i = 0; i < 4; i++) {
                                savedSongLoops[i] = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (event == 16) {
                    renderer.freeResource   ( 475);

                    if (battlefield.nextScreen == 14) {
                        setTutorial(3, 0);
                    }
                    break;
                }
                if (event == 8) {
                    if (tutorialStep != 2) {
                        return true;   // the composer gets no keys while a bubble is up (they advance the bubble)
                    }
                    break;
                }
                if (event == 1) {
                    if ((record.kind != 1) && (record.kind != 2)) {
                        if (record.textId == 12) {
                            if ((record.flags & 0x0004) == 4) {
                                if (tutorialStep == 0) {

                                    startBubble(475, 477);

                                    record.flags &= 0xFFFFFFFB;
                                    break;
                                }
                                // At step 2 with all four parts chosen, a bubble starts only when
                                // no part's loop matches the stored set; it starts at 489 unless
                                // bubbleEndId is 484, and the new loops are stored.
                                if ((tutorialStep == 2) && (choiceMenu.activeMask == 15)) {
                                    boolean flag = false;

                                    // Stops at the first key that equals the stored one.
                                    for (int i = 0; (i < 4) && (!flag); i++) {
                                        flag = songLoops[i] == savedSongLoops[i];
                                    }
                                    if (!flag) {

                                        // Store the current loops.
                                        for (int k = 0; k < 4; k++) {
                                            savedSongLoops[k] = songLoops[k];
                                        }

                                        record.flags &= 0xFFFFFFFB;

                                        if (bubbleEndId != 484) {
                                            bubbleTextId = 489;
                                        }
                                        startBubble(bubbleTextId, -1);
                                        record.animTick = 0;

                                        tutorialStep++;
                                    }
                                }
                                break;
                            }
                            // Chained groups: after 475..476 the composer updates and 477 follows
                            // (step 1 to 2), after 477 comes 478..483, and the group ending at 484
                            // clears the stored loops and moves on; any other group end steps back
                            // to wait for another change.
                            if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {
                                    if (bubbleEndId == 477) {
                                        choiceMenu.update(this, renderer, player, battlefield.elapsed);

                                        startBubble(477, 478);

                                        // Move to the next step.
                                        tutorialStep++;
                                        break;
                                    }
                                    if (bubbleEndId == 478) {
                                        startBubble(478, 484);
                                        break;
                                    }
                                    if (bubbleTextId == 484) {

                                        // Clear the stored loops.
                                        for (int i = 0; i < 4; i++) {
                                            savedSongLoops[i] = -1;
                                        }

                                        record.flags |= 0x0004;

                                        renderer.clearKeys();

                                        // Move to the next step.
                                        tutorialStep++;
                                        break;
                                    }

                                    record.flags |= 0x0004;

                                    renderer.clearKeys();

                                    tutorialStep--;
                                }
                                break;
                            }
                            scrollBubble();
                        }
                        break;
                    }
                    // Outside step 2 the other widgets are held with flag 4.
                    if (tutorialStep != 2) {
                        record.flags |= 0x0004;
                        return true;
                    }
                    if (record.kind == 2) {
                        record.flags &= 0xFFFFFFFB;
                    }
                    break;
                }
                if ((event == 2) && (record.textId == 12)) {
                    drawBubble(record.x, record.y, record.targetX);
                }
                break;
            // Part 3 guides recording on screens 14 and 16.
            case 3:
                if ((screen != 14) && (screen != 16)) {
                    if (screen == 8) {
                        if (tutorialStep == 3) {
                            setTutorial(4, 0);
                        } else {
                            setTutorial(1, 7);
                        }
                    }
                    return false;
                }
                if (event == 4) {
                    renderer.loadResource   ( 490);
                    switch (tutorialStep) {
                        case 1:
                            tutorialStep = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (event == 16) {
                    renderer.freeResource   ( 490);

                    if (tutorialStep == 3) {
                        setTutorial(4, 0);
                    }
                    break;
                }
                if (event == 8) {
                    if (tutorialStep == 0) {
                        return true;
                    }
                    // At step 1 the first duel input (doneMask non-zero) holds the song two
                    // seconds back and marks a bubble as pending.
                    if ((tutorialStep == 1) && (duel.doneMask != 0) && (songClock > -2000)) {
                        songClock = -2000;
                        battlefield.bubblePending = true;

                        return true;
                    }
                    break;
                }
                if (event == 1) {
                    if ((record.kind != 1) && (record.kind != 2)) {
                        if (record.textId == 12) {
                            if ((record.flags & 0x0004) == 4) {
                                if (tutorialStep == 0) {

                                    startBubble(490, 493);

                                    record.flags &= 0xFFFFFFFB;
                                    break;
                                }
                                if (tutorialStep == 1) {
                                    if (battlefield.bubblePending) {
                                        record.flags &= 0xFFFFFFFB;

                                        startBubble(493, 502);
                                        record.animTick = 0;
                                    }
                                    break;
                                }
                                if ((tutorialStep == 2) && (screen == 16)) {
                                    record.flags &= 0xFFFFFFFB;

                                    startBubble(504, -1);
                                }
                                break;
                            }
                            if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {
                                    record.flags |= 0x0004;

                                    // Finishing step 1's texts starts duel phase 1 with a
                                    // non-looping song.
                                    if (tutorialStep == 1) {
                                        duel.phase = 1;
                                        writeMidi(false);
                                    }

                                    tutorialStep++;
                                    if (tutorialStep == 3) {
                                        setTutorial(tutorialPart, tutorialStep);
                                    }
                                }
                                break;
                            }
                            scrollBubble();
                        }
                        break;
                    }
                    if (battlefield.bubblePending) {
                        record.flags |= 0x0004;
                    } else {
                        if (tutorialStep >= 2) {
                            record.flags &= 0xFFFFFFFB;
                        }

                        // On screen 16, kind 1 gets flag 4 while row 8 or 9 is selected, and
                        // activating a song row there is blocked (target 0).
                        if ((screen == 16) && (record.kind == 1) && ((battlefield.selectedIndex == 8) || (battlefield.selectedIndex == 9))) {
                            record.flags |= 0x0004;
                        }
                    }

                    return true;
                }
                if (event == 2) {
                    if (record.textId == 12) {
                        drawBubble(record.x, record.y, record.targetX);
                    }
                    break;
                }
                if ((event == 64) && (screen == 16) && (record.kind == 3) && ((battlefield.selectedIndex == 8) || (battlefield.selectedIndex == 9))) {
                    record.target = 0;
                    return true;
                }
                break;
            // Part 4 guides a first battle across screens 8, 10 and 25; returning to screen 16
            // goes back to part 3 step 3.
            case 4:
                if ((screen != 8) && (screen != 10) && (screen != 25)) {
                    if (screen == 16) {
                        setTutorial(3, 3);
                    }
                    return false;
                }
                if (event == 4) {
                    if (screen == 8) {
                        // Step 8 on screen 8 ends the tutorial.
                        if (tutorialStep == 8) {

                            // Return to the menu.
                            setTutorial(0, 0);
                            return false;
                        }

                        tutorialStep = 0;

                        slots[2].requiredLevel = 0;
                    } else if (screen == 10) {
                        // Reopening screen 10 rewinds interrupted steps and sets playMode 2; step
                        // 5 resumes at text 519 if it had not reached 523, and step 6 restores the
                        // stored loops.
                        switch (tutorialStep) {
                            case 3:
                                tutorialStep = 2;
                                break;
                            case 5:
                                if (bubbleTextId < 523) {
                                    bubbleTextId = 519;

                                    battlefield.bubblePending = true;
                                }

                                battleController.playMode = 2;
                                break;
                            case 6:

                                // Restore the stored loops.
                                for (int h = 0; h < 4; h++) {
                                    songLoops[h] = savedSongLoops[h];
                                }

                                battleController.playMode = 2;
                                break;
                            case 7:
                                battleController.playMode = 2;
                                break;
                            default:
                                break;
                        }
                    }

                    if (screen == 8) {
                        renderer.loadResource   ( 506);
                        break;
                    }
                    if (screen == 10) {
                        renderer.loadResource   ( 508);
                        break;
                    }
                    renderer.loadResource   ( 532);
                    break;
                }
                if (event == 16) {
                    if (screen == 8) {
                        renderer.freeResource   ( 506);
                        break;
                    }
                    if (screen == 10) {
                        renderer.freeResource   ( 508);
                        break;
                    }
                    renderer.freeResource   ( 532);
                    break;
                }
                if (tutorialStep == 0) {
                    // Step 0 waits for slot 2 to be started.
                    if ((event == 64) && (record.kind == 1) && (settings[10] == 2)) {
                        tutorialStep++;
                        return true;
                    }
                    break;
                }
                if (tutorialStep == 1) {
                    if (event == 1) {
                        if ((record.kind == 1) || (record.kind == 2)) {
                            record.flags |= 0x0004;
                            return true;
                        }
                        if (record.textId == 12) {
                            if ((record.flags & 0x0004) == 4) {

                                startBubble(506, 508);

                                record.flags &= 0xFFFFFFFB;
                            } else if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {
                                    record.flags |= 0x0004;

                                    // Move to the next step.
                                    tutorialStep++;

                                    battlefield.changeScreen(10);
                                    return true;
                                }
                            } else {
                                scrollBubble();
                            }
                        }
                    } else if (event == 2) {
                        if (record.textId == 12) {
                            drawBubble(record.x, record.y, record.targetX);
                        }
                    } else if (event == 8) {

                        // The selected entry becomes the current choice.
                        settings[10] = battlefield.records[battlefield.selectedIndex].value;
                    }

                    return true;
                }
                if (tutorialStep == 2) {
                    if (event == 1) {
                        if ((record.kind != 1) && (record.kind != 2)) {
                            if (record.textId == 12) {
                                if ((record.flags & 0x0004) == 4) {

                                    startBubble(508, 515);

                                    // While each battle text shows, playMode is 0 and the ticker
                                    // and idle timer are cleared; play resumes with mode 1 or 2
                                    // afterwards.
                                    battleController.playMode = 0;
                                    battleController.tickerText = 0;
                                    battleController.idleTimer = 0;

                                    record.flags &= 0xFFFFFFFB;
                                    break;
                                }
                                if (renderer.isKeyPressed(1040)) {
                                    if (advanceBubble()) {
                                        record.flags |= 0x0004;

                                        // Move to the next step.
                                        tutorialStep++;

                                        battleController.playMode = 1;

                                        battlefield.bubblePending = true;
                                    }
                                    break;
                                }
                                scrollBubble();
                            }
                            break;
                        }
                        record.flags |= 0x0004;
                        return true;
                    }
                    if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }
                    break;
                }
                if (tutorialStep == 3) {
                    if (event == 1) {
                        if ((record.kind != 1) && (record.kind != 2)) {
                            if (record.textId == 12) {
                                if ((record.flags & 0x0004) == 4) {
                                    // From step 3 on, a text starts only once
                                    // battleController.hudInPlace is true.
                                    if (battleController.hudInPlace) {
                                        record.animTick = 0;
                                        startBubble(515, 518);

                                        battleController.playMode = 0;
                                        battleController.tickerText = 0;
                                        battleController.idleTimer = 0;

                                        record.flags &= 0xFFFFFFFB;
                                    }
                                    break;
                                }
                                if (renderer.isKeyPressed(1040)) {
                                    if (advanceBubble()) {
                                        record.flags |= 0x0004;

                                        // Move to the next step.
                                        tutorialStep++;

                                        battleController.playMode = 1;

                                        renderer.clearKeys();

                                        return true;
                                    }
                                    break;
                                }
                                scrollBubble();
                            }
                            break;
                        }
                        record.flags |= 0x0004;
                        return true;
                    }
                    if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }
                    break;
                }
                if (tutorialStep == 4) {
                    if (event == 1) {
                        if ((record.kind != 1) && (record.kind != 2)) {
                            if (record.textId == 12) {
                                if ((record.flags & 0x0004) == 4) {
                                    if (battlefield.bubblePending && battleController.hudInPlace) {
                                        record.animTick = 0;
                                        startBubble(518, 519);

                                        battleController.playMode = 0;
                                        battleController.tickerText = 0;
                                        battleController.idleTimer = 0;

                                        record.flags &= 0xFFFFFFFB;
                                    }
                                    break;
                                }
                                if (renderer.isKeyPressed(1040)) {
                                    if (advanceBubble()) {
                                        battlefield.bubblePending = false;   // else the bubble shows again at once

                                        record.flags |= 0x0004;

                                        battleController.playMode = 1;

                                        renderer.clearKeys();

                                        return true;
                                    }
                                    break;
                                }
                                scrollBubble();
                            }
                            break;
                        }
                        if (battlefield.bubblePending) {
                            record.flags |= 0x0004;
                            break;
                        }
                        record.flags &= 0xFFFFFFFB;
                        break;
                    }
                    if (event == 2) {
                        if (record.textId == 12) {
                            drawBubble(record.x, record.y, record.targetX);
                        }
                        break;
                    }
                    if ((event == 64) && (record.kind == 1)) {

                        // Activating kind 1 takes the song of the selected slot and copies its
                        // loops for the band check below.
                        battlefield.bubblePending = true;

                        selectedSong = player.activeSlots[selectedSlot];
                        player.copyGroupIds(selectedSong, songLoops);

                        // Stay on this step while any key has a nonzero band.
                        for (int h = 0; h < 4; h++) {
                            if (bandIndexOf(songLoops[h]) != 0) {
                                return true;
                            }
                        }

                        // Store the loops.
                        for (int h = 0; h < 4; h++) {
                            savedSongLoops[h] = songLoops[h];
                        }

                        tutorialStep++;
                    }
                    break;
                }
                if (tutorialStep == 5) {
                    if (event == 1) {
                        if ((record.kind != 1) && (record.kind != 2)) {
                            if (record.textId == 12) {
                                if ((record.flags & 0x0004) == 4) {
                                    if (battlefield.bubblePending && battleController.hudInPlace) {
                                        // Step 5 shows 519..522 first; while moves are still
                                        // queued it lets the normal handler run instead.
                                        if ((bubbleTextId <= 519) && (battleController.queued > 0)) {
                                            return false;
                                        }
                                        if (bubbleTextId <= 519) {
                                            startBubble(519, 523);
                                        } else {
                                            startBubble(523, 524);
                                        }

                                        bubbleScrollY = 0;
                                        bubbleScrollTarget = 0;

                                        record.animTick = 0;

                                        battleController.playMode = 0;
                                        battleController.tickerText = 0;
                                        battleController.idleTimer = 0;

                                        record.flags &= 0xFFFFFFFB;
                                    }
                                    break;
                                }
                                if (renderer.isKeyPressed(1040)) {
                                    if (advanceBubble()) {
                                        if (bubbleEndId == 524) {
                                            bubbleEndId = 523;
                                        }
                                        startBubble(bubbleEndId, -1);
                                        battlefield.blocked = false;   // only prepared: the bubble stays hidden until the next song

                                        battlefield.bubblePending = false;

                                        record.flags |= 0x0004;

                                        battleController.playMode = 2;

                                        renderer.clearKeys();

                                        return true;
                                    }
                                    break;
                                }
                                scrollBubble();
                            }
                            break;
                        }
                        if (battlefield.bubblePending) {
                            record.flags |= 0x0004;
                            break;
                        }
                        record.flags &= 0xFFFFFFFB;
                        break;
                    }
                    if (event == 2) {
                        if (record.textId == 12) {
                            drawBubble(record.x, record.y, record.targetX);
                        }
                        break;
                    }
                    // Only a slot not yet played counts for this step.
                    if ((event == 64) && (record.kind == 1) && (battleController.slotPlayed[selectedSlot] == 0)) {
                        int zeroBands = 2;
                        int oneBands = 2;

                        battlefield.bubblePending = true;

                        selectedSong = player.activeSlots[selectedSlot];
                        player.copyGroupIds(selectedSong, songLoops);

                        // Advance once two loops are in band 0 and two in band 1.
                        for (int h = 0; h < 4; h++) {
                            int band;
                            if ((band = bandIndexOf(songLoops[h])) == 0) {
                                zeroBands--;
                            }
                            if (band == 1) {
                                oneBands--;
                            }
                        }
                        if ((zeroBands == 0) && (oneBands == 0)) {
                            tutorialStep++;
                        }
                        return true;
                    }
                    break;
                }
                // Step 6 explains end state 1 and then sends key 1 to the battle.
                if (tutorialStep == 6) {
                    if (event == 1) {
                        if (record.textId == 12) {
                            if ((record.flags & 0x0004) == 4) {
                                if (battleController.hudInPlace) {

                                    startBubble(524, 527);
                                    record.animTick = 0;

                                    battleController.playMode = 0;
                                    battleController.endState = 1;

                                    battleController.tickerText = 0;
                                    battleController.idleTimer = 0;

                                    record.flags &= 0xFFFFFFFB;
                                }
                                break;
                            }
                            if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {
                                    tutorialStep++;

                                    record.flags |= 0x0004;

                                    battleController.playMode = 2;

                                    battleController.handleKey(this, renderer, player, 1);
                                }
                                break;
                            }
                            scrollBubble();
                        }
                        break;
                    }
                    if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }
                    break;
                }
                if (tutorialStep == 7) {
                    if (event == 1) {
                        if (record.textId == 12) {
                            if ((record.flags & 0x0004) == 4) {
                                // Step 7 waits for mode 2 with nothing queued, shows 528..531 with
                                // end state 2, and saves step 8.
                                if ((battleController.playMode == 2) && (battleController.queued == 0) && battleController.hudInPlace) {

                                    startBubble(528, 532);
                                    record.animTick = 0;

                                    battleController.playMode = 0;
                                    battleController.endState = 2;

                                    battleController.tickerText = 0;
                                    battleController.idleTimer = 0;

                                    record.flags &= 0xFFFFFFFB;
                                }
                                break;
                            }
                            if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {
                                    tutorialStep++;

                                    setTutorial(tutorialPart, tutorialStep);

                                    record.flags |= 0x0004;

                                    battleController.playMode = 2;
                                }
                                break;
                            }
                            scrollBubble();
                        }
                        break;
                    }
                    if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }
                    break;
                }
                // Step 8 on screen 25 waits until every summary row is revealed, shows the final
                // group, and its end sets part 0.
                if ((tutorialStep == 8) && (screen == 25)) {
                    if (event == 1) {
                        if (record.textId == 12) {

                            battlefield.bubblePending = true;

                            if ((record.flags & 0x0004) == 4) {
                                if (revealRow == STAT_ROWS) {
                                    startBubble(532, -1);

                                    record.flags &= 0xFFFFFFFB;
                                }

                                setTutorial(tutorialPart, tutorialStep);
                                break;
                            }
                            if (renderer.isKeyPressed(1040)) {
                                if (advanceBubble()) {
                                    record.flags |= 0x0004;

                                    // Return to the menu.
                                    setTutorial(0, 0);
                                }
                                break;
                            }
                            scrollBubble();
                        }
                        break;
                    }
                    if ((event == 2) && (record.textId == 12)) {
                        drawBubble(record.x, record.y, record.targetX);
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }


    // Moves the scroll offset while keys are held and notes whether more text lies below.
    public final void scrollBubble() {
        // Key 129 scrolls back toward the top (target 0) and key 8194 further down while text
        // remains, one text line per update while held.
        if (renderer.isHeld(129)) {
            if (bubbleScrollTarget < 0)
                bubbleScrollTarget += renderer.fontHeight(TEXT_FONT);
        } else if (renderer.isHeld(8194) && overflow)
            bubbleScrollTarget -= renderer.fontHeight(TEXT_FONT);
        overflow = (bubbleScrollTarget + bubbleContentHeight) > bubbleTextHeight;
        // A scroll after the first draw marks chain -1.
        if (chain == 1) chain = -1;
    }

    // Text ids that need a value are formatted into text 973, which is returned instead.
    public final int resolveBubbleText(int id) {
        if (id == 468 ||
                id == 538 ||
                id == 539 ||
                id == 625 ||
                id == 544 ||
                id == 549 ||
                id == 633 ||
                id == 552 ||
                id == 556 ||
                id == 558 ||
                id == 561 ||
                id == 673 ||
                id == 675 ||
                id == 646 ||
                id == 577 ||
                id == 582 ||
                id == 659 ||
                id == 586 ||
                id == 702 ||
                id == 596) {
            renderer.painter.formatString(renderer.strings[973], renderer.strings[id], player.ownerName);
            id = 973;
        }
        // Goal texts read the chosen slot's goal, times 100 for a slot with flag 0x80: a goal of
        // 15 on such a slot reads 1500.
        if (id == 536 ||
                id == 597 ||
                id == 601 ||
                id == 545 ||
                id == 609 ||
                id == 559 ||
                id == 553 ||
                id == 605 ||
                id == 570 ||
                id == 613 ||
                id == 578 ||
                id == 616 ||
                id == 583 ||
                id == 592) {
            int slot = settings[10];
            if ((slots[slot].flags & 0x80) == 128) {
                renderer.painter.formatNumber(renderer.strings[973], renderer.strings[id], slots[slot].goal * 100);
            } else
                renderer.painter.formatNumber(renderer.strings[973], renderer.strings[id], slots[slot].goal);
            id = 973;
        }
        return id;
    }

    /**
     * Draws the bubble of the widget at x rowIndex and y whose resting x is selected. The first
     * two bytes of the text give side and combo minus 11: side 0 is the player, named by
     * ownerName, any other side is named by text 172 + side and pictured with frame side - 1 of
     * image 14. The name always shows; bubble, speaker and arrows appear once the widget rests.
     */
    public final void drawBubble(int rowIndex, int y, int selected) {
        if (bubbleTextId == bubbleEndId) return;
        // A first byte of 13 gives side 2, so text 174 and frame 1.
        int side = renderer.strings[bubbleTextId][0] - 11;
        combo = renderer.strings[bubbleTextId][1] - 11;
        int icon = side + 172;
        renderer.selectFont(131);
        if (side == 0) {
            renderer.painter.copy(renderer.strings[973], player.ownerName);
            icon = 973;
        }
        renderer.setClip(rowIndex, 0, 160, 0);
        renderer.drawText(icon,
                rowIndex + 6,
                y + 9,
                16776960, 10);
        renderer.setClip(0, 0, 0, 0);
        // A moving widget or a new speaker side restarts both slides from off-screen: for the
        // player the bubble enters from the left and the picture from the right, mirrored for
        // other speakers.
        if (rowIndex != selected || side != lastSide) {
            if (side == 0) {
                bubbleX = -renderer.imageWidth(13);
                speakerX = renderer.width + renderer.imageWidth(13);
            } else {
                bubbleX = renderer.width;
                speakerX = -renderer.imageWidth(13);
            }
            lastSide = side;
        }
        if (rowIndex == selected) {
            int sprite = resolveBubbleText(bubbleTextId);
            if (chain == 0) chain = 1;
            y += 20;
            renderer.selectFont(131);
            if (side == 0) {
                rowIndex += 5;
                renderer.drawText(183,
                        rowIndex + 10,
                        y + 71,
                        16776960, 10);
            } else {
                rowIndex += 47;
                renderer.drawText(183,
                        rowIndex + 25,
                        y + 71,
                        16776960, 10);
            }
            if (side == 0) {
                speakerX =
                        clampToward(speakerX, selected + renderer.imageWidth(12) - 33, 3);
                iconDrawer.draw(renderer, speakerX, y + 76, 16);
            } else {
                speakerX =
                        clampToward(speakerX, selected + 3, 3);
                renderer.drawFrame(14, side - 1, 10, speakerX, y + 76, 12);
            }
            // The bubble slides one pixel per millisecond, the scroll eases at one pixel per 6 ms,
            // and the speaker moves one pixel per 3 ms.
            bubbleX = clampToward(bubbleX, rowIndex, 1);
            bubbleScrollY = clampToward(bubbleScrollY, bubbleScrollTarget, 6);
            renderer.drawImage(13, bubbleX, y, 9);
            renderer.selectFont(TEXT_FONT);
            renderer.setClip(bubbleX + (side == 0 ? 6 : 8),
                    y + 3,
                    bubbleTextWidth,
                    bubbleTextHeight);
            renderer.drawTextWrapped(sprite,
                    bubbleX + (side == 0 ? 6 : 8),
                    y + 3 + bubbleScrollY,
                    16777215, 255, 9, bubbleTextWidth);
            renderer.setClip(0, 0, 0, 0);
            // Arrow frames mark text hidden above (scroll below 0) or below (overflow).
            if (bubbleScrollY < 0) renderer.drawFrame(15, 0, 2, bubbleX + 121, y + 5, 33);
            if (overflow)
                renderer.drawFrame(15,
                        1, 2,
                        bubbleX + 121,
                        y + 5 + bubbleTextHeight, 36);
        }
    }

    /**
     * Sets the tutorial part and step and saves them with the settings.
     */
    public final void setTutorial(int x, int y) {
        tutorialPart = x;
        tutorialStep = y;
        settings[3] = tutorialPart;
        settings[4] = tutorialStep;
        renderer.saveSettings(settings, 13);
    }

    /**
     * Draws summary rows 0..revealRow from counters inside the clip band; the row at revealRow is
     * at rightX, earlier ones at leftX with a tick image, or image 31 on row 0 when the target was
     * missed. Each row ends where drawTextWrapped stops, plus a lineHeight gap, and scrollHints is
     * set for the callers' scrolling.
     */
    public final void drawStats(int rightX, int y, int leftX) {
        int rowY = y;
        renderer.setClip(0, statsClipTop, 0, statsClipBottom - statsClipTop);
        byte flags = 0;
        if (y < statsClipTop) flags = 1;
        for (int row = 0; row <= revealRow && row != STAT_ROWS; row++) {
            // Negative rows are hidden, and rows 0..6 also when 0.
            if (counters[row] < 0 || (counters[row] == 0 && row <= 6)) continue;
            int x = row == revealRow ? rightX : leftX;
            renderer.drawImage(29, x, rowY, 18);
            if (row < revealRow) {
                if (row == 0 && battleController.progress < counters[row]) {
                    renderer.drawImage(31, x, rowY, 18);
                } else
                    renderer.drawImage(30, x + 2,
                            rowY - 4, 18);
            }
            x += 10;
            int half =
                    renderer.width / 2;
            // Text wraps at mid-screen while the row starts left of it, otherwise at the width
            // less leftX and 18 pixels.
            int maxWidth = x < half ? half - x : renderer.width - leftX - 10 - 8;
            switch (row) {
                case 0 : {
                    int iconId = 184;
                    // Row 0 uses text 185 for a flag-0x80 slot, 184 + stage - 1 for a flag-0x40
                    // slot, and 184 otherwise.
                    if ((slots[battleController.stage].flags & 0x80) == 128) {
                        iconId++;
                    } else if ((slots[battleController.stage].flags & 0x40) == 64)
                        iconId =
                                184 + (battleController.stage - 2 + 1);
                    renderer.selectFont(TEXT_FONT);
                    renderer.painter.formatNumber(renderer.strings[973], renderer.strings[iconId], counters[row]);
                    rowY = renderer.drawTextWrapped(973,
                            x,
                            rowY, 16777215, 255, 10, maxWidth);
                } break;
                case 1 : {
                    renderer.selectFont(133);
                    renderer.painter.formatNumber(renderer.strings[973], renderer.strings[311], counters[row]);
                    rowY =
                            renderer.drawTextWrapped(973, x,
                                    rowY, 65280, 255, 10, maxWidth);
                } break;
                case 2 : {
                    renderer.selectFont(133);
                    int nextX = renderer.drawTextWrapped(312, x, rowY, 65280, 255, 10, maxWidth);
                    renderer.selectFont(TEXT_FONT);
                    // Row 2 names the colour with text 312 + counters[2].
                    rowY = renderer.drawTextWrapped(312 + counters[row], x, nextX, 16777215, 255, 10, maxWidth);
                } break;
                case 3 : {
                    renderer.selectFont(133);
                    rowY = renderer.drawTextWrapped(319, x, rowY, 65280, 255, 10, maxWidth);
                    renderer.selectFont(TEXT_FONT);
                    // Row 3 adds texts 320..322 for each of counts 4..6 that is positive.
                    for (int band = 4; band <= 6; band++) {
                        if (battleController.counts[band] <= 0) continue;
                        rowY =
                                renderer.drawTextWrapped(319 + band - 4 + 1,
                                        x,
                                        rowY, 16777215, 255, 10, maxWidth);
                    }
                } break;
                case 4 : {
                    renderer.selectFont(133);
                    rowY = renderer.drawTextWrapped(323, x, rowY, 65280, 255, 10, maxWidth);
                    renderer.selectFont(TEXT_FONT);
                    for (int k = 0; k < counters[row]; k++) {
                        // Row 4 lists each collected id: group id / 40 and loop id % 40 pick name
                        // text 723 + loop * 4 + group and band text 326 + band. Id 85 is group 2,
                        // loop 5, text 745, band 0.
                        int group = history[k] / 40;
                        int pos;
                        int spriteId =
                                (pos = history[k] % 40) * 4 + group;
                        int band = bandIndexOf(pos);
                        renderer.painter.formatString(renderer.strings[973], renderer.strings[883], renderer.strings[723 + spriteId]);
                        renderer.painter.formatStrings(renderer.strings[974], renderer.strings[332], renderer.strings[973], renderer.strings[326 + band]);
                        rowY = renderer.drawTextWrapped(974,
                                x,
                                rowY, 16777215, 255, 10, maxWidth);
                    }
                } break;
                case 5 : {
                    renderer.selectFont(TEXT_FONT);
                    renderer.painter.formatNumber(renderer.strings[973], renderer.strings[324], counters[row]);
                    rowY = renderer.drawTextWrapped(973,
                            x,
                            rowY, 16777215, 255, 10, maxWidth);
                } break;
                case 6 : {
                    renderer.selectFont(TEXT_FONT);
                    renderer.painter.formatNumber(renderer.strings[973], renderer.strings[325], counters[row]);
                    rowY = renderer.drawTextWrapped(973,
                            x,
                            rowY, 16777215, 255, 10, maxWidth);
                } break;
                case 7 : {
                    renderer.selectFont(131);
                    renderer.painter.formatNumber(renderer.strings[973], renderer.strings[153], counters[row]);
                    rowY = renderer.drawText(973,
                            x,
                            rowY, 16776960, 10);
                } break;
                case 8 : {
                    renderer.selectFont(131);
                    int nextX = renderer.drawText(154, x, rowY, 16776960, 10);
                    int fill;
                    int band = (fill =
                            player.entries[counters[row]].stat) < 45 ? 0 : (fill < 85 ? 1 : 2);
                    renderer.drawFrame(25, band, 3, x, nextX, 10);
                    int textX =
                            x + (renderer.imageWidth(25) / 3 + 5);
                    renderer.selectFont(TEXT_FONT);
                    renderer.painter.formatString(renderer.strings[973], renderer.strings[883], player.getEntryName(counters[row]));
                    rowY = renderer.drawText(973,
                            textX,
                            nextX, 16777215, 10);
                } break;
                case 9 : {
                    renderer.selectFont(131);
                    int nextX = renderer.drawText(155, x, rowY, 16776960, 10);
                    renderer.selectFont(TEXT_FONT);
                    for (int k = 0; k < counters[row]; k++) {
                        int group = history[k] / 40;
                        int pos;
                        int spriteId =
                                (pos = history[k] % 40) * 4 + group;
                        int band = bandIndexOf(pos);
                        renderer.drawFrame(26, band, 6, x, nextX, 10);
                        renderer.painter.formatString(renderer.strings[973], renderer.strings[883], renderer.strings[723 + spriteId]);
                        renderer.drawText(973,
                                x + renderer.imageWidth(26) / 6 + 5,
                                nextX, 16777215, 10);
                        nextX += renderer.imageHeight(26) + 2;
                    }
                    // Row 9 draws one line per id, image 26's height + 2 apart, and rowY ends on
                    // the last line.
                    rowY = nextX - (renderer.imageHeight(26) + 2);
                } break;
            }
            // A row ending past the clip bottom sets bit 2.
            if (rowY > statsClipBottom) flags |= 2;
            rowY += renderer.lineHeight;
        }
        scrollHints = flags;
        battlefield.redrawNeeded = true;
    }

    /**
     * Opens the name field with initialText preloaded, the caret at the start, no pending
     * character and case mode 0, inside the given box and font.
     */
    public final void beginTextEntry(int x, int y, int w, int h, int fontId) {
        for (int i = 0; i < 13; i++) buffer[i] = 0;
        for (int i = 0;
             i < renderer.painter.lengthOf(initialText); i++) {
            byte ch = initialText[i];
            buffer[i] = ch;
            charWidths[i] = renderer.charWidth(ch, fontId) + (i > 0 ? 1 : 0);
        }
        textFont = fontId;
        caretIndex = 0;
        caretStartX = 0;
        caretEndX = 0;
        caseMode = 0;
        lastKey = 0;
        lastChar = 0;
        idleTicks = 0;
        inputBox.x = x;
        inputBox.y = y;
        inputBox.width = w;
        inputBox.height = h;
    }

    // Text entry: a pending character stays replaceable until another key or a timeout commits it.
    public final void handleKey(int elapsed) {
        // A key other than the one still cycling first commits the pending character.
        if (renderer.isKeyPressed(-1)) {
            int advanced;
            if ((advanced =
                    (lastKey !=
                            renderer.key && caretStartX != caretEndX ? 1 : 0)) != 0) {
                caretIndex++;
                lastKey = 0;
                caretStartX = caretEndX;
            }
            // Character keys: masks 32..16384 and the space key 65536.
            if ((renderer.key >= 32 && renderer.key <= 16384) || renderer.key == 65536) {
                byte code;
                if ((code = (byte) mapKeyCode(renderer.key)) == 0) return;
                if (caretIndex < 12) {
                    // Typing inside the text with nothing pending opens a gap by shifting
                    // positions caretIndex..10 one place right, which overwrites position 11.
                    if (caretIndex < renderer.painter.lengthOf(buffer) && caretStartX == caretEndX) {
                        for (int i = 11;
                             i > caretIndex; i--) {
                            buffer[i] = buffer[i - 1];
                            charWidths[i] = charWidths[i - 1];
                        }
                    }
                    // Multi-tap letter keys leave the character pending (caretEndX ahead of
                    // caretStartX) for further presses; 0, 1, space and any key in digit mode
                    // commit at once.
                    if (caseMode != 3 && renderer.key >= 128 && renderer.key <= 16384) {
                        buffer[caretIndex] = code;
                        int width =
                                renderer.charWidth(code, textFont) + (caretIndex > 0 ? 1 : 0);
                        charWidths[caretIndex] = width;
                        caretEndX = caretStartX + width;
                    } else {
                        buffer[caretIndex] = code;
                        int width =
                                renderer.charWidth(code, textFont) + (caretIndex > 0 ? 1 : 0);
                        charWidths[caretIndex++] = width;
                        caretEndX = caretStartX + width;
                        caretStartX = caretEndX;
                        lastKey = 0;
                    }
                }
                lastChar = code;
            } else if (renderer.key == 32768) {
                caseMode++;
                caseMode %= 4;
            } else if (renderer.key == 2) {
                if (caretIndex > 0) {
                    caretEndX -= charWidths[--caretIndex];
                    caretStartX = caretEndX;
                    lastKey = 0;
                }
            } else if (renderer.key == 4 || renderer.key == 1) {
                if (caretIndex < renderer.painter.lengthOf(buffer)) {
                    caretEndX += charWidths[caretIndex++];
                    caretStartX = caretEndX;
                    lastKey = 0;
                } else if (caretIndex < 12 && advanced == 0 && (caretIndex == 0 || buffer[caretIndex - 1] != 32)) {
                    buffer[caretIndex] = 32;
                    int width =
                            renderer.charWidth((byte) 32, textFont);
                    charWidths[caretIndex++] = width;
                    caretEndX = caretStartX + width;
                    caretStartX = caretEndX;
                    lastKey = 0;
                }
            } else if (renderer.key == 16777216 || renderer.key == 8) {
                if (caretIndex > 0) {
                    caretEndX -= charWidths[--caretIndex];
                    caretStartX = caretEndX;
                    lastKey = 0;
                }
                for (int j = caretIndex; j < 12; j++) {
                    buffer[j] = buffer[j + 1];
                    charWidths[j] = charWidths[j + 1];
                }
            }
            idleTicks = 0;
            lastKey = renderer.key;
            // Multi-tap keys are cleared from renderer.key once read.
            if (renderer.key >= 128 && renderer.key <= 16384) renderer.key = 0;
        }
        idleTicks += elapsed;
        // 2000 ms without a key commits a pending character.
        if (idleTicks >= 2000 && caretStartX != caretEndX) {
            caretIndex++;
            lastKey = 0;
            caretStartX = caretEndX;
        }
    }

    /**
     * Draws the field clipped to the box less a 3-pixel margin, moved left by half the box width
     * until the caret fits: a 100-pixel box with caretEndX 120 shifts once, by 50. The
     * pending-character highlight blinks every 500 ms of idleTicks.
     */
    public final void drawTextEntry() {
        renderer.selectFont(textFont);
        int x = inputBox.x + 3, y = inputBox.y + 1;
        renderer.setClip(x,
                y,
                inputBox.width - 6,
                inputBox.height -
                        2);
        for (; (x + caretEndX) >= (inputBox.x + 3 + inputBox.width - 6); x -= inputBox.width / 2) ;
        int textY =
                y + (inputBox.height - 2 -
                        renderer.lineHeight) / 2;
        if (((idleTicks / 500) &
                (1)) == 0) {
            renderer.fillBetween(x + caretStartX,
                    textY,
                    x + caretEndX, textY + renderer.lineHeight, 16777215);
        }
        renderer.painter.copy(renderer.strings[973], buffer);
        renderer.drawText(973, x, textY, 16776960, 9);
        battlefield.redrawNeeded = true;
    }
}
