package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

/** The career: the map (8), a gig (10, BattleController and its Sequence), its results (25), through the real MIDlet. */
public class CareerTest {
    /**
     * Kept in a field so that stop() after each test can end the MIDlet this test started.
     */
    GameRunner r;

    @After
    public void stop() throws Exception {
        // Null when the test failed before starting a runner; stopping then would only add a
        // second error.
        if (r != null)
            r.stop();
    }

    /** A new career (sound off, tutorial off through setTutorial) on the venue map, then the arrows (MIDP codes) along the links. */
    static GameRunner mapAt(int... arrows) throws Exception {
        GameRunner r = GameRunner.toMainMenu(false);
        // The tutorial is switched off before entering the career, so only the map and the gig
        // take the keys.
        r.midlet.game.setTutorial(0, 0);
        // Fire on the main menu's starting selection opens the venue map, screen 8.
        r.key(-5);
        r.waitScreen(8);
        arrows(r, arrows);
        return r;
    }

    /** Arrow presses on the map, each released at once (no auto-repeat however slow the frames are). */
    static void arrows(GameRunner r, int... codes) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(r.midlet).getDisplayAccess();
        for (int i = 0; i < codes.length; i++) {
            // Press and release go out back to back, with no frame in between, so no frame ever
            // sees the key held.
            d.keyPressed(codes[i]);
            d.keyReleased(codes[i]);
            // Three frames let the map move its selection before the next arrow.
            r.tick(3);
        }
    }

    /** Plays the gig as a player does: fire through the critic's texts, wait for the records to settle, fire to play
     *  the selected song, right to the next song not yet played; until the gig leaves screen 10. */
    static void playGig(GameRunner r) throws Exception {
        BattleMenu g = r.midlet.game;
        BattleController c = g.battleController;
        // At most 60 rounds, so a gig that never ends fails the test instead of hanging it; screen
        // 10 is the gig.
        for (int n = 0; n < 60 && g.battlefield.state == 10; n++) {
            // Once the selected slot's song has been played, right moves on to the next slot.
            if (c.playMode != 0 && c.slotPlayed[g.slotCursor] != 0)
                r.key(-4);
            if (c.playMode == 1 || c.playMode == 2) {
                // In play modes 1 and 2 the records settle in real time, so the test sleeps and
                // then waits for two fresh frames.
                Thread.sleep(2500);
                r.tick(2);
            }
            // The wait may have ended the gig; a further fire would act on the results screen.
            if (g.battlefield.state != 10)
                break;
            // Fire either steps through the critic's text or plays the selected song.
            r.key(-5);
            Thread.sleep(400);
            r.tick(2);
        }
    }

    /** OK on the results once they have rolled in: back to the map. */
    static void leaveResults(GameRunner r) throws Exception {
        r.waitScreen(25);
        // The results roll in over real time; OK is pressed only after 1.5 s and two more frames.
        Thread.sleep(1500);
        r.tick(2);
        r.key(-6);
        r.waitScreen(8);
    }

    /**
     * The sum of all four loop groups; the tests only compare it before and after a gig.
     */
    static int loops(SaveState p) {
        return p.groupSizes[0] + p.groupSizes[1] + p.groupSizes[2] + p.groupSizes[3];
    }

    @Test
    public void firstGigAtTheGarageIsWonAndOpensTheNextVenue() throws Exception {
        r = mapAt(-2, -3);                                        // library, down to the shop, left to the Garage
        BattleMenu g = r.midlet.game;
        // settings[10] is the venue selected on the map; 2 is the Garage.
        assertEquals(2, g.settings[10]);
        assertTrue(g.player.playerLevel < g.slots[3].requiredLevel);   // the next venue is locked
        for (int i = 0; i < 6; i++)                               // a set list of six (the library is another screen's job)
            g.player.activeSlots[i] = (byte)(i % 2);
        // activeCount has to match the six places filled above.
        g.player.activeCount = 6;
        // Counted before the gig: the tests expect bonus records to add loops, never to remove
        // them.
        int loops = loops(g.player);
        // The left soft key on the map starts the gig at the selected venue.
        r.key(-6);
        r.waitScreen(10);
        assertEquals(8, g.battleController.target);                         // the Garage's goal: 8 records
        int frames = GameRunner.frames;
        Thread.sleep(1000);
        // 1000 ms at 50 ms per frame is 20 frames; 25 allows some slack.
        assertTrue(GameRunner.frames - frames <= 25);             // one frame per 50 ms: faster, claimed records stay
        playGig(r);
        // Screen 25 shows the results of a gig.
        assertEquals(25, g.battlefield.state);
        assertTrue(g.battleController.progress >= g.battleController.target);
        assertEquals(1, g.player.playerLevel);                           // level reward of the Garage
        // The lost gig keeps levelReward at 1; a won gig sets it to 0, so the reward is paid only
        // once.
        assertEquals(0, g.slots[2].levelReward);
        assertTrue(g.player.money > 0);
        assertEquals(2, g.slots[2].flags & 2);                    // cleared
        assertEquals(3, g.settings[10]);                          // the map moves on to the next venue
        assertTrue(loops(g.player) >= loops);
        GameRunner.shot("/work/tmp/career-won.png");
        leaveResults(r);
        assertTrue(g.player.playerLevel >= g.slots[3].requiredLevel);   // the next venue is open now
        assertEquals(3, g.settings[10]);                          // and selected
        GameRunner.shot("/work/tmp/career-map.png");
    }

    @Test
    public void gigWithTwoSongsIsLost() throws Exception {
        r = mapAt(-2, -3);                                        // library, down to the shop, left to the Garage
        BattleMenu g = r.midlet.game;
        assertEquals(2, g.settings[10]);
        assertEquals(2, g.player.activeCount);                    // the two default songs
        g.player.removeSlot(1);                                   // one song in the set list: 4 records at most
        r.key(-6);
        r.waitScreen(10);
        playGig(r);
        assertEquals(25, g.battlefield.state);
        assertTrue(g.battleController.progress < g.battleController.target);
        // Only one song is in the set list, so only one can be played.
        assertEquals(1, g.battleController.playedCount);
        assertEquals(0, g.player.playerLevel);
        assertEquals(0, g.slots[2].flags & 2);
        // The unpaid reward stays on the venue for a later win.
        assertEquals(1, g.slots[2].levelReward);
        leaveResults(r);
    }

    @Test
    public void venueGoalsLevelRewardsAndTheColourBag() throws Exception {
        // A wiped start stops at the language list; from here on the controller is driven
        // directly, with no gig played.
        GameRunner.wipe();
        r = GameRunner.start();
        r.waitScreen(1);
        BattleMenu g = r.midlet.game;
        BattleController c = g.battleController;
        // goal venue: records of the venue's colours count; money-goal venue (flag 0x80): the goal is money x100
        c.load(g, g.renderer, g.player, 3);
        // Goal type 0 counts records of the venue's colours.
        assertEquals(0, c.goalType);
        assertEquals(12, c.target);
        // The first slot's pick is set to colour 0, which counts at venue 3: progress goes from 0
        // to 1.
        c.picks[0] = 0;
        c.pickSlot(g, 0);
        assertEquals(1, c.progress);
        // Each load is paired with an unload before another venue is loaded.
        c.unload(g, g.renderer);
        c.load(g, g.renderer, g.player, 4);
        assertEquals(128, c.goalType);
        assertEquals(2500, c.target);
        c.pickSlot(g, 0);
        assertEquals(0, c.progress);                              // records do not count there
        // 700 pending, with the changed flag set, is what updateScore moves into progress.
        c.pending = 700;
        c.changed = 1;
        c.updateScore(g.renderer, 10);
        assertEquals(700, c.progress);                            // money does
        c.unload(g, g.renderer);
        // level reward: a won gig adds the venue's reward once, capped at 9, and the venue takes its second goal
        g.settings[10] = 3;
        // Progress equal to the target counts as a won gig.
        c.progress = c.target = 12;
        c.score = 300;
        g.player.playerLevel = 1;
        // Each summary here is run through both calls, 4 then 16.
        g.handleStageSummary(25, 0, 4);
        g.handleStageSummary(25, 0, 16);
        // Level 1 plus the venue's reward of 1 gives 2.
        assertEquals(2, g.player.playerLevel);
        // The score of 300 is paid into money.
        assertEquals(300, g.player.money);
        assertEquals(0, g.slots[3].levelReward - g.labels[0].levelReward);
        assertEquals(g.labels[0].goal, g.slots[3].goal);
        assertEquals(0x12, g.slots[3].flags & 0x12);              // cleared, unlock bubble pending
        g.player.playerLevel = 9;
        g.slots[5].levelReward = 1;
        g.settings[10] = 5;
        c.progress = c.target = 15;
        // Level 9 plus a reward of 1 stays 9, the cap.
        g.handleStageSummary(25, 0, 4);
        g.handleStageSummary(25, 0, 16);
        assertEquals(9, g.player.playerLevel);
        // a lost gig: no reward, venue unchanged
        g.player.playerLevel = 3;
        g.settings[10] = 6;
        // 5 of 15 is a lost gig.
        c.progress = 5;
        c.target = 15;
        g.handleStageSummary(25, 0, 4);
        g.handleStageSummary(25, 0, 16);
        assertEquals(3, g.player.playerLevel);
        assertEquals(1, g.slots[6].levelReward);
        // a money-goal venue won below level 7 turns into a replay (flag 1) and the map moves to its twin;
        // the replay gig counts colours again towards the venue's second goal
        g.player.playerLevel = 5;
        g.settings[10] = 7;
        c.progress = c.target = 3000;
        g.handleStageSummary(25, 0, 4);
        g.handleStageSummary(25, 0, 16);
        // The map now selects venue 8, the twin of venue 7.
        assertEquals(8, g.settings[10]);
        c.load(g, g.renderer, g.player, 7);
        assertEquals(64, c.goalType);
        // Mask 0xc1 equal to 0x41: bits 0x40 and 1 are set, 0x80 is cleared.
        assertEquals(0x41, g.slots[7].flags & 0xc1);
        assertEquals(g.labels[4].goal, c.target);
        c.unload(g, g.renderer);
        // the ticker of the last venue's replay: its goal (191) goes on to the songs left, as the others do
        g.slots[8].flags |= 1;
        c.load(g, g.renderer, g.player, 8);
        c.tickerText = 231;
        c.slotCount = 2;                                              // two songs to play
        c.showText(g.renderer);
        assertEquals(191, c.tickerText);
        c.showText(g.renderer);
        assertEquals(232, c.tickerText);
        c.unload(g, g.renderer);
        // the colour bag: only colours with records left are drawn, each draw takes one; the Garage opens 0,0,0,0,1,0,1,0
        BattleController.Sequence q = c.sequence;
        // The bag holds two records of colour 0 and one of colour 2, so three draws empty it.
        q.begin(g.renderer, 3, new byte[] {2, 0, 1, 0, 0, 0}, new byte[] {0, 0});
        int[] seen = new int[6];
        for (int i = 0; i < 3; i++) {
            q.advanceSlot(g.renderer, 0);
            seen[q.slotColor[0]]++;
        }
        assertEquals(2, seen[0]);
        assertEquals(1, seen[2]);
        assertTrue(q.isEmpty());
        q.advanceSlot(g.renderer, 0);
        // A draw from an empty bag leaves the slot at -1.
        assertEquals(-1, q.slotColor[0]);
        // 15 records each of colours 0 and 1 make 30; after 8 draws countUsed gives 22.
        q.begin(g.renderer, 2, new byte[] {15, 15, 0, 0, 0, 0}, new byte[] {0, 0});
        int[] opening = {0, 0, 0, 0, 1, 0, 1, 0};
        for (int i = 0; i < 8; i++) {
            q.advanceSlot(g.renderer, 0);
            assertEquals(opening[i], q.slotColor[0]);
        }
        assertEquals(22, q.countUsed());
    }

    @Test
    public void mapRowsSitAtTheirAnchorsArrowsFollowTheLinksAndBubblesRunTheirTexts() throws Exception {
        r = mapAt();
        BattleMenu g = r.midlet.game;
        Battlefield b = g.battlefield;
        int rows = 0;
        for (int i = 0; i < b.recordCount; i++) {
            Widget w = b.records[i];
            if (w.kind != 3)
                continue;
            rows++;
            Offset a = g.slots[w.value].anchor;                   // map 352 x 416: half width, 2/5 height, 18 below the top
            assertEquals(a.y * 2 / 5 + 18, w.targetY);
            assertTrue(w.targetX >= 2 && w.targetX + w.width <= g.renderer.width - 2);
            // A row pushed against the 2 px edge is shifted, so centring is only checked for rows
            // clear of both edges.
            if (w.targetX > 2 && w.targetX + w.width < g.renderer.width - 2)
                assertEquals(a.x / 2 - w.width / 2, w.targetX);
            assertTrue(w.targetY > 16 && w.targetY < g.renderer.height - 40);
        }
        // Eleven venue rows, slots 0 to 10.
        assertEquals(11, rows);
        GameRunner.shot("/work/tmp/career-map0.png");
        // links up/down/left/right: library down the shop, left the Garage, left none, right the shop, ... right Rock Arena
        int[] arrows = {-2, -3, -3, -4, -4, -1, -1, -4};
        // The second left keeps venue 2, since the Garage has no link to the left.
        int[] slots = {1, 2, 2, 1, 3, 4, 6, 8};
        for (int i = 0; i < arrows.length; i++) {
            arrows(r, arrows[i]);
            assertEquals(slots[i], g.settings[10]);
            assertEquals(slots[i], b.records[b.selectedIndex].value);
        }
        // the level bubble (flags 4 -> 8): OK on a new venue runs its text run instead of the gig
        arrows(r, -2, -2, -2);                                     // down: Beach Party, Student Bar, Corner Cafe
        assertEquals(3, g.settings[10]);
        g.player.playerLevel = 1;
        r.key(-6);
        // The level is set just below venue 3's required level, so OK shows the bubble instead of
        // starting the gig.
        r.tick(3);
        assertEquals(8, b.state);
        assertEquals(4, g.slots[3].flags & 0xc);
        int bubble = b.find(6);
        assertTrue(b.blocked);
        GameRunner.shot("/work/tmp/career-bubble.png");
        // At most 20 presses through the text run, so a bubble that never ends fails the test.
        for (int n = 0; n < 20 && b.blocked; n++)
            r.key(-5);
        assertEquals(8, g.slots[3].flags & 0xc);
        assertEquals(4, b.records[bubble].flags & 4);             // hidden again
        assertEquals(8, b.state);
        // the stage bubble (0x10 -> 0x20) of a cleared venue moves the map on to the next one
        g.player.playerLevel = 2;
        // 0x12 marks venue 3 as cleared, with its unlock bubble pending.
        g.slots[3].flags |= 0x12;
        r.tick(3);
        assertTrue(b.blocked);
        for (int n = 0; n < 20 && b.blocked; n++)
            r.key(-5);
        assertEquals(0x20, g.slots[3].flags & 0x30);
        r.tick(3);
        assertEquals(4, g.settings[10]);
        assertEquals(4, b.records[b.selectedIndex].value);
    }

    @Test
    public void replayResultsAndCareerComplete() throws Exception {
        r = mapAt(-2, -4, -4);                                    // library, shop, Corner Cafe, Stadium
        BattleMenu g = r.midlet.game;
        BattleController c = g.battleController;
        // Venue 10 is the Stadium, the last one.
        assertEquals(10, g.settings[10]);
        int money = g.player.money;
        c.target = 26;
        c.progress = 10;
        c.score = 400;
        // Screen 26 shows replay results: money plus score is on show, but nothing is paid.
        g.battlefield.changeScreen(26);                           // replay results: shown, nothing tallied
        r.waitScreen(26);
        assertEquals(money + 400, g.counters[6]);
        assertEquals(26, g.counters[0]);
        Thread.sleep(1000);
        r.tick(2);
        GameRunner.shot("/work/tmp/career-replay.png");
        r.key(-6);
        r.waitScreen(8);
        // Leaving replay results keeps the money unchanged.
        assertEquals(money, g.player.money);
        arrows(r, -2, -4, -4);
        assertEquals(10, g.settings[10]);
        c.progress = 26;                                          // the last venue won: results, then the career is complete
        // With progress at the target of 26, the last venue is won; after its results, OK leads to
        // screen 27.
        g.battlefield.changeScreen(25);
        r.waitScreen(25);
        assertEquals(money + 400, g.player.money);
        assertEquals(2, g.slots[10].flags & 2);
        Thread.sleep(1500);
        r.tick(2);
        r.key(-6);
        r.waitScreen(27);
        assertEquals(g.player.totalEarned, g.counters[7]);
        Thread.sleep(2500);
        r.tick(2);
        assertTrue(g.revealRow >= 7);                             // the fireworks have started
        GameRunner.shot("/work/tmp/career-complete.png");
        r.key(-6);
        r.waitScreen(8);
    }

    /** Rows that drawStats stacks (each at the y the one before returned) follow one another: right of the middle, no
     *  line of pixels holds both a green label and white text. */
    @Test
    public void resultsRowsFollowOneAnother() throws Exception {
        r = mapAt(-2, -3);
        BattleController c = r.midlet.game.battleController;
        c.progress = c.target = 8;
        c.counts[4] = c.counts[5] = c.counts[6] = 1;             // three crowd lines
        c.counts[9] = 2;                                          // two new loops, "%1 by %2" on two lines each
        r.midlet.game.battlefield.changeScreen(25);
        r.waitScreen(25);
        Thread.sleep(4000);
        r.tick(2);
        BufferedImage s = (BufferedImage) ((J2SEMutableImage) GameRunner.screen).getImage();
        for (int y = 0; y < s.getHeight(); y++) {
            int seen = 0;
            // Only the right half is scanned: white text counts 1, green labels 2, and a line
            // holding both reaches 3.
            for (int x = s.getWidth() / 2; x < s.getWidth(); x++)
                seen |= s.getRGB(x, y) == 0xFFFFFFFF ? 1 : s.getRGB(x, y) == 0xFF00FF00 ? 2 : 0;
            assertTrue("line " + y, seen != 3);
        }
    }

    @Test
    public void bonusRecordsOfTheGigAddLoopsOfTheOpenBands() throws Exception {
        GameRunner.wipe();
        r = GameRunner.start();
        r.waitScreen(1);
        BattleMenu g = r.midlet.game;
        BattleController c = g.battleController;
        SaveState p = g.player;
        // Bit 0 of bandMask opens one band; bonus records only add loops to open bands.
        p.bandMask = 1;
        int loops = loops(p);
        g.settings[10] = 2;
        c.target = 8;
        c.progress = 0;                                           // lost or won: each bonus record of kind 1-3, 6, 9 adds a loop
        c.counts[6] = 1;
        // One record of kind 6 and two of kind 9 make three loops.
        c.counts[9] = 2;
        g.handleStageSummary(25, 0, 4);
        g.handleStageSummary(25, 0, 16);
        assertEquals(loops + 3, loops(p));
        assertEquals(3, g.counters[4]);
        assertEquals(p.lastAdded, g.history[2]);
        // A loop id divided by 40 gives its group.
        assertTrue(g.history[0] / 40 == 0 || g.history[0] / 40 == 2);   // kind 6: groups 0 and 2 only
        p.bandMask = 0;                                           // no band open: none
        g.handleStageSummary(25, 0, 4);
        g.handleStageSummary(25, 0, 16);
        assertEquals(loops + 3, loops(p));
        assertEquals(0, g.counters[4]);
    }
}
