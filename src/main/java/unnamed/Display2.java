/*
 * Wraps the MIDP platform for the game behind integer ids and bit masks: screen size, keys, text,
 * images, fonts, sound, random numbers and record stores. setKey runs on the canvas's event thread
 * and only ORs bits into held and pending under the object's lock; update, once per frame, sleeps
 * out the rest of frameTime and latches pending into pressed, so isKeyPressed and pollKeys see a
 * press for one frame. Strings come from per-language tables parsed lazily and placed by reference
 * into strings; images are cached in images and built again on demand. Every drawing call paints
 * on painter.graphics, which must hold the target Graphics when it runs; each store keeps a single
 * record, record 1.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine: screen, keys, resources (one id space: images 1-128, fonts 130-135, effects 136-139,
 * strings 141-976, sounds 987-1003, music loops 1004-1163, palette blobs 1164-1211), text, sound and stores.
 * Resource files: lang<N>.txt, images.txt, res/<id>.bin; stores are read and written by name.
 */
public final class Display2 {

    // key bits
    public static final int KEY_UP = 1;
    /**
     * keyBit gives digit keys the bits 32 << n for n 0 to 9 (32 to 16384), so these bits stay
     * clear of them.
     */
    public static final int KEY_DOWN = 2;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_LEFT = 8;
    public static final int KEY_FIRE = 16;
    public static final int KEY_STAR = 32768;
    public static final int KEY_POUND = 65536;
    public static final int KEY_CLEAR = 16777216;

    /**
     * Size of the shared id space: every strings table and every groupStarts row has this length.
     */
    public static final int STRING_COUNT = 1212;
    /**
     * Covers image ids below 130 and font and effect ids 130 to 139.
     */
    public static final int IMAGE_COUNT = 140;

    /**
     * Supplies the Display and the game canvas that give the screen size and game actions.
     */
    public com.ea.simsdj.main midlet;
    public Display display;
    public int width;
    public int height;
    /**
     * Milliseconds per frame that update paces to: 50 gives 20 frames a second.
     */
    public int frameTime;
    /**
     * System time when the current frame began.
     */
    public long frameStart;

    // keys
    public int held;
    /**
     * Bits pressed since the last update, filled by setKey and emptied when update latches them.
     */
    public int pending;
    /**
     * Bits pressed during the current frame.
     */
    public int pressed;
    /**
     * Bit of the most recent press; key takes it only on a frame that had a press.
     */
    public int lastKey;
    public int key;
    /**
     * Milliseconds left before pollKeys repeats a held key.
     */
    public int repeatTimer;

    // strings
    public byte[][] strings;
    /**
     * Language the game asked for; stringsLanguage tells which one strings holds, -1 before the
     * first selectStrings.
     */
    public int language;
    public int stringsLanguage;
    /**
     * Parsed table per language, null while its file is unread or when it is missing.
     */
    public byte[][][] languages;
    public String[] locales;
    /**
     * Per language and id: true when a "#-" line came before that string, which ends a text group
     * in groupLength.
     */
    public boolean[][] groupStarts;
    /**
     * Marks a language whose file was tried, so a missing file is looked up only once.
     */
    public boolean[] languageRead;
    public byte[] readBuffer;

    // raw resources
    public byte[] loadedData;
    /**
     * Number of valid bytes in loadedData.
     */
    public int loadedLength;
    public byte[] loadBuffer;
    public boolean canLoad;

    // images and fonts
    public int[] imageWidths;
    public int[] imageHeights;
    /**
     * Built images by id; ids 130 to 135 are never stored here.
     */
    public Image[] images;
    /**
     * Indexed by id - 130.
     */
    public SpriteSet[] spriteSets;
    public EffectPool effects;
    /**
     * Six fonts for ids 130 to 135, indexed by id - 130; fontColors follows the same order.
     */
    public Font[] fontTable;
    public int[] fontColors;
    /**
     * Current font, its default colour and line height, all set together by selectFont.
     */
    public Font font;
    public int fontColor;
    public int lineHeight;

    // sound
    public SoundPlayer music;
    public SoundPlayer sound;
    /**
     * Media kind of loadedData; loadData always sets 1.
     */
    public int loadedMediaType;
    public byte[] midiBuffer;
    /**
     * Set to true in init; nothing here reads it.
     */
    public boolean audioReady;
    public boolean soundEnabled;
    /**
     * playSound returns early when soundEnabled is false, and vibrate when vibrationEnabled is
     * false.
     */
    public boolean vibrationEnabled;

    // misc
    public Random randomGenerator;
    public boolean onlineEnabled;
    public boolean uploadEnabled;
    public int version;
    public Painter painter;
    public Reader reader;
    public Writer writer;
    public Resources resources;

    /**
     * Only creates the helper objects; init must run before anything else is used.
     */
    public Display2() {
        painter = new Painter();
        reader = new Reader();
        writer = new Writer();
        resources = new Resources();
        effects = new EffectPool();
        randomGenerator = new Random();
    }

    // ------------------------------------------------------------------ lifecycle

    public final boolean init(com.ea.simsdj.main midlet) {
        // midlet.gameCanvas must already exist, since the screen size and game actions come from
        // it.
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        Canvas canvas = midlet.gameCanvas;
        width = canvas.getWidth();
        height = canvas.getHeight();
        frameTime = 50;

        languages = new byte[8][][];
        locales = new String[8];
        groupStarts = new boolean[8][STRING_COUNT];
        languageRead = new boolean[8];
        strings = new byte[STRING_COUNT][];
        for (int i = 0; i < STRING_COUNT; i++)
            strings[i] = new byte[0];
        // Ids 973 to 976 get 256-byte writable buffers that selectStrings never replaces, so text
        // written into them survives a language change.
        for (int i = 973; i <= 976; i++)
            strings[i] = new byte[256];
        language = 0;
        stringsLanguage = -1;
        // Language 0 is loaded at start; loadLanguage switches later.
        selectStrings(0);
        readBuffer = new byte[4];

        loadedData = null;
        loadedLength = 0;
        loadBuffer = new byte[8192];
        canLoad = true;

        imageWidths = new int[IMAGE_COUNT];
        imageHeights = new int[IMAGE_COUNT];
        images = new Image[IMAGE_COUNT];
        spriteSets = new SpriteSet[10];
        readImageTable();

        fontTable = new Font[6];
        fontColors = new int[] {0xE0E0E0, 0xFFFF00, 0xFFFFFF, 0x00FF00, 0xFF4040, 0x80C0FF};
        // Font 130 is small plain, 131 and 133 are medium bold, the others medium plain.
        for (int i = 0; i < 6; i++)
            fontTable[i] = Font.getFont(Font.FACE_SYSTEM, (i == 1 || i == 3) ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    i == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        selectFont(132);

        music = new SoundPlayer();
        sound = new SoundPlayer();
        loadedMediaType = 1;
        midiBuffer = new byte[65536];
        audioReady = true;
        soundEnabled = true;
        vibrationEnabled = true;

        onlineEnabled = true;
        uploadEnabled = true;
        version = 1;
        // Always reports success; missing files only leave tables empty.
        return true;
    }

    /**
     * Pacing comes first: frameStart 1000, frameTime 50 and time 1030 sleep 20 ms; a frame that is
     * already late does not sleep.
     */
    public final void update(int dt) {
        // one frame per frameTime, as on the phone: the game's steps (dt / 4, step / 2) stand still at faster frames
        long wait = frameStart + frameTime - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        frameStart = System.currentTimeMillis();
        // The lock matches setKey's, so a press arriving during the swap lands in this frame or
        // the next and is never lost.
        synchronized (this) {
            pressed = pending;
            pending = 0;
            if (pressed != 0)
                key = lastKey;
        }
    }

    /**
     * Stops both the effect and the music player.
     */
    public final void shutdown() {
        stopSound();
    }

    // ------------------------------------------------------------------ keys

    /** Key sink: Canvas.keyPressed / keyReleased. */
    public final void setKey(int keyCode, boolean down) {
        // Unmapped codes are dropped. A release clears only held, so a press and release within
        // one frame still shows in pressed.
        int bit = keyBit(keyCode);
        if (bit == 0)
            return;
        synchronized (this) {
            if (down) {
                held |= bit;
                pending |= bit;
                lastKey = bit;
            } else {
                held &= ~bit;
            }
        }
    }

    /**
     * Digits map to 32 << n (digit 7 gives 4096); raw codes -6, -7 and -8 are matched before game
     * actions; anything else goes through the canvas's getGameAction, and an exception or an
     * unmapped action gives 0.
     */
    public final int keyBit(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            return 32 << (keyCode - Canvas.KEY_NUM0);
        if (keyCode == Canvas.KEY_STAR)
            return KEY_STAR;
        if (keyCode == Canvas.KEY_POUND)
            return KEY_POUND;
        if (keyCode == -6)
            return KEY_FIRE;
        if (keyCode == -7 || keyCode == -8)
            return KEY_CLEAR;
        int action = 0;
        try {
            action = midlet.gameCanvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP: return KEY_UP;
            case Canvas.DOWN: return KEY_DOWN;
            case Canvas.LEFT: return KEY_LEFT;
            case Canvas.RIGHT: return KEY_RIGHT;
            case Canvas.FIRE: return KEY_FIRE;
        }
        return 0;
    }

    /**
     * True for any bit of mask pressed this frame; a mask of -1 tests every key.
     */
    public final boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /**
     * Includes this frame's presses, so a tap shorter than a frame still counts as held for that
     * frame.
     */
    public final boolean isHeld(int mask) {
        return ((held | pressed) & mask) != 0;
    }

    /** True once after music started (startPlayback): the game's syncSongClock then starts its song clock (BattleMenu.songClock = 0). */
    public final boolean musicJustStarted() {
        // The flag is consumed, so a second call returns false until music starts again.
        if (painter.musicStarted == 0)
            return false;
        painter.musicStarted = 0;
        return true;
    }

    /** The key bit of mask pressed this frame, or held and due for auto-repeat; 0 otherwise. */
    public final int pollKeys(int mask, int dt) {
        // A fresh press sets the repeat delay to 400 ms and returns the lowest pressed bit of mask
        // (bits & -bits, e.g. 6 gives 2).
        int bits = pressed & mask;
        if (bits != 0) {
            repeatTimer = 400;
            return bits & -bits;
        }
        bits = held & mask;
        if (bits == 0)
            return 0;
        // Held keys repeat after 400 ms and then every 120 ms. Example: timer 30 and dt 50 leave
        // -20, so the key fires and the timer becomes 100; if adding 120 still leaves it at 0 or
        // below, it becomes 120, so one call never owes several repeats.
        repeatTimer -= dt;
        if (repeatTimer > 0)
            return 0;
        repeatTimer += 120;
        if (repeatTimer <= 0)
            repeatTimer = 120;
        return bits & -bits;
    }

    /**
     * The shared bits are cleared under the lock; key and repeatTimer are reset outside it, as in
     * their other writes.
     */
    public final void clearKeys() {
        synchronized (this) {
            held = 0;
            pending = 0;
            pressed = 0;
            lastKey = 0;
        }
        key = 0;
        repeatTimer = 0;
    }

    // ------------------------------------------------------------------ random / math

    public final int nextRandom(int n) {
        // The unsigned shift drops the sign, so the result lies in 0 to n - 1; n of 0 or less
        // gives 0.
        if (n <= 0)
            return 0;
        return (randomGenerator.nextInt() >>> 1) % n;
    }

    /**
     * Both ends are inclusive: randomRange(3, 5) calls nextRandom(3) and gives 3, 4 or 5.
     */
    public final int randomRange(int lo, int hi) {
        return lo + nextRandom(hi - lo + 1);
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int abs(int a) {
        return a < 0 ? -a : a;
    }

    // ------------------------------------------------------------------ class-path data

    public static final byte[] readResource(String name) {
        // Reads into a buffer that doubles whenever full, so read always has room: a 5000-byte
        // file fills 4096, grows to 8192, then ends. Returns null when the resource is missing or
        // reading fails; the stream is closed either way.
        InputStream in = null;
        try {
            in = Display2.class.getResourceAsStream(name);
            if (in == null)
                return null;
            byte[] buf = new byte[4096];
            int n = 0;
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                if (n == buf.length) {
                    byte[] grown = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, grown, 0, n);
                    buf = grown;
                }
            }
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads up to the first 0 byte or the array's end, one char per byte value 0 to 255.
     */
    public static final String nameOf(byte[] name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length && name[i] != 0; i++)
            sb.append((char) (name[i] & 0xFF));
        return sb.toString();
    }

    // ------------------------------------------------------------------ strings / language

    /** Table of language lang (lang<N>.txt), null when not shipped. */
    public final byte[][] languageTable(int lang) {
        // Ids outside 0 to 7 give null; each file is read at most once.
        if (lang < 0 || lang >= languages.length)
            return null;
        if (!languageRead[lang]) {
            languageRead[lang] = true;
            byte[] data = readResource("/lang" + lang + ".txt");
            if (data != null)
                languages[lang] = parseLanguage(data, lang);
        }
        return languages[lang];
    }

    /**
     * Lines are "<id> <text>" with LF or CR LF ends; "#" lines are comments except "# locale
     * <code>" and "#-", which starts a new text group at the next string. Lines without leading
     * digits or with ids of STRING_COUNT or more are skipped.
     */
    public final byte[][] parseLanguage(byte[] data, int lang) {
        byte[][] table = new byte[STRING_COUNT][];
        byte[] text = new byte[data.length];
        boolean groupBreak = false;
        int pos = 0;
        while (pos < data.length) {
            int end = pos;
            while (end < data.length && data[end] != 10)
                end++;
            int lineEnd = end;
            if (lineEnd > pos && data[lineEnd - 1] == 13)
                lineEnd--;
            if (lineEnd > pos && data[pos] == '#') {
                String line = new String(data, pos, lineEnd - pos);
                if (line.startsWith("# locale "))
                    locales[lang] = line.substring(9).trim();
                else if (line.startsWith("#-"))
                    groupBreak = true;
            } else {
                int p = pos;
                int id = 0;
                boolean digits = false;
                while (p < lineEnd && data[p] >= '0' && data[p] <= '9') {
                    id = id * 10 + (data[p] - '0');
                    p++;
                    digits = true;
                }
                if (digits && id < STRING_COUNT) {
                    // One space after the id is the separator; any further spaces belong to the
                    // text.
                    if (p < lineEnd && data[p] == ' ')
                        p++;
                    int n = 0;
                    while (p < lineEnd) {
                        byte c = data[p++];
                        // Escapes: backslash n gives a line break, backslash x with two hex digits
                        // gives that byte, and a backslash before any other character keeps that
                        // character. Example: "145 A\x41" stores the bytes A, A for id 145.
                        if (c == '\\' && p < lineEnd) {
                            byte esc = data[p++];
                            if (esc == 'n') {
                                c = 10;
                            } else if (esc == 'x' && p + 1 < lineEnd + 1 && p + 2 <= lineEnd) {
                                c = (byte) Integer.parseInt(new String(data, p, 2), 16);
                                p += 2;
                            } else {
                                c = esc;
                            }
                        }
                        // text is as long as the whole file and the output never outgrows its
                        // input line, so it cannot overflow.
                        text[n++] = c;
                    }
                    byte[] s = new byte[n];
                    System.arraycopy(text, 0, s, 0, n);
                    table[id] = s;
                    // A "#-" marks only the next string; every later one clears the flag.
                    groupStarts[lang][id] = groupBreak;
                    groupBreak = false;
                }
            }
            pos = end + 1;
        }
        return table;
    }

    /** Makes strings[] hold the strings of language lang (scratch slots 973-976 are kept). */
    public final void selectStrings(int lang) {
        // Entries missing from the table become empty arrays, so drawing never meets null; present
        // entries are the table's own arrays, not copies.
        byte[][] table = languageTable(lang);
        for (int i = 0; i < STRING_COUNT; i++) {
            if (i >= 973 && i <= 976)
                continue;
            strings[i] = (table != null && table[i] != null) ? table[i] : new byte[0];
        }
        stringsLanguage = lang;
    }

    /**
     * Compares the first two letters of the platform locale ("de-DE" gives "de") with each
     * language's "# locale" line, ignoring case; scanning stops at the first language without a
     * file, so later numbers are never tried. Returns -1 when the platform gives no locale or
     * nothing matches.
     */
    public final int detectLanguage() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if (locale == null || locale.length() < 2)
            return -1;
        locale = locale.substring(0, 2).toLowerCase();
        for (int lang = 0; lang < languages.length; lang++) {
            if (languageTable(lang) == null)
                break;
            if (locales[lang] != null && locales[lang].toLowerCase().startsWith(locale))
                return lang;
        }
        return -1;
    }

    /**
     * Unlike selectStrings, also records the choice that loadResource and groupLength follow.
     */
    public final void loadLanguage(int lang) {
        language = lang;
        selectStrings(lang);
    }

    /** Number of consecutive ids with a string, starting at first (a text group). */
    public final int groupLength(int first) {
        // Uses the chosen language's table, or language 0's when that one is missing, and counts
        // present ids from first until a gap or a "#-" break. Example: 300 to 303 present with 302
        // after "#-" gives 2.
        byte[][] table = languageTable(language);
        if (table == null)
            table = languageTable(0);
        int lang = languageTable(language) == null ? 0 : language;
        int n = 0;
        while (table != null && first + n < STRING_COUNT && table[first + n] != null
                && (n == 0 || !groupStarts[lang][first + n]))
            n++;
        return n;
    }

    // ------------------------------------------------------------------ resources

    /** Makes resource id resident: image, font/effect, text group (current language) or raw bytes (ids >= 987). */
    public final boolean loadResource(int id) {
        // Ids 987 and up load raw bytes, 141 to 986 only make sure strings hold the chosen
        // language, and image ids build their image; font ids do nothing. Only a missing raw file
        // returns false.
        if (id >= 987)
            return loadData(id, null, true);
        if (id >= 141) {
            if (stringsLanguage != language)
                selectStrings(language);
            return true;
        }
        if (id > 0 && id < IMAGE_COUNT && (id < 130 || id > 135))
            image(id);
        return true;
    }

    /**
     * Font ids are left alone; image() builds a freed image again when it is next needed.
     */
    public final void freeResource(int id) {
        if (id > 0 && id < IMAGE_COUNT && (id < 130 || id > 135))
            images[id] = null;
    }

    /** Raw bytes of resource id into loadedData/loadedLength; buf is reused when it is big enough and keep is false. */
    public final boolean loadData(int id, byte[] buf, boolean keep) {
        // With keep false and a buf large enough, the bytes are copied into buf; otherwise
        // loadedData is the freshly read array.
        byte[] data = readResource("/res/" + id + ".bin");
        if (data == null)
            return false;
        if (buf != null && !keep && buf.length >= data.length) {
            System.arraycopy(data, 0, buf, 0, data.length);
            loadedData = buf;
        } else {
            loadedData = data;
        }
        loadedLength = data.length;
        loadedMediaType = 1;
        return true;
    }

    // ------------------------------------------------------------------ images

    public final void readImageTable() {
        // Every id defaults to 1 x 1. Lines are "id width height", e.g. "12 32 16"; malformed
        // lines, ids outside 1 to 139 and sizes of 0 are skipped.
        for (int i = 0; i < IMAGE_COUNT; i++) {
            imageWidths[i] = 1;
            imageHeights[i] = 1;
        }
        byte[] data = readResource("/images.txt");
        if (data == null)
            return;
        String all = new String(data);
        int pos = 0;
        while (pos < all.length()) {
            int end = all.indexOf('\n', pos);
            if (end < 0)
                end = all.length();
            String line = all.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#')
                continue;
            try {
                int space1 = line.indexOf(' ');
                int space2 = line.indexOf(' ', space1 + 1);
                int id = Integer.parseInt(line.substring(0, space1).trim());
                int w = Integer.parseInt(line.substring(space1 + 1, space2).trim());
                int h = Integer.parseInt(line.substring(space2 + 1).trim());
                if (id > 0 && id < IMAGE_COUNT && w > 0 && h > 0) {
                    imageWidths[id] = w;
                    imageHeights[id] = h;
                }
            } catch (Exception e) {
            }
        }
    }

    /** Blank placeholder of the table size: transparent, grey outline, optionally filled with fill (0xAARRGGBB). */
    public final Image placeholder(int id, int fill) {
        // Builds a w x h ARGB image whose 1 px border is opaque grey and whose inside is fill;
        // fill 0 is fully transparent, and in a 3 x 3 image only the centre pixel takes it.
        int w = (id > 0 && id < IMAGE_COUNT) ? imageWidths[id] : 1;
        int h = (id > 0 && id < IMAGE_COUNT) ? imageHeights[id] : 1;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                argb[y * w + x] = (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? 0xFF808080 : fill;
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Out-of-range ids get a new 1 x 1 image on every call; other ids are built once and kept
     * until freed.
     */
    public final Image image(int id) {
        if (id <= 0 || id >= IMAGE_COUNT)
            return placeholder(0, 0);
        if (images[id] == null)
            images[id] = placeholder(id, 0);
        return images[id];
    }

    /**
     * Font ids report the width of "M" and the font height instead of a table size.
     */
    public final int imageWidth(int id) {
        if (id >= 130 && id <= 135)
            return fontOf(id).stringWidth("M");
        return (id > 0 && id < IMAGE_COUNT) ? imageWidths[id] : 1;
    }

    public final int imageHeight(int id) {
        if (id >= 130 && id <= 135)
            return fontOf(id).getHeight();
        return (id > 0 && id < IMAGE_COUNT) ? imageHeights[id] : 1;
    }

    /**
     * Aligns on the built image's own size, then draws from the top-left.
     */
    public final void drawImage(int id, int x, int y, int anchor) {
        Graphics g = painter.graphics;
        Image img = image(id);
        int w = img.getWidth();
        int h = img.getHeight();
        g.drawImage(img, alignX(x, w, anchor), alignY(y, h, anchor), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * One cell is cut out by clipping to it and shifting the strip left: width 96, 3 frames, frame
     * 2 draws at dx - 64 inside a 32 px clip. A grey outline goes around the cell, and the
     * caller's clip is restored after.
     */
    public final void drawFrame(int id, int frame, int frameCount, int x, int y, int anchor) {
        Graphics g = painter.graphics;
        Image img = image(id);
        if (frameCount < 1)
            frameCount = 1;
        int w = img.getWidth() / frameCount;
        if (w < 1)
            w = 1;
        int h = img.getHeight();
        int dx = alignX(x, w, anchor);
        int dy = alignY(y, h, anchor);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        g.drawImage(img, dx - frame * w, dy, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x808080);
        g.drawRect(dx, dy, w - 1, h - 1);
        g.setClip(cx, cy, cw, ch);
    }

    public final void drawPaletteFrame(int id, int frame, int frameCount, int x, int y, int palette, int anchor) {
        drawFrame(id, frame, frameCount, x, y, anchor);
    }

    public final void drawOverlay(int id, int x, int y, int alpha, int anchor) {
        drawImage(id, x, y, anchor);
    }

    /** Avatar layer id re-coloured with a BMP palette (entries first..last at offset): the placeholder takes the last (full) colour. */
    public final void createImage(int id, int first, int last, byte[] palette, int offset, boolean flag) {
        // BMP palette entries are blue, green, red, reserved, so entry last at offset + 4 * last
        // gives red from p + 2 and blue from p; e.g. offset 54 and last 3 read bytes 66 to 68. The
        // built image replaces any cached one.
        int fill = 0;
        int p = offset + 4 * last;
        if (palette != null && p + 2 < palette.length && first <= last)
            fill = 0xFF000000 | ((palette[p + 2] & 0xFF) << 16) | ((palette[p + 1] & 0xFF) << 8) | (palette[p] & 0xFF);
        if (id > 0 && id < IMAGE_COUNT)
            images[id] = placeholder(id, fill);
    }

    /** Image id tinted with the RGB bytes colors[0..2]. */
    public final void loadTinted(int id, int first, int last, byte[] colors, boolean flag) {
        // The colour is red, green, blue from colors[0..2], made opaque; fewer than 3 bytes give a
        // transparent inside.
        int fill = 0;
        if (colors != null && colors.length >= 3)
            fill = 0xFF000000 | ((colors[0] & 0xFF) << 16) | ((colors[1] & 0xFF) << 8) | (colors[2] & 0xFF);
        if (id > 0 && id < IMAGE_COUNT)
            images[id] = placeholder(id, fill);
    }

    /** Palettised image id and its second palette id+1. */
    public final void loadImagePair(int id, boolean flag) {
        // Both ids go through loadResource, which handles each by its range.
        loadResource(id);
        loadResource(id + 1);
    }

    /** Effect sprite set id (136-139); frames are square cells of the strip. */
    public final boolean loadEffect(int id, boolean opaque) {
        // Frame count is strip width over height, so 128 x 32 gives 4 square cells. Ids outside
        // 130 to 139 return false; the set goes to spriteSets[id - 130].
        if (id < 130 || id >= IMAGE_COUNT)
            return false;
        int frames = imageWidths[id] / max(imageHeights[id], 1);
        spriteSets[id - 130] = new SpriteSet(id, max(frames, 1));
        image(id);
        return true;
    }

    /**
     * Flag 16 centres, 32 puts x at the right edge, otherwise x is the left edge; anchor 9, used
     * by the screen records, sets neither. Example: anchor 16, x 100, w 40 gives 80.
     */
    public final int alignX(int x, int w, int anchor) {
        if ((anchor & 16) != 0)
            return x - w / 2;
        if ((anchor & 32) != 0)
            return x - w;
        return x;
    }

    /**
     * Flag 2 centres vertically, 4 puts y at the bottom, otherwise y is the top.
     */
    public final int alignY(int y, int h, int anchor) {
        if ((anchor & 2) != 0)
            return y - h / 2;
        if ((anchor & 4) != 0)
            return y - h;
        return y;
    }

    // ------------------------------------------------------------------ fonts and text

    public final Font fontOf(int fontId) {
        // Any id outside 130 to 135 falls back to 132.
        if (fontId < 130 || fontId > 135)
            fontId = 132;
        return fontTable[fontId - 130];
    }

    /**
     * fontColor uses the same fallback, so an unknown id gets font 132's colour.
     */
    public final void selectFont(int fontId) {
        font = fontOf(fontId);
        fontColor = fontColors[(fontId < 130 || fontId > 135 ? 132 : fontId) - 130];
        lineHeight = font.getHeight();
    }

    public final int fontHeight(int fontId) {
        return fontOf(fontId).getHeight();
    }

    /** Width of one letter without the 1 px gap after it (the text entry adds the gap itself: + 1 per letter after the first). */
    public final int charWidth(byte ch, int fontId) {
        return fontOf(fontId).charWidth((char) (ch & 0xFF)) - 1;
    }

    /**
     * Stops at the first 0 byte; a null array gives an empty string.
     */
    public static final String text(byte[] s, int off) {
        StringBuffer sb = new StringBuffer();
        for (int i = off; s != null && i < s.length && s[i] != 0; i++)
            if ((s[i] & 0xFF) >= 32 || s[i] == '\n')      // bytes below 32: speech bubble codes (side, face), not drawn
                sb.append((char) (s[i] & 0xFF));
        return sb.toString();
    }

    /**
     * Width of the widest line of string id in font fontId.
     */
    public final int textWidth(int id, int fontId) {
        return widest(text(strings[id], 0), fontOf(fontId));
    }

    public final int textWidth(byte[] s, int off) {
        return widest(text(s, off), font);
    }

    public final int textWidth(byte[] s, int off, int fontId) {
        return widest(text(s, off), fontOf(fontId));
    }

    /**
     * Measures each newline-separated line and keeps the widest: "ab\ncdef" gives the width of
     * "cdef".
     */
    public final int widest(String s, Font f) {
        int w = 0;
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                w = max(w, f.stringWidth(s.substring(start)));
                return w;
            }
            w = max(w, f.stringWidth(s.substring(start, end)));
            start = end + 1;
        }
    }

    /** Draws string id in the current font, the anchor placing its first line; returns that y a line below the last. */
    public final int drawText(int id, int x, int y, int rgb, int anchor) {
        // Splits only at line breaks; the result is y plus the line count times the line height,
        // whatever the anchor.
        return drawLines(split(text(strings[id], 0), font, 0), x, y, font, rgb, anchor);
    }

    /**
     * rgb 0 picks fontColor, which comes from the last selectFont, not from fontId.
     */
    public final void drawText(int id, int x, int y, int fontId, int rgb, int anchor) {
        drawLines(split(text(strings[id], 0), fontOf(fontId), 0), x, y, fontOf(fontId), rgb, anchor);
    }

    /** Word-wrapped text in the current font; returns the y after the last line. */
    public final int drawTextWrapped(int id, int x, int y, int rgb, int alpha, int anchor, int maxWidth) {
        // Returns the same as drawText: y plus the wrapped line count times the line height.
        return drawLines(split(text(strings[id], 0), font, maxWidth), x, y, font, rgb, anchor);
    }

    /** Height in px of string id word-wrapped to maxWidth in font fontId. */
    public final int measureText(int id, int x, int y, int fontId, int anchor, int maxWidth) {
        // Line count times font height, e.g. 3 lines of a 16 px font give 48.
        Font f = fontOf(fontId);
        return split(text(strings[id], 0), f, maxWidth).size() * f.getHeight();
    }

    /** Lines of s: split at line breaks and, when maxWidth > 0, wrapped at spaces. */
    public final java.util.Vector split(String s, Font f, int maxWidth) {
        // Wrapping is greedy: words are added while the line fits, and a word wider than maxWidth
        // still gets a line of its own. Each paragraph yields at least one line, so "" gives one
        // empty line.
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            String para = end < 0 ? s.substring(start) : s.substring(start, end);
            if (maxWidth <= 0) {
                lines.addElement(para);
            } else {
                String line = "";
                int p = 0;
                while (p <= para.length()) {
                    int sp = para.indexOf(' ', p);
                    if (sp < 0)
                        sp = para.length();
                    String word = para.substring(p, sp);
                    String tryLine = line.length() == 0 ? word : line + " " + word;
                    if (line.length() > 0 && f.stringWidth(tryLine) > maxWidth) {
                        lines.addElement(line);
                        line = word;
                    } else {
                        line = tryLine;
                    }
                    p = sp + 1;
                }
                lines.addElement(line);
            }
            if (end < 0)
                return lines;
            start = end + 1;
        }
    }

    /**
     * The anchor places the block vertically by the first line's height, while each line is
     * aligned horizontally by its own width, so centred text is centred line by line.
     */
    public final int drawLines(java.util.Vector lines, int x, int y, Font f, int rgb, int anchor) {
        Graphics g = painter.graphics;
        int lh = f.getHeight();
        int total = lines.size() * lh;
        int top = alignY(y, lh, anchor);
        g.setFont(f);
        g.setColor(rgb != 0 ? rgb : fontColor);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            g.drawString(line, alignX(x, f.stringWidth(line), anchor), top + i * lh, Graphics.TOP | Graphics.LEFT);
        }
        return y + total;
    }

    // ------------------------------------------------------------------ primitives

    /** Clip; 0 in w or h = up to the screen edge; (0,0,0,0) = whole screen. */
    public final void setClip(int x, int y, int w, int h) {
        // Example on a 176 px wide screen: x 10 with w 0 gives width 166.
        if (w == 0)
            w = width - x;
        if (h == 0)
            h = height - y;
        painter.graphics.setClip(x, y, w, h);
    }

    /**
     * The 1 px border is drawn only when its colour differs from the fill and the box is not
     * empty.
     */
    public final void fillRect(int x, int y, int w, int h, int fillRgb, int borderRgb) {
        Graphics g = painter.graphics;
        g.setColor(fillRgb);
        g.fillRect(x, y, w, h);
        if (borderRgb != fillRgb && w > 0 && h > 0) {
            g.setColor(borderRgb);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * Corner (x1, y1) is inclusive and (x2, y2) exclusive.
     */
    public final void fillBetween(int x1, int y1, int x2, int y2, int rgb) {
        Graphics g = painter.graphics;
        g.setColor(rgb);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Sets the colour, then draws a 1 px line between the two points.
     */
    public final void drawLine(int x1, int y1, int x2, int y2, int rgb) {
        Graphics g = painter.graphics;
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    // ------------------------------------------------------------------ sound and vibration

    /** Plays sound or music loop id once (MIDI). */
    public final void playSound(int id) {
        // Each call reads the file again and releases the previous effect first; a player that
        // fails to load or start is dropped.
        if (!soundEnabled)
            return;
        byte[] data = readResource("/res/" + id + ".bin");
        if (data == null)
            return;
        release(sound);
        try {
            if (sound.load(data, data.length, false, 1))
                sound.start();
        } catch (Throwable t) {
            sound.player = null;
        }
    }

    /**
     * Clearing musicStarted makes musicJustStarted report false until music starts again.
     */
    public final void stopSound() {
        release(sound);
        release(music);
        painter.musicState = 0;
        painter.musicStarted = 0;
    }

    /** Ends a sound effect still playing (tutorial page turn); music goes on. */
    public final void stopEffect() {
        release(sound);
    }

    /** Drops a player even when it can't be stopped: one whose tune has ended has closed its sequencer already. */
    static void release(SoundPlayer p) {
        try {
            p.release();
        } catch (Throwable t) {
            p.player = null;
        }
    }

    /** Plays data[0..len) as music (media type: 1 midi, 2 qcelp, 3 amr, 4 wav, 5 mp3). */
    public final boolean startPlayback(byte[] data, int len, boolean loop, int mediaType) {
        // On success musicStarted is set, so musicJustStarted returns true once; on failure it
        // returns false with the music player dropped.
        release(music);
        try {
            if (music.load(data, len, loop, mediaType)) {
                music.start();
                painter.musicState = 2;
                painter.musicStarted = 1;
                return true;
            }
        } catch (Throwable t) {
            music.player = null;
        }
        return false;
    }

    /**
     * Uses the effect player, so it cuts off a running effect but not the music.
     */
    public final void playVoice(byte[] data, int len, int mediaType) {
        release(sound);
        try {
            sound.startPlayback(data, len, mediaType);
        } catch (Throwable t) {
            sound.player = null;
        }
    }

    /**
     * Errors from the platform are ignored.
     */
    public final void vibrate(int ms) {
        if (!vibrationEnabled)
            return;
        try {
            display.vibrate(ms);
        } catch (Throwable t) {
        }
    }

    // ------------------------------------------------------------------ settings and stores

    public static final byte[] readStore(String name) {
        // Only record 1 is read; a missing store makes openRecordStore throw, which gives null,
        // and an opened store is closed either way.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Replaces record 1 of store name; data null deletes the store. */
    public static final void writeStore(String name, byte[] data, int len) {
        // In a store with no records, the first addRecord creates record 1; later writes replace
        // it. Errors are ignored.
        if (data == null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, len);
            else
                rs.setRecord(1, data, 0, len);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Big-endian: the bytes 0, 0, 1, 2 give 258.
     */
    public static final int getInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /**
     * Big-endian inverse of getInt; returns the 4 bytes written so callers can advance an offset.
     */
    public static final int putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
        return 4;
    }

    /** settings[0..n) from the store "settings"; first start: language -1 (ask), sound and vibration on. */
    public final void loadSettings(int[] settings, int n) {
        // Four big-endian bytes per setting; a shorter record leaves the remaining settings as
        // they were.
        byte[] data = readStore("settings");
        if (data == null) {
            settings[1] = -1;
            settings[5] = 1;
            settings[6] = 1;
            return;
        }
        for (int i = 0; i < n && i * 4 + 3 < data.length; i++)
            settings[i] = getInt(data, i * 4);
    }

    /**
     * Rewrites the whole store with exactly n settings.
     */
    public final void saveSettings(int[] settings, int n) {
        byte[] data = new byte[n * 4];
        for (int i = 0; i < n; i++)
            putInt(data, i * 4, settings[i]);
        writeStore("settings", data, data.length);
    }

    public final void setOption(int id, int value) {
        // Called once as setOption(130, 0) when a gig ends; its effect is unknown and nothing reads it back.
    }

    // ------------------------------------------------------------------ sub-objects

    /** Reads a named store: the RMS record store of that name, else the class-path resource /name. */
    public static final class Reader {
        public byte[] data;
        public int pos;

        /**
         * The RMS store of that name wins, and the class-path file is only a fallback; reading
         * restarts at 0.
         */
        public final boolean open(byte[] name) {
            String s = nameOf(name);
            data = readStore(s);
            if (data == null)
                data = readResource("/" + s);
            pos = 0;
            return data != null;
        }

        /**
         * Past the end, or when nothing is open, reads give 0, so a readInt there returns 0 rather
         * than failing.
         */
        public final byte readByte() {
            if (data == null || pos >= data.length)
                return 0;
            return data[pos++];
        }

        /**
         * Big-endian, like getInt: the bytes 0, 0, 1, 2 give 258.
         */
        public final int readInt() {
            int v = 0;
            for (int i = 0; i < 4; i++)
                v = (v << 8) | (readByte() & 0xFF);
            return v;
        }

        public final void readBytes(byte[] b, int n) {
            for (int i = 0; i < n; i++)
                b[i] = readByte();
        }

        public final void close() {
            data = null;
            pos = 0;
        }
    }

    /** Writes record 1 of a named RMS store. */
    public static final class Writer {
        public String name;
        public byte[] data;
        public int length;

        /**
         * Nothing is written until close; open only keeps the name.
         */
        public final boolean open(byte[] name) {
            this.name = nameOf(name);
            data = null;
            length = 0;
            return true;
        }

        public final int putInt(byte[] b, int off, int v) {
            return Display2.putInt(b, off, v);
        }

        /**
         * Keeps a reference to b, not a copy, so b must stay unchanged until close.
         */
        public final void write(byte[] b, int n) {
            data = b;
            length = n;
        }

        /**
         * Writes only when both a name and data were given, so a Writer closed without write()
         * leaves the store alone.
         */
        public final void close() {
            if (name != null && data != null)
                writeStore(name, data, length);
            name = null;
            data = null;
        }
    }

    /** Releases the image cache (images are rebuilt when drawn again). */
    public final class Resources {
        /**
         * Ids 130 to 135 are skipped; image() builds the others again when they are next drawn.
         */
        public final void release() {
            for (int i = 0; i < IMAGE_COUNT; i++)
                if (i < 130 || i > 135)
                    images[i] = null;
        }
    }

    /** The song kept for exchange: RMS store "online" (name length, name, 4 loop ids, rating). */
    public static final class Store {
        public byte[] record;

        /**
         * A null record deletes the store through writeStore.
         */
        public final void flush() {
            writeStore("online", record, record == null ? 0 : record.length);
        }
    }

    /** Target Graphics, music-started flag, music state, text helpers, point factory and the exchange slot. */
    public static final class Painter {
        public Graphics graphics;
        public int musicStarted;
        public int musicState;
        public Store store = new Store();
        public byte[] savedName;
        public int[] savedIds;
        public int savedRating;

        /**
         * Copies src up to its 0 terminator, cut to dst's length, and adds a terminator when room
         * is left.
         */
        public final void copy(byte[] dst, byte[] src) {
            int n = min(lengthOf(src), dst.length);
            System.arraycopy(src, 0, dst, 0, n);
            if (n < dst.length)
                dst[n] = 0;
        }

        /**
         * Copies from and to offsets, stopping at a 0 byte, the end of src or the end of dst, then
         * terminates when room is left.
         */
        public final void copyBytes(byte[] dst, int dOff, byte[] src, int sOff) {
            int i = 0;
            while (sOff + i < src.length && src[sOff + i] != 0 && dOff + i < dst.length) {
                dst[dOff + i] = src[sOff + i];
                i++;
            }
            if (dOff + i < dst.length)
                dst[dOff + i] = 0;
        }

        /**
         * Length up to the first 0 byte, or the whole array when there is none.
         */
        public final int lengthOf(byte[] s) {
            int n = 0;
            while (n < s.length && s[n] != 0)
                n++;
            return n;
        }

        /**
         * Compares needle up to its 0 terminator; an empty needle matches at from, and -1 means
         * not found.
         */
        public final int indexOf(byte[] hay, int from, byte[] needle) {
            int n = lengthOf(needle);
            for (int i = from; i + n <= hay.length; i++) {
                int k = 0;
                while (k < n && hay[i + k] == needle[k])
                    k++;
                if (k == n)
                    return i;
            }
            return -1;
        }

        /**
         * ASCII digits of v, with a leading '-' for negatives and no terminator.
         */
        public static final byte[] number(int v) {
            String s = Integer.toString(v);
            byte[] b = new byte[s.length()];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) s.charAt(i);
            return b;
        }

        /** Template fmt with %1 %2 %3 replaced by args (%% = '%'), into dst (0-terminated when room is left). */
        public final void format(byte[] dst, byte[] fmt, byte[][] args) {
            // Example: fmt "%1 of %2" with 3 and 10 gives "3 of 10". %1 to %9 pick args 0 to 8, a
            // missing or null arg inserts nothing, and a trailing lone % is kept; output is built
            // in a separate array, so dst may be fmt or an argument.
            byte[] out = new byte[dst.length];
            int n = 0;
            int len = lengthOf(fmt);
            for (int i = 0; i < len && n < out.length; i++) {
                byte c = fmt[i];
                if (c == '%' && i + 1 < len) {
                    byte next = fmt[i + 1];
                    if (next == '%') {
                        out[n++] = '%';
                        i++;
                        continue;
                    }
                    if (next >= '1' && next <= '9') {
                        i++;
                        int arg = next - '1';
                        if (arg < args.length && args[arg] != null) {
                            int argLength = lengthOf(args[arg]);
                            for (int k = 0; k < argLength && n < out.length; k++)
                                out[n++] = args[arg][k];
                        }
                        continue;
                    }
                }
                out[n++] = c;
            }
            System.arraycopy(out, 0, dst, 0, n);
            if (n < dst.length)
                dst[n] = 0;
        }

        /**
         * %1 becomes the decimal digits of a.
         */
        public final void formatNumber(byte[] dst, byte[] fmt, int a) {
            format(dst, fmt, new byte[][] {number(a)});
        }

        /**
         * %1 and %2 become the digits of a and b.
         */
        public final void formatPair(byte[] dst, byte[] fmt, int a, int b) {
            format(dst, fmt, new byte[][] {number(a), number(b)});
        }

        public final void formatString(byte[] dst, byte[] fmt, byte[] s) {
            format(dst, fmt, new byte[][] {s});
        }

        public final void formatStrings(byte[] dst, byte[] fmt, byte[] s1, byte[] s2) {
            format(dst, fmt, new byte[][] {s1, s2});
        }

        public final void formatStrings(byte[] dst, byte[] fmt, byte[] s1, byte[] s2, byte[] s3) {
            format(dst, fmt, new byte[][] {s1, s2, s3});
        }

        /**
         * %1 is the digits of a and %2 the string s.
         */
        public final void formatNumberText(byte[] dst, byte[] fmt, int a, byte[] s) {
            format(dst, fmt, new byte[][] {number(a), s});
        }

        public final Offset createAnchor() {
            return new Offset();
        }

        public final Area createBounds() {
            return new Area();
        }

        /** Keeps a sent song (name, loop ids, rating) as the exchange record; store.flush() writes it. */
        public final void submit(byte[] name, int[] ids, int rating) {
            // Record layout: name length, name bytes, the 4 ids as single bytes, then the rating
            // byte; e.g. a 2-letter name gives 8 bytes. Nothing is written until store.flush().
            int n = lengthOf(name);
            byte[] record = new byte[1 + n + 4 + 1];
            record[0] = (byte) n;
            System.arraycopy(name, 0, record, 1, n);
            for (int i = 0; i < 4; i++)
                record[1 + n + i] = (byte) ids[i];
            record[1 + n + 4] = (byte) rating;
            store.record = record;
        }

        /** True when a song is kept in the exchange store (it is then in savedName/savedIds/savedRating). */
        public final boolean loadSaved() {
            // Needs at least 6 bytes and room for the stated name length; ids and rating come back
            // as signed bytes, so values above 127 read negative. savedName keeps a spare 0 byte
            // at the end.
            byte[] record = readStore("online");
            store.record = record;
            if (record == null || record.length < 6)
                return false;
            int n = record[0] & 0xFF;
            if (record.length < n + 6)
                return false;
            savedName = new byte[n + 1];
            System.arraycopy(record, 1, savedName, 0, n);
            savedIds = new int[4];
            for (int i = 0; i < 4; i++)
                savedIds[i] = record[1 + n + i];
            savedRating = record[1 + n + 4];
            return true;
        }

        /**
         * savedRating keeps its old value.
         */
        public final void resetSaved() {
            store.record = null;
            savedName = null;
            savedIds = null;
        }
    }
}
