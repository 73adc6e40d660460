package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Recording a song (screen 14, Duel) and its results (screen 15), through the real MIDlet in MicroEmulator. */
public class RecordingTest {
    GameRunner r;

    @After
    public void stop() throws Exception {
        // Null when a test fails before it has started a runner.
        if (r != null)
            r.stop();
    }

    /** Chooses the first default song as the song options do (screen 12, its row 270) and opens the recording. */
    static void openRecording(GameRunner r) throws Exception {
        BattleMenu g = r.midlet.game;
        // Set before the options screen opens, so the row activated below belongs to song 0.
        g.selectedSong = 0;
        g.battlefield.changeScreen(12);
        r.waitScreen(12);
        int row = -1;
        // The last row with text 270 wins; row stays -1 if the screen has none.
        for (int i = 0; i < g.battlefield.recordCount; i++)
            if (g.battlefield.records[i].textId == 270)
                row = i;
        g.handleEvent(12, row, 64);
        // Screen 14 is opened straight after the event; the wait below fails the test if it never
        // shows.
        g.battlefield.changeScreen(14);
        r.waitScreen(14);
    }

    /** Plays the recording to its results: fire as soon as a note is within the hit window, from the note at index
     *  from of each part on (0 every note, 200 none). */
    static void record(GameRunner r, int from) throws Exception {
        BattleMenu g = r.midlet.game;
        Duel d = g.duel;
        // At most three minutes of play, so a round that never ends cannot hang the run.
        long end = System.currentTimeMillis() + 180000;
        while (g.battlefield.state == 14 && System.currentTimeMillis() < end) {
            // With from past the last index (200 against 48 notes a part) no key is ever pressed.
            if (d.phase == 2 && d.hitGrade == 297 && d.eventCursor >= from)
                r.key(-5);                           // a note is within the hit window (scanEvents)
            // One frame per pass, so at most one press per frame reaches the duel.
            r.tick(1);
        }
        r.waitScreen(15);
    }

    static Widget row(BattleMenu g, int textId) {
        for (int i = 0; i < g.battlefield.recordCount; i++)
            if (g.battlefield.records[i].textId == textId)
                return g.battlefield.records[i];
        // A missing row fails with its text id instead of a null pointer further on.
        throw new AssertionError("no record " + textId);
    }

    @Test
    public void recordingOnTheBeatScoresEveryPartAndTheResultsAreStoredInTheSong() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        openRecording(r);
        Duel d = g.duel;
        assertEquals(0, d.slot);                     // startRound ran: the first part (drums) comes in
        assertTrue(d.phase == 1 || d.phase == 2);
        assertEquals(48, d.queueTail);               // scanned from the loop's notes (writeMidi)
        record(r, 0);
        // a part's 48 notes: 32 perfect hits fill the meter to 255 (5 x 5 + streak bonus 16 a five), which ends the part
        for (int i = 0; i < 4; i++)
            assertTrue("part " + i + ": " + d.slotScores[i], d.slotScores[i] >= 85);
        // Read while the results are shown; the saved song is checked against this value.
        int score = d.averageScore;
        assertEquals((d.slotScores[0] + d.slotScores[1] + d.slotScores[2] + d.slotScores[3]) / 4, score);
        GameRunner.shot("/work/tmp/rec/results-beat.png");
        // results: tier 2 (>= 85), rows "Drums %1 %2" with the score and the word 287 + score / 17 (292 top), centred
        assertEquals(2, row(g, 28).frame);
        // 287 + score / 17 is 292 only for scores 85 to 101, e.g. 85 / 17 = 5, while 84 gives 291.
        assertEquals(292, 287 + d.slotScores[0] / 17);
        Widget drums = row(g, 280);
        // x moves toward value over several frames; three seconds bound the wait.
        for (long t = System.currentTimeMillis() + 3000; drums.x != drums.value && System.currentTimeMillis() < t; )
            r.tick(1);                               // the rows slide in
        assertEquals(drums.value, drums.x);
        // Every result row lands on the same x.
        assertEquals(row(g, 283).x, drums.x);
        assertTrue(drums.x > 0 && drums.x < g.renderer.width / 2);
        // OK names the song (24); its OK stores the scores into the song and saves it
        r.key(-6);
        r.waitScreen(24);
        r.key(-6);
        // Gives the save time to finish before the entries are read.
        Thread.sleep(300);
        r.tick(3);
        assertEquals(score, g.player.entries[0].stat);
        assertEquals(d.scoreTotal, g.player.entries[0].score);
        assertEquals(d.slotScores[2], g.player.entries[0].attributes[2]);
        // Kept before stop, as the next runner has a new duel.
        int lead = d.slotScores[3];
        r.stop();
        r = GameRunner.start();                      // saved: read back on the next start
        assertEquals(score, r.midlet.game.player.entries[0].stat);
        assertEquals(lead, r.midlet.game.player.entries[0].attributes[3]);
    }

    @Test
    public void recordingWithoutPressingScoresNothing() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        openRecording(r);
        record(r, 200);
        for (int i = 0; i < 4; i++)
            assertEquals("part " + i, 0, g.duel.slotScores[i]);
        assertEquals(0, g.duel.averageScore);
        assertEquals(0, row(g, 28).frame);
        GameRunner.shot("/work/tmp/rec/results-none.png");
    }

    /** About half the notes hit, the last 28 of each part's 48: the misses before cost nothing below 0 but bring the
     *  perfect step down to 1, so the hits give 5 + 3, then 4 x 41, then 3 x 5 + bonusTable[1] 8: 195 of 300. */
    @Test
    public void recordingHalfTheNotesGetsAMiddleResult() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        openRecording(r);
        // From index 20 on: the last 28 of each part's 48 notes.
        record(r, 20);
        for (int i = 0; i < 4; i++)
            assertTrue("part " + i + ": " + g.duel.slotScores[i], g.duel.slotScores[i] >= 45 && g.duel.slotScores[i] < 85);
        assertEquals(1, row(g, 28).frame);
        GameRunner.shot("/work/tmp/rec/results-half.png");
    }

    @Test
    public void pausingAndResumingKeepsTheRound() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        openRecording(r);
        Duel d = g.duel;
        long end = System.currentTimeMillis() + 20000;
        // No key is pressed, so the drums part has to end on its own; 20 seconds bound the wait.
        while (d.slot == 0 && System.currentTimeMillis() < end)
            r.tick(1);
        assertEquals(1, d.slot);                     // the drums are done
        assertEquals(1, d.doneMask & 1);
        r.key(-7);
        r.waitScreen(9);                  // pause menu
        r.key(-5);                                   // its first row resumes
        r.waitScreen(14);
        assertEquals(1, d.slot);
        assertEquals(1, d.doneMask & 1);
        assertEquals(false, d.skipReset);            // startRound took the resume path
    }

    /** Hit windows: within 3, 4, 5 x 20 ms of a note is 297, 296, 295, an early press 294, a note passed unpressed 293. */
    @Test
    public void hitWindowsHitsStreaksAndAverages() throws Exception {
        // Only the renderer is used; the menu and duel below are fresh objects, apart from the
        // running game.
        r = GameRunner.start();
        Display2 e = r.midlet.game.renderer;
        BattleMenu g = new BattleMenu();
        Duel d = new Duel();
        d.queueHead = 0;
        d.queueTail = 2;
        d.eventTimes[0] = 1000;
        d.eventTimes[1] = 1500;
        // Offsets from the note at 1000: 0 and +-79 give 297, +90 gives 296, +-119 give 295, -140
        // and -500 an early press, 294.
        int[][] cases = { {1000, 297}, {1079, 297}, {921, 297}, {1090, 296}, {1119, 295}, {881, 295}, {860, 294}, {500, 294} };
        for (int[] c : cases) {
            g.songClock = c[0];
            d.scanEvents(g, e, 0);
            assertEquals("songClock " + c[0], c[1], d.hitGrade);
        }
        g.pendingHit = 0;
        // The note at 1000 lies between the last clock and this one, so it counts as passed
        // unpressed.
        g.lastSongClock = 1100;                        // the note left the window this frame
        g.songClock = 1140;
        d.scanEvents(g, e, 0);
        assertEquals(1500, d.eventTimes[d.eventCursor]);
        assertEquals(293, g.pendingHit);
        // A negative time marks a struck note; the next one, 1500, is 500 early at clock 1000.
        d.eventTimes[0] = -1000;                     // struck notes are skipped
        g.songClock = 1000;
        d.scanEvents(g, e, 0);
        assertEquals(294, d.hitGrade);

        // hits: +5 for 297, -15 for a miss or off-beat press, a streak of 5 adds 2 * 5 * 5 / 3
        d.initialize(e);
        assertEquals(-1500, d.limits[0]);            // each part its own lead-in, track and ring
        assertEquals(-4500, d.limits[3]);
        assertEquals(220, d.trackLengths[3]);
        assertEquals(100, d.anchors[0].x);
        // Perfect step 5, so five perfect hits add 5 x 5.
        d.scoreDeltas[4] = 5;
        d.meter = 0;
        for (int i = 0; i < 5; i++)
            d.applyHit(g, 297);
        assertEquals(25 + 16, d.meter);
        assertEquals(0, d.streak);
        d.applyHit(g, 293);
        // 41 - 15 for the miss; the fifth hit already reset the streak.
        assertEquals(26, d.meter);
        d.applyHit(g, 294);
        assertEquals(11, d.meter);
        assertEquals(3, d.scoreDeltas[4]);           // each miss lowers the perfect step (min 1)
        d.applyHit(g, 293);
        assertEquals(0, d.meter);                    // never below 0

        // a part's score: meter / 3 plus the streak bonus and the player's bonus, at most 100
        d.slot = 1;
        d.meter = 150;
        d.streak = 3;
        d.computeScore(e, 0);
        assertEquals(52, d.slotScores[1]);           // (150 + bonusTable[1] 8) * 100 / 300
        d.meter = 290;
        // (290 + 8) * 100 / 300 is already 99, so with the bonus of 20 the score is cut at 100.
        d.computeScore(e, 20);
        assertEquals(100, d.slotScores[1]);

        // averages: the mean of the four parts, and the total weighted by each part's time
        int[] scores = {20, 40, 60, 80};
        int[] times = {100, 150, 200, 250};
        for (int i = 0; i < 4; i++) {
            d.slotScores[i] = scores[i];
            d.slotTimes[i] = times[i];
        }
        d.updateAverages();
        // (20 + 40 + 60 + 80) / 4.
        assertEquals(50, d.averageScore);
        // Each score times its time / 100: 20 x 100, 40 x 150, 60 x 200, 80 x 250, each / 100.
        assertEquals(20 + 60 + 120 + 200, d.scoreTotal);
    }
}
