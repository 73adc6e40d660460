package unnamed;

import com.ea.simsdj.main;

public final class BattleMenu {
    public Display2 renderer;
    public Battlefield battlefield;
    public Player player;
    public IconDrawer iconDrawer;
    public InputHandler inputHandler;
    public HudPanel hudPanel;
    public Input input;
    public Config config;
    public Fonts fonts;
    public Dialogs dialogs;
    public boolean running;      // menu is active (main loop body)
    public int[] settings = new int[17];
    public int cooldown;
    public boolean paused;
    public boolean changed;
    public boolean dirty;
    public int[] candidate = new int[4];
    public int[] colCounts = new int[4];
    public int[] buffer3 = new int[4];
    public int baseTick;
    public int cursorY2;
    public int[] lengths = new int[4];
    public Slot[] slots = new Slot[11];
    public Slot[] backSlots = new Slot[11];
    public Slot[] labels = new Slot[6];
    public int bufferWidth;
    public int direction;
    public int bonusPoints;
    public int activeChannel;
    public int dragCount;
    public int depth;
    public int focusedId;
    public int cursor;
    public int[] savedRegs = new int[4];
    public int[] ids = new int[4];
    public int[] bandLimits = new int[6];
    public int[][] bandValues = new int[4][40];
    public byte[] buffer = new byte[13];
    public byte[] checksumBytes = new byte[13];
    public int[] indices = new int[13];
    public int combo2;
    public int count;
    public int anchor;
    public int lineEnd;
    public int caseMode;
    public int lastFlags;
    public int lastChar;
    public int idleTicks;
    public Area area;
    public int idleTicks2 = 0;
    public int frameCount = 0;
    public int lastElapsed = 0;
    public int anchorX;
    public int anchorY2;
    public int cursorY3;
    public int delay;
    public int bank;
    public int bankCount;
    public int rowSpacing;
    public boolean overflow;
    public int countdown;
    public int drawY;
    public int lastSide;
    public int combo;
    public int chain;
    public int cursorX;
    public int cursorY;
    public int deadline;
    public boolean singleTrack;
    public int[] decodeTable = new int[256];
    public int decodeCount;
    public int[] flags2 = new int[10];
    public Dialog[] dialogStack = new Dialog[1];
    public int[] cosTable = new int[256];
    public int[] blendTable = new int[256];
    public Offset brush;
    public byte keyCode;
    public int scrollX;
    public int scrollY;
    public int scrollMax;
    public int[] counters = new int[10];
    public int[] history = new int[40];
    public int[] fromValues = new int[4];
    public int[] toValues = new int[4];
    public int pageStart;
    public int pageEnd;
    public int[] pageOffsets = new int[4];
    public Entry[] entries = new Entry[11];
    public boolean finished;
    public byte[] textBuffer = new byte[250];
    public boolean dirty2 = false;
    public boolean redraw = false;
    public boolean pendingPause = false;
    public boolean gameOver = false;
    public boolean exitRequested = false;

    // Draws a two-layer icon (top and bottom image) with per-tile offsets and colors
    public final class IconDrawer {
        public int tileIndex;
        public int variant;
        public int colorIndex;

        public Offset[] topOffsets;
        public Offset[] bottomOffsets;
        public int[][] topColors;
        public int[][] bottomColors;
        public byte[][] topBitmaps;
        public byte[][] bottomBitmaps;

        {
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
        public final void initTables() {
            {
                int[] aint = 
                { 
                    15,83, 18,77, 5,82,   -6,73,     6,90,  10,60, 
                    12,82,  0,77, 7,80,   -8,63,    17,82,  0,67
                };

                int l = 0;
                for(int i = 0; i < 6; i++) {
                    topOffsets[i] = BattleMenu.this.renderer.context.createPoint();
                    bottomOffsets[i] = BattleMenu.this.renderer.context.createPoint();
                    topOffsets[i].x = aint[l++];
                    topOffsets[i].y = aint[l++];
                    bottomOffsets[i].x = aint[l++];
                    bottomOffsets[i].y = aint[l++];
                }

                int[] aint1 = 
                { 
                    6225920, 7500288, 7480320, 3421236, 16721703, 13265664,
                    4013373, 12171705, 16631954, 5681919, 16767314, 9772572,
                    16776081, 9263942, 16753464, 12788512, 7032832, 5374464,
                    10439680, 3815994, 6888220, 1782364, 1793336, 9175137
                };

                l = 0;
                for(int j = 0; j < 6; j++) {
                    for(int k = 0; k < 4; k++)
                        topColors[j][k] = aint1[l++];
                }

                int[] aint2 = 
                { 
                    16764456, 16724004, 4240383, 12069119, 11213600, 1419543,
                    1776555, 10775496, 11600643, 223409, 242019, 11636995,
                    6140619, 12283218, 6047660, 5421934, 5185820, 1527380,
                    1192281, 6160491, 14197673, 11381723, 13148021, 7327853
                };

                l = 0;
                for(int k1 = 0; k1 < 6; k1++) {
                    for(int l1 = 0; l1 < 4; l1++)
                        bottomColors[k1][l1] = aint2[l++];
                }

                tileIndex = 0;
            }
        }

        public final void show(Display2 display, int tile, int newVariant, int color) {

            hide(display);
            tileIndex = tile;
            variant = newVariant;
            colorIndex = color;            

            for(int idx = 0; idx < 4; idx++) {
                display.loadData(1164 + tileIndex * 4 + idx, (byte[])null, true);
                topBitmaps[idx] = display.loadedData;
            }

            for(int idx1 = 0; idx1 < 4; idx1++) {
                display.loadData(1188 + tileIndex * 4 + idx1, (byte[])null, true);
                bottomBitmaps[idx1] = display.loadedData;
            }

            display.loadImage(65 + tileIndex);
            display.createImage(59 + tileIndex, 0, 255, topBitmaps[variant], 54, true);
            display.createImage(53 + tileIndex, 0, 255, bottomBitmaps[colorIndex], 54, true);

        }

        public final void hide(Display2 display) {
            display.freeImage(65 + tileIndex);
            display.freeImage(59 + tileIndex);
            display.freeImage(53 + tileIndex);
            for(int i = 0; i < 4; i++)
                topBitmaps[i] = null;

            for(int j = 0; j < 4; j++)
                bottomBitmaps[j] = null;
        }

        public final void change(Display2 display, int newTile,int newVariant, int newColor) {
            if(tileIndex != newTile) {
                hide(display);
                show(display, newTile, newVariant, newColor);
            } else if(variant != newVariant) {
                variant = newVariant;
                display.freeImage(59 + tileIndex);
                display.createImage(59 + tileIndex, 0, 255, topBitmaps[variant], 54, true);
            } else if(colorIndex != newColor) {
                colorIndex = newColor;
                display.freeImage(53 + tileIndex);
                display.createImage(53 + tileIndex, 0, 255, bottomBitmaps[colorIndex], 54, true);
            }
        }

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

        public final int currentColor() {
            return topColors[tileIndex][variant];
        }

        public final int bottomColor() {
            return bottomColors[tileIndex][colorIndex];
        }

    }

    public final void drawTitle(int icon) {
        int x = renderer.width / 2;
        int layerY = renderer.height;
        int h = Display2.max(renderer.lineHeight(2), renderer.textHeight(132));

        renderer.fillRect(0, layerY - h, renderer.width, h, 0, 0);
        int y = layerY - h / 2;

        renderer.drawText(464, x, y, 132, 16777215, 18);

        int iconX = x + renderer.textWidth(464, 132) / 2;
        renderer.drawIcon(2, icon, 4, iconX + 5, y, 10);
    }

    public final boolean load(main main1) {

        renderer = new Display2();
        battlefield = new Battlefield();
        player = new Player();
        iconDrawer = new IconDrawer();

        inputHandler = new InputHandler();
        hudPanel = new HudPanel();
        input = new Input();
        config = new Config();
        fonts = new Fonts();
        dialogs = new Dialogs();
        if(!renderer.init(main1))
            return false;

        battlefield.init(this);
        
        for(int i = 0; i < 16; i++)
            settings[i] = 0;

        renderer.loadSettings(settings, 13);

        renderer.soundEnabled = settings[5] == 1;
        renderer.vibrationEnabled = settings[6] == 1;
        renderer.language = settings[1];
        cursorX = settings[3];
        cursorY = settings[4];

        if(renderer.language == -1) {
            settings[1] = renderer.detectLanguage();
            if(settings[1] == -1)
                renderer.language = 0;
            else
                renderer.language = settings[1];
        }
        if(settings[1] == -1)
            battlefield.setState(1);
        else
            battlefield.setState(2);

        initialize();
        running = true;
        return true;
    }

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

    public final boolean update(int ticks) {

        renderer.update(ticks);
        if(gameOver) {
            gameOver = false;
            if(battlefield.state == 4 || battlefield.state == 5) {
                writeMidi(true);
                deadline = renderer.randomRange(5000, 6000);
            } else {
                battlefield.stateArgs[9] = battlefield.state;
                battlefield.setState(9);
            }
            renderer.clearKeys();
        }

        tick(ticks);
        battlefield.update(ticks);
        if(settings[15] == 1)
            running = false;

        return running;
    }


    public final void tick(int ticks) {
        int response;

        frameCount = idleTicks2;
        lastElapsed = cooldown;
        idleTicks2 += ticks;
        cooldown += ticks;

        if(battlefield.state == 5) {
            if(paused) {
                if(deadline > 0) {
                    if(cooldown > deadline) {
                        reset2();

                        response = this.renderer.randomRange(988, 990);
                        this.renderer.loadEntry(response, this.renderer.resourcePack, false);

                        changed = this.renderer.startPlayback(this.renderer.loadedData, this.renderer.loadedSize, false, this.renderer.playbackMode);

                        deadline = 0;
                        finished = true;
                    }
                } else if(cooldown > 2000) {
                    int g;
                    int[] choices = {
                        32, 21, 32, 13,
                        33, 18, 33, 13,
                        10,  9, 13, 13,
                        27, 11, 33, 13
                    };

                    // pick a set different from the current one
                    do
                        g = renderer.randomInt(4) * 4;
                    while(candidate[0] == choices[g]);

                    for(int idx = 0; idx < 4; idx++)
                        candidate[idx] = choices[g++];
                    writeMidi(true);
                    deadline = this.renderer.randomRange(5000, 6000);
                }
            }
        } else if(cooldown >= deadline && deadline > 0) {
            if(paused) {
                if(singleTrack) {
                    cooldown = 0;
                } else {
                    renderer.context.state = 0;
                    paused = false;
                    cooldown = 0;
                }
            } else {
                renderer.context.state = 0;
            }
        } 
        if(battlefield.state == 10)
            return;

        if(battlefield.state == 14 && input.mode == 2)
            input.update(this, this.renderer, ticks);
    }



    public final void pause() {
        saveProgress();
        battlefield.pause();
    }

    public final void saveProgress() {
        if(battlefield.state == 10 || battlefield.state == 5) {
            fonts.save(renderer);
        }
    }

    public final void setChannel(int channel, boolean enable) {
        renderer.setChannelEnabled(channel, enable);
    }

    public final void beginTransition() {
        pendingPause = (paused || renderer.context.state == 2) && battlefield.state != 9;

        reset2();
        renderer.clearKeys();
    }

    public final void endTransition() {
        gameOver = pendingPause;

        renderer.clearKeys();
    }

    public final void onInput() {
        if(battlefield.state != 14 || input.mode == 2) {
            if(cooldown >= 0 && renderer.anyKeyPressed()) {
                if(changed) {
                    paused = true;
                    changed = false;
                }
                cooldown = 0;
            }
        }
    }
}
