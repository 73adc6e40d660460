package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Options, help, info, the pause menu, hiding the MIDlet and leaving, through the real MIDlet in MicroEmulator. */
public class OptionsTest {
    GameRunner r;

    @After
    public void stop() throws Exception {
        // The Exit test ends the game thread itself (loadState 2); stopping it again is skipped.
        if (r != null && r.midlet.loadState != 2)
            r.stop();
    }

    /** Moves the cursor down to record `index` (a long frame may auto-repeat a key, so look where it is). */
    static void down(GameRunner r, int index) throws Exception {
        // Bounded at 40 presses, so the test fails instead of looping when the row is never
        // reached.
        for (int n = 0; n < 40 && r.midlet.game.battlefield.selectedIndex != index; n++)
            r.key(-2);
        assertEquals(index, r.midlet.game.battlefield.selectedIndex);
    }

    @Test
    public void optionsAreKeptAcrossTwoStarts() throws Exception {
        r = GameRunner.toMainMenu(false);
        BattleMenu g = r.midlet.game;
        // toMainMenu(false) answered the sound question with No.
        assertEquals(0, g.settings[5]);
        assertFalse(g.renderer.soundEnabled);
        down(r, 4);
        r.key(-5);
        r.waitScreen(18);
        down(r, 1);
        r.key(-5);                        // sound row: on
        assertEquals(1, g.settings[5]);
        assertTrue(g.renderer.soundEnabled);
        down(r, 2);
        r.key(-4);                        // vibration row, left: off
        assertEquals(0, g.settings[6]);
        assertFalse(g.renderer.vibrationEnabled);
        down(r, 3);
        r.key(-5);                        // language list
        r.waitScreen(1);
        assertEquals(-1, g.battlefield.records[1].target);
        r.key(-5);
        r.waitScreen(18);
        assertEquals(0, g.settings[1]);
        r.key(-7);
        r.waitScreen(6);
        down(r, 9);                       // Exit: settings[15] = 1 ends update, main quits, unload saves the settings
        // A raw press and release rather than r.key: after Exit no more frames come, and the ticks
        // in key would fail after 10 s.
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess(r.midlet).getDisplayAccess();
        d.keyPressed(-5);
        Thread.sleep(100);
        d.keyReleased(-5);
        waitEnd(r);

        r = GameRunner.start();           // second load reads the settings store
        g = r.midlet.game;
        assertEquals(1, g.settings[5]);
        assertEquals(0, g.settings[6]);
        assertEquals(0, g.settings[1]);
        assertTrue(g.renderer.soundEnabled);
        assertFalse(g.renderer.vibrationEnabled);
        // The language is stored, so the start goes straight to the sound question, screen 3.
        r.waitScreen(3);                 // language known: no list; the sound question again
        r.stop();
        r = GameRunner.start();           // a third load still finds them (a start alone does not lose them)
        assertEquals(0, r.midlet.game.settings[6]);
    }

    static void waitEnd(GameRunner r) throws Exception {
        long t = System.currentTimeMillis() + 10000;
        while (r.midlet.loadState != 2 && System.currentTimeMillis() < t)
            Thread.sleep(10);
        assertEquals(2, r.midlet.loadState);
        // The game may already be gone once the MIDlet has ended; that case counts as the exit
        // flag being set.
        assertEquals(1, r.midlet.game == null ? 1 : r.midlet.game.settings[15]);
    }

    /** Hides and shows the MIDlet as the phone's AMS does (main.pauseApp, then main.startApp). */
    static void hideAndShow(GameRunner r) throws Exception {
        r.midlet.pauseApp();
        Thread.sleep(100);
        // startApp follows pauseApp after 100 ms, then three frames let the game react.
        r.midlet.startApp();
        r.tick(3);
    }

    static boolean shown(BattleMenu g, int textId) {
        for (int i = 0; i < g.battlefield.recordCount; i++)
            if (g.battlefield.records[i].textId == textId)
                return (g.battlefield.records[i].flags & 6) == 0;
        throw new AssertionError("no record " + textId);
    }

    @Test
    public void hidingTheGamePausesItAndThePauseMenuResumesOrLeaves() throws Exception {
        r = GameRunner.toMainMenu(false);
        BattleMenu g = r.midlet.game;
        hideAndShow(r);                   // no music playing: nothing to pause
        Thread.sleep(300);
        assertEquals(6, g.battlefield.state);

        down(r, 2);                       // Songs, then the composer: "new song"
        r.key(-5);
        r.waitScreen(16);
        SongsTest.pick(r, 273);
        r.waitScreen(11);
        // musicState 2 marks music as playing, so hiding the MIDlet opens the pause menu, screen
        // 9.
        g.renderer.painter.musicState = 2;
        hideAndShow(r);
        r.waitScreen(9);
        // enteredFrom[9] is the screen the pause menu was opened from.
        assertEquals(11, g.battlefield.enteredFrom[9]);
        assertTrue(shown(g, 210));
        assertFalse(shown(g, 198));
        r.key(-7);                        // back: the composer again
        r.waitScreen(11);
        g.battlefield.changeScreen(6);
        r.waitScreen(6);

        down(r, 1);                       // Career: the map, then the first venue's gig
        r.key(-5);
        r.waitScreen(8);
        CareerTest.arrows(r, -2, -3);     // library, down to the shop, left to the Garage
        r.key(-6);
        r.waitScreen(10);
        g.renderer.painter.musicState = 2;     // its music playing (no audio line on the test machine)
        hideAndShow(r);
        r.waitScreen(9);
        assertEquals(10, g.battlefield.enteredFrom[9]);
        assertTrue(shown(g, 936));
        assertTrue(shown(g, 199));
        assertTrue(shown(g, 197));
        assertTrue(shown(g, 384));
        assertFalse(shown(g, 198));
        assertFalse(shown(g, 210));
        // Record 195 is shown exactly when online use is enabled.
        assertEquals(g.renderer.onlineEnabled, shown(g, 195));
        hideAndShow(r);                   // hidden again on the pause menu: it stays
        Thread.sleep(300);
        assertEquals(9, g.battlefield.state);
        // The pause menu keeps its selection across the second hide.
        assertEquals(1, g.battlefield.selectedIndex);
        r.key(-5);                        // Resume (also with a speech bubble of the gig still running)
        r.waitScreen(10);
        g.renderer.painter.musicState = 2;
        hideAndShow(r);
        r.waitScreen(9);
        down(r, 7);                       // Map (target 8)
        r.key(-5);
        r.waitScreen(8);

        RecordingTest.openRecording(r);   // the recording of the first song
        g.renderer.painter.musicState = 2;
        hideAndShow(r);
        r.waitScreen(9);
        assertEquals(14, g.battlefield.enteredFrom[9]);
        assertTrue(shown(g, 198));
        assertTrue(shown(g, 384));
        assertFalse(shown(g, 197));
        assertFalse(shown(g, 199));
        down(r, 6);                       // Quit recording: the song library
        r.key(-5);
        r.waitScreen(16);
        // Quitting the recording leaves skipReset cleared.
        assertFalse(g.duel.skipReset);

        g.battlefield.changeScreen(5);    // the title: its tune restarts, no pause menu
        r.waitScreen(5);
        g.renderer.painter.musicState = 2;
        hideAndShow(r);
        Thread.sleep(300);
        assertEquals(5, g.battlefield.state);
        // The title tune restarts rather than pausing; songEndTime is at least 5000.
        assertTrue(g.songEndTime >= 5000);
    }

    @Test
    public void helpTopicsShowTheirPagesAndInfoShowsItsNumber() throws Exception {
        r = GameRunner.toMainMenu(false);
        BattleMenu g = r.midlet.game;
        // The first text of each help topic's pages, in topic order.
        int[] pages = {390, 396, 401, 410, 418, 425};
        for (int i = 0; i < pages.length; i++) {
            down(r, 5);
            r.key(-5);
            r.waitScreen(23);
            // Topic i sits on row i + 1, and it sets settings[14] to i.
            down(r, i + 1);
            r.key(-5);
            r.waitScreen(20);
            assertEquals(i, g.settings[14]);
            assertEquals(pages[i], g.battlefield.records[0].textId);
            assertEquals(17, g.battlefield.records[1].textId);
            r.key(-7);
            r.waitScreen(23);
            r.key(-7);
            r.waitScreen(6);
        }
        down(r, 7);
        r.key(-5);
        r.waitScreen(21);
        r.tick(2);
        // The info text is string 974, read up to lengthOf, and it must give "Version " followed
        // by the renderer's version.
        assertEquals("Version " + g.renderer.version, new String(g.renderer.strings[974], 0, g.renderer.painter.lengthOf(g.renderer.strings[974])));
        r.key(-7);
        r.waitScreen(6);
        down(r, 8);
        r.key(-5);
        r.waitScreen(19);
        r.key(-7);
        r.waitScreen(6);
    }
}
