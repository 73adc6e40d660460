package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game (13) restarting the tutorial (handleTutorialEvent), and the cheat menu (29) opened by the map's key sequence. */
public class TutorialTest {
    GameRunner r;

    @After
    public void stop() throws Exception {
        if (r != null)
            r.stop();
    }

    @Test
    public void newGameStartsTheTutorialOnTheMap() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        // Nonzero so the later check of 0 shows New game reset the money.
        g.player.money = 5;
        SongsTest.pick(r, 918);      // main menu: New game
        r.waitScreen(13);
        r.key(-6);                        // OK: erase and start again
        r.waitScreen(8);
        assertEquals(1, g.settings[3]);
        assertEquals(0, g.player.money);
        // Polls up to five seconds for the tutorial to start instead of hanging.
        long t = System.currentTimeMillis() + 5000;
        while (g.tutorialStep < 1 && System.currentTimeMillis() < t)
            r.tick(1);
        assertEquals(1, g.tutorialStep);       // mode 1 step 1: the first speech bubble
        // At most six presses, so a stuck step fails on the assertion below.
        for (int i = 0; i < 6 && g.tutorialStep == 1; i++)
            r.key(-5);                    // bubbles 465, 466 read
        assertEquals(2, g.tutorialStep);       // step 2: the name
        r.key(50);                        // "A"
        Thread.sleep(1500);
        r.tick(2);
        r.key(-5);
        assertEquals(3, g.tutorialStep);
        assertEquals('A', g.player.ownerName[0]);
        // Fires until the map (8) is left for the avatar screen, at most twelve times.
        for (int i = 0; i < 12 && g.battlefield.state == 8; i++) {
            r.key(-5);
            Thread.sleep(200);
        }
        r.waitScreen(7);    // the avatar
        assertEquals(5, g.settings[4]);
        r.key(-6);
        r.waitScreen(8);
        for (int i = 0; i < 16 && g.tutorialPart == 1 && g.tutorialStep < 7; i++) {
            r.key(-5);                    // bubbles 471-474 and on
            Thread.sleep(200);
        }
        // Only when the bubbles left the player on the map.
        if (g.battlefield.state == 8)
            r.key(-6);                    // OK on the first row: the studio
        r.waitScreen(11);
        assertEquals(2, g.tutorialPart);       // mode 2: the composer
        // mode 2 goes on only where the screen holds the bubble record (6 12 ...): screen 11 has none yet
    }

    @Test
    public void theKeySequenceOnTheMapOpensTheCheatMenuAndRichGivesTheMoney() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        r.key(-5);                        // Career: the map
        r.waitScreen(8);
        r.key(49, 51, 57, 55);            // 1 3 9 7
        r.waitScreen(29);
        SongsTest.pick(r, 453);
        assertEquals(1000000, g.player.money);
        // Zeroed, then reloaded from the saved header: the cheat must have saved the money, not
        // only set it.
        g.player.money = 0;
        g.player.loadHeader(g.renderer, g.slots);      // saved
        assertEquals(1000000, g.player.money);
    }
    /** The hidden speech bubble record (6 12 ...) of the current screen. */
    static Widget bubble(BattleMenu g) {
        // Fails the test with the screen number rather than returning null when the screen has no
        // bubble.
        Battlefield b = g.battlefield;
        for (int i = 0; i < b.recordCount; i++)
            if (b.records[i].kind == 6 && b.records[i].textId == 12)
                return b.records[i];
        throw new AssertionError("no bubble on screen " + b.state);
    }

    /** Waits until the bubble shows text id first, then reads it (fire) until it hides or the step moves on. */
    static void read(GameRunner r, int first) throws Exception {
        BattleMenu g = r.midlet.game;
        long t = System.currentTimeMillis() + 8000;
        // Ticks until the bubble is shown (flag 4 clear) with the awaited text, for at most eight
        // seconds.
        while (((bubble(g).flags & 4) == 4 || g.bubbleTextId != first) && System.currentTimeMillis() < t)
            r.tick(1);
        assertEquals(first, g.bubbleTextId);
        assertEquals(0, bubble(g).flags & 4);
        int x = g.tutorialPart, y = g.tutorialStep;
        // Fires until the part or step changes or the bubble hides again; twenty presses at most.
        for (int i = 0; i < 20 && g.tutorialPart == x && g.tutorialStep == y && (bubble(g).flags & 4) == 0; i++) {
            r.key(-5);
            Thread.sleep(100);
        }
    }

    @Test
    public void mode2TheComposerShowsItsBubblesThenGoesOnToTheRecording() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        // Jumps into mode 2 directly, skipping the mode 1 run.
        g.setTutorial(2, 0);                // mode 1 done: the player went to the studio
        g.battlefield.changeScreen(11);
        r.waitScreen(11);
        read(r, 475);
        assertEquals(1, g.tutorialStep);
        read(r, 477);                     // 477, then 478-483 in one run
        assertEquals(2, g.tutorialStep);       // bubbles away: compose
        for (int part = 0; part < 4; part++) {
            // Down until the cursor is on this part, eight presses at most.
            for (int n = 0; n < 8 && g.choiceMenu.cursor != part; n++)
                r.key(-2);
            for (int n = 0; n < 3 && (g.choiceMenu.activeMask & 1 << part) == 0; n++) {
                r.key(-5);                // take the loop shown for this part
                Thread.sleep(1500);
            }
        }
        // 15 sets bits 0 to 3: every part has a loop.
        assertEquals(15, g.choiceMenu.activeMask);
        read(r, 484);                     // all four parts picked: the next bubbles
        assertEquals(2, g.tutorialStep);
        r.key(-7);                        // the confirm menu
        r.tick(5);
        assertEquals(7, g.choiceMenu.state);
        SongsTest.pick(r, 931);      // record it
        r.waitScreen(14);
        assertEquals(3, g.tutorialPart);
        assertEquals(0, g.tutorialStep);
    }
    @Test
    public void mode3TheRecordingAndTheLibraryShowTheirBubblesThenTheGigIsNext() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        g.setTutorial(3, 0);                // mode 2 done: the player chose to record the song
        RecordingTest.openRecording(r);
        read(r, 490);
        assertEquals(1, g.tutorialStep);
        read(r, 493);                     // the first part begins: stopped for the bubbles
        assertEquals(2, g.tutorialStep);
        RecordingTest.record(r, 0);
        g.battlefield.changeScreen(16);   // (the song is named on 24, another job)
        r.waitScreen(16);
        read(r, 504);
        assertEquals(3, g.tutorialStep);
        r.key(-7);                        // back
        long t = System.currentTimeMillis() + 8000;
        while (g.tutorialPart == 3 && System.currentTimeMillis() < t)
            r.tick(1);
        assertEquals(4, g.tutorialPart);
        assertEquals(0, g.tutorialStep);
    }
    @Test
    public void mode4TheGigAndItsResultsShowTheirBubblesThenTheTutorialEnds() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        g.setTutorial(4, 0);                // mode 3 done: back on the map
        r.key(-5);                        // Career: the map
        r.waitScreen(8);
        r.key(-2, -3);                    // down to the shop, left to the Garage
        assertEquals(2, g.settings[10]);
        r.key(-6);                        // OK: the manager first
        read(r, 506);
        r.waitScreen(10);
        assertEquals(2, g.tutorialStep);
        BattleController c = g.battleController;
        // Indexed by text id, which must stay under 540.
        boolean[] seen = new boolean[540];
        for (int n = 0; n < 120 && g.battlefield.state == 10; n++) {
            // A shown bubble with text left goes first; other keys wait until it is read.
            if ((bubble(g).flags & 4) == 0 && g.bubbleTextId < g.bubbleEndId) {
                seen[g.bubbleTextId] = true;
                r.key(-5);                // read the bubble
                Thread.sleep(150);
                continue;
            }
            // Steps right off a slot already played.
            if (c.playMode != 0 && c.slotPlayed[g.slotCursor] != 0)
                r.key(-4);
            if (c.playMode == 1 || c.playMode == 2) {
                Thread.sleep(1500);
                r.tick(2);
            }
            // Checked before fire so the next screen gets no stray key.
            if (g.battlefield.state != 10)
                break;
            r.key(-5);
            Thread.sleep(300);
            r.tick(2);
        }
        r.waitScreen(25);
        assertTrue(seen[508]);
        assertEquals(8, g.tutorialStep);       // every step's bubble read and done as it asked: two songs, then an action
        read(r, 532);
        assertEquals(0, g.tutorialPart);
        assertEquals(0, g.settings[3]);
    }
}
