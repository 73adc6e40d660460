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

    static void waitScreen(GameRunner r, int screen) throws Exception {
        long t = System.currentTimeMillis() + 15000;
        while (r.midlet.game.battlefield.state != screen && System.currentTimeMillis() < t)
            r.tick(1);
        assertEquals(screen, r.midlet.game.battlefield.state);
        Thread.sleep(300);
        r.tick(2);
    }

    @Test
    public void firstStartReachesTheMainMenuAndItsScreens() throws Exception {
        GameRunner.wipe();
        r = GameRunner.start();
        waitScreen(r, 1);                 // language list on a first start
        r.key(-5);
        waitScreen(r, 3);                 // sound question
        r.key(-5);
        assertEquals(1, r.midlet.game.settings[5]);
        waitScreen(r, 4);                 // intro
        waitScreen(r, 5);                 // title: "press any key" after a second
        Thread.sleep(1200);
        r.key(53);
        waitScreen(r, 6);                 // main menu
        int[] targets = {8, 16, 13, 18, 23, 22, 21, 19};
        for (int i = 0; i < targets.length; i++) {
            for (int d = 0; d < i; d++)
                r.key(-2);
            r.key(-5);
            waitScreen(r, targets[i]);
            r.key(-7);
            waitScreen(r, 6);
        }
    }
}
