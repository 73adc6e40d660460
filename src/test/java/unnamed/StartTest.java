package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The way from a first start to the main menu, through the real MIDlet in MicroEmulator. */
public class StartTest {
    GameRunner r;

    @After
    public void stop() throws Exception {
        if (r != null)
            r.stop();
    }

    @Test
    public void firstStartReachesTheMainMenuAndItsScreens() throws Exception {
        GameRunner.wipe();
        r = GameRunner.start();
        r.waitScreen(1);                 // language list on a first start
        r.key(-5);
        r.waitScreen(3);                 // sound question
        r.key(-5);
        assertEquals(1, r.midlet.game.settings[5]);
        r.waitScreen(4);                 // intro
        r.waitScreen(5);                 // title: "press any key" after a second
        // Waits past that second so key 53 is taken.
        Thread.sleep(1200);
        r.key(53);
        r.waitScreen(6);                 // main menu
        // Main menu entries from the top; entry i takes i downs, relying on the menu reopening
        // with the cursor on the first entry.
        int[] targets = {8, 16, 13, 18, 23, 22, 21, 19};
        for (int i = 0; i < targets.length; i++) {
            for (int d = 0; d < i; d++)
                r.key(-2);
            r.key(-5);
            r.waitScreen(targets[i]);
            r.key(-7);
            r.waitScreen(6);
        }
    }
}
