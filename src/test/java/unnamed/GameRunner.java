package unnamed;

import com.ea.simsdj.main;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the real MIDlet in MicroEmulator without a window (as org.microemu.app.Headless does):
 *  key codes in, painted frames counted, state read straight from {@code midlet}. */
public final class GameRunner implements DisplayRepaintListener {
    /** The phone's record stores, in memory: they outlive stop()/start() within one test JVM; wipe() empties them. */
    public static final RecordStoreManager STORES = new MemoryRecordStoreManager();
    public main midlet;
    /** Frames painted so far, and the last one painted (176x220 screen of the default device). */
    public static volatile int frames;
    public static volatile MutableImage screen;

    /** Starts com.ea.simsdj.main and waits until its load is done (midlet.running). */
    public static GameRunner start() throws Exception {
        GameRunner r = new GameRunner();
        Headless h = new Headless();
        // Headless keeps its emulator and context in private fields, so they are read through
        // reflection.
        Common c = (Common) get(h, "emulator");
        c.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--appclassloader", "system", main.class.getName())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // This replaces the store of "--rms memory" with the shared STORES, so the stores outlive
        // each start.
        c.setRecordStoreManager(STORES);
        ((EmulatorContext) get(h, "context")).getDisplayComponent().addDisplayRepaintListener(r);
        c.initMIDlet(true);
        // One 30 s deadline covers both waits.
        long t = System.currentTimeMillis() + 30000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof main) && System.currentTimeMillis() < t)
            Thread.sleep(10);
        r.midlet = (main) MIDletBridge.getCurrentMIDlet();
        // The wait also ends when loadState reaches 2, so a load that fails does not hold the test
        // for the full 30 s.
        while (!r.midlet.running && r.midlet.loadState != 2 && System.currentTimeMillis() < t)
            Thread.sleep(10);
        if (!r.midlet.running)
            throw new AssertionError("MIDlet did not load in 30 s");
        return r;
    }

    /** A first start, with its stores wiped, through the language list, the sound question (sound: "Yes", else "No":
     *  without an audio device each sound takes long enough to let a held key repeat), the intro and the title. */
    public static GameRunner toMainMenu(boolean sound) throws Exception {
        wipe();
        GameRunner r = start();
        r.waitScreen(1).key(-5);
        r.waitScreen(3);
        Battlefield b = r.midlet.game.battlefield;
        // Bounded at 10 presses, so a list that never reaches the wanted row fails instead of
        // looping.
        for (int n = 0; n < 10 && b.records[b.selectedIndex].value != (sound ? 1 : 0); n++)
            r.key(-2);                      // down to "No" (a key may be lost while the screen slides in)
        r.key(-5);
        r.waitScreen(5);
        Thread.sleep(1200);                 // the title takes a key after a second
        // 53 is the digit key 5.
        return r.key(53).waitScreen(6);
    }

    /** Waits until the screen is shown and takes keys (phase 4). Polls without frames: opening a screen with music may
     *  block the game thread for seconds where the machine has no audio line. */
    public GameRunner waitScreen(int screen) throws Exception {
        long t = System.currentTimeMillis() + 40000;
        while (midlet.game.battlefield.state != screen && System.currentTimeMillis() < t)
            Thread.sleep(20);
        if (midlet.game.battlefield.state != screen)
            throw new AssertionError("screen " + midlet.game.battlefield.state + " instead of " + screen);
        // After the switch, 300 ms and two frames pass before the screen takes keys.
        Thread.sleep(300);
        return tick(2);
    }

    public static void wipe() {
        STORES.deleteStores();
    }

    public void repaintInvoked(MutableImage image) {
        screen = image;
        frames++;
    }

    /** Presses and releases each key code (-1..-4 arrows, -5 fire, -6/-7 soft keys, 48-57 digits, 42 '*', 35 '#'),
     *  letting 3 frames pass after each. */
    public GameRunner key(int... codes) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int i = 0; i < codes.length; i++) {
            d.keyPressed(codes[i]);
            // Held for two frames, so at least one game update sees the key down.
            tick(2);
            d.keyReleased(codes[i]);
            tick(1);
        }
        return this;
    }

    /** Lets n more frames be painted (fails after 10 s without them). */
    public GameRunner tick(int n) throws Exception {
        // Counted from the frames already painted, so earlier frames do not count.
        int end = frames + n;
        long t = System.currentTimeMillis() + 10000;
        while (frames < end) {
            if (System.currentTimeMillis() > t)
                throw new AssertionError("no frame painted for 10 s");
            Thread.sleep(5);
        }
        return this;
    }

    /** Saves the last painted frame as a PNG (to look at with an image viewer). */
    public static void shot(String file) throws Exception {
        File f = new File(file);
        // The path must have a parent folder; the shots use absolute paths.
        f.getParentFile().mkdirs();         // the shots live outside the clone, whose folder a fresh machine may lack
        ImageIO.write((BufferedImage) ((J2SEMutableImage) screen).getImage(), "png", f);
    }

    /** Ends the MIDlet as the phone would (destroyApp) and waits until its game thread has ended (loadState 2). */
    public void stop() throws Exception {
        midlet.destroyApp(true);
        long t = System.currentTimeMillis() + 10000;
        while (midlet.loadState != 2 && System.currentTimeMillis() < t)
            Thread.sleep(10);
        if (midlet.loadState != 2)
            throw new AssertionError("game thread did not end in 10 s");
        // the emulator then shows its launcher: wait for it, so that it cannot replace the next start
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher) && System.currentTimeMillis() < t)
            Thread.sleep(10);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
