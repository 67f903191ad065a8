/*
 * Drives the game through the Phone helper as one fixed sequence. NAME_ASCENDING runs the tests by
 * name: the a-tests go through language and splash screens, each b-test plays one menu job, y01
 * quits and z01 starts again to check what was saved. State carries between tests through the
 * static canvas c, and each b-test ends by waiting for screen 8, the main menu the next test
 * starts from. The helpers read the save straight from the store in saveGame's order, and play a
 * throw by pressing keys as the bowler's state number moves on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One short test a job, in the order a player meets them: the MIDlet is started once, and each
 * test goes on from the main menu that the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Only a01 and z01 set c, so a test run on its own finds it null.
     */
    static GameCanvas c;

    /**
     * The saved record as saveGame lays it out: marker, language, help, form help, hard mode.
     */
    static SaveStore savedRecord() {
        final SaveStore store = new SaveStore("Lebowski");

        // The game keeps its save as record 1, so open must find exactly one record, with the
        // marker byte 75 at its start.
        assertEquals(1, store.open());
        assertEquals(75, store.readByte());

        return store;
    }

    /**
     * The saved record from the player's ball weight on.
     */
    static SaveStore savedPlayer() {
        final SaveStore store = savedRecord();

        store.readByte();
        store.readBoolean();
        store.readBoolean();
        store.readBoolean();
        // The name is stored as an int length followed by that many characters, so this skips it
        // whatever its length.
        store.readString(store.readInt());

        return store;
    }

    /**
     * Plays the bowler's throw straight down the lane: skips the waits, stops the power meter and
     * the aim sweep at once, and waits for the result.
     */
    static void throwStraight(final BowlingGame b) {
        // The condition presses as well as tests: while b is in state 3, 5 or 7 it presses
        // LEFT_SOFT, and it returns true only in state 8.
        Phone.waitFor("aiming", () -> {
            if (b.state == 3 || b.state == 5 || b.state == 7) {
                Phone.press(Phone.LEFT_SOFT);
            }
            return b.state == 8;
        });

        // The waits name the states the throw passes through: 16 for the power meter, 9 for the
        // aim sweep and 20 for the result.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the power meter", () -> b.state == 16);
        c.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("the aim sweep", () -> b.state == 9);
        c.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("the result", () -> b.state == 20);
    }

    /**
     * Ends the player's turn with '#', skips the computer's throws, and waits for screen 41, which
     * comes before each of the player's league turns.
     */
    static void computerTurnAfterTheTestKey() {
        endTurnWithTestKey(0);
        // Pressing LEFT_SOFT until bowler 0 is active again skips the computer's throws.
        Phone.pressUntil(Phone.LEFT_SOFT, "the player's turn", () -> c.activeBowler == 0);
        Phone.await(41);
    }

    static void endTurnWithTestKey(final int bowler) {
        // Waiting for state 5 or later before '#', as b02 also does, gives the key a turn in
        // progress to end.
        Phone.waitFor("bowler " + bowler + "'s turn", () -> c.activeBowler == bowler && c.bowlers[bowler].state >= 5);
        Phone.press('#');
        Phone.waitFor("the other bowler's turn", () -> c.activeBowler != bowler);
    }

    @Test
    public void a01StartShowsTheLanguageMenuWithTheSavedLanguageMarked() {
        c = Phone.start();

        // Screen 7 offers ten languages; the first one is marked, and z01 checks that the same
        // menu marks the language saved below.
        assertEquals(7, c.currentScreen);
        assertEquals(10, c.menuRoot.root.children.size());
        assertSame(c.menuRoot.root.children.elementAt(0), c.menuRoot.current);
    }

    @Test
    public void a02ChoosingALanguageLoadsItsTextsAndSavesTheChoice() {
        // DOWN then FIRE picks the second language, so its code "de" comes back as string 258, and
        // the save's byte after the marker is index 1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.await(43);

        assertEquals("de", c.getString(258));
        final SaveStore store = savedRecord();
        assertEquals(1, store.readByte());
        store.close();
    }

    @Test
    public void a03SoundQuestionThenTheSplashScreensLeadToTheMainMenu() {
        // Confirming the sound question sets mode 3, music and effects; screens 5 and 6 wait for
        // FIRE before the main menu appears with item 10 marked.
        Phone.press(Phone.FIRE);
        Phone.await(4);
        assertEquals(3, c.soundManager.mode);
        Phone.await(5);
        Phone.press(Phone.FIRE);
        Phone.await(6);
        Phone.press(Phone.FIRE);
        Phone.await(8);

        assertEquals(10, c.mainMenu.current.id);
        assertNotNull(c.pinSprite);
        assertNotNull(c.balanceSprite);
    }

    @Test
    public void b01QuickGameAimsPowersSweepsRollsAndScores() {
        // choose walks the menus by item id, here 10 then 27, which starts the quick game on
        // screen 9.
        Phone.choose(10, 27);
        Phone.await(9);
        final BowlingGame b = c.bowlers[0];

        // The first game with help on walks through each step before the ball rolls.
        Phone.waitFor("aiming", () -> b.state == 8);
        // Holding LEFT for 300 ms while aiming moves the ball left of centre, so ballX is below 0.
        c.keyPressed(Phone.LEFT);
        Phone.sleep(300);
        c.keyReleased(Phone.LEFT);
        assertTrue(b.ballX < 0);
        // LEFT_SOFT steps through the help pages and the throw until the ball rolls in state 18 or
        // 19, and help is off once that first game has walked through it.
        Phone.pressUntil(Phone.LEFT_SOFT, "the roll", () -> b.state == 18 || b.state == 19);
        assertFalse(c.helpOn);
        Phone.waitFor("the result", () -> b.state == 20);

        // The pins counted down must match both the first roll and pinsKnocked.
        int felled = 0;
        for (int i = 0; i < 10; i++) {
            felled += b.pinDown[i] ? 1 : 0;
        }
        assertEquals(felled, b.rolls[0]);
        assertEquals(felled, b.pinsKnocked);

        // RIGHT_SOFT pauses, a second RIGHT_SOFT asks whether to quit, and LEFT_SOFT confirms, the
        // path b11 checks step by step.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Phone.await(8);
    }

    @Test
    public void b02TestKeysTypedInTheMenuEndTheTurnAndTheGame() {
        // Typing these digits in the menu switches on the test keys, '#' and '*', used from here
        // on.
        Phone.type("643810");
        Phone.waitFor("the test keys", () -> c.cheatOn);
        Phone.choose(10, 27);
        Phone.await(9);
        final BowlingGame b = c.bowlers[0];

        Phone.waitFor("the turn", () -> b.state >= 5);
        final int roll = b.rollIndex;
        // '#' moves to the next roll and brings the total to 100.
        Phone.press('#');
        Phone.waitFor("the next roll", () -> b.rollIndex == roll + 1);
        assertEquals(100, b.totalScore);

        // '*' ends the game with a total of 200 plus every pin in all 21 roll slots; sub-screen 8
        // is the result and 16 the summary.
        Phone.press('*');
        Phone.waitFor("the result", () -> c.subScreen == 8);
        int pins = 0;
        for (int i = 0; i < 21; i++) {
            pins += b.rolls[i];
        }
        assertEquals(200 + pins, b.totalScore);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the summary", () -> c.subScreen == 16);
        Phone.press(Phone.FIRE);
        Phone.await(8);
    }

    @Test
    public void b03LeagueAlternatesWithTheComputerAndAWinMovesToTheNextOpponent() {
        // choose(10, 29) opens the league, screen 33, and FIRE goes on to the lane, where bowler 1
        // is played by the computer.
        Phone.choose(10, 29);
        Phone.await(33);
        Phone.press(Phone.FIRE);
        Phone.await(9);
        assertTrue(c.bowlers[1].cpuControlled);

        computerTurnAfterTheTestKey();

        // Form below the band with help on: the training, its help pages, the slider and verdict.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(40);
        // Leaving the training turns its help off and leaves a verdict comment numbered 75 to 80.
        Phone.pressUntil(Phone.LEFT_SOFT, "the end of the training", () -> c.currentScreen != 40);
        assertFalse(c.trainingHelpOn);
        assertTrue(c.commentaryId >= 75 && c.commentaryId <= 80);
        Phone.await(9);

        computerTurnAfterTheTestKey();
        Phone.press(Phone.RIGHT_SOFT);
        // This time RIGHT_SOFT on screen 41 leads to screen 42 instead of the training.
        Phone.await(42);
        Phone.press(Phone.LEFT_SOFT);
        // Form still at or below the band's floor sends the player back to the training.
        Phone.waitFor("the lane or the training", () -> (c.currentScreen == 9 || c.currentScreen == 40) && !c.repaintNeeded);
        Phone.pressUntil(Phone.LEFT_SOFT, "the end of the training", () -> c.currentScreen != 40);

        Phone.await(9);
        // Ending with '*' gives the player 200 plus the pins, enough to beat the computer, and the
        // summary then moves the league on to opponent 2.
        Phone.press('*');
        Phone.waitFor("the result", () -> c.subScreen == 8);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the summary", () -> c.subScreen == 16);
        assertTrue(c.bowlers[0].totalScore > c.bowlers[1].totalScore);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next opponent", () -> c.player.opponent == 2);
        Phone.await(9);

        final SaveStore store = savedPlayer();
        // The opponent is the twelfth int from the ball weight on.
        for (int i = 0; i < 11; i++) {
            store.readInt();
        }
        assertEquals(2, store.readInt());
        store.close();

        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Phone.await(8);
    }

    @Test
    public void b04TwoPlayersPickTheirBallsThenTakeTurns() {
        Phone.choose(10, 44);
        Phone.await(44);
        // Two RIGHT presses move the left player's pick to ball 2, which FIRE gives to bowler 0;
        // bowler 1 is a second person here.
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, c.leftPick);
        Phone.press(Phone.FIRE);
        Phone.await(9);
        assertEquals(2, c.bowlers[0].stats.ballIndex);
        assertFalse(c.bowlers[1].cpuControlled);

        // Each '#' passes the turn on, and after both turns bowler 0 is active again.
        endTurnWithTestKey(0);
        endTurnWithTestKey(1);
        assertEquals(0, c.activeBowler);

        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Phone.await(8);
    }

    @Test
    public void b05PinChallengeMarksTheKeyOfThePinsFelledAndSumsUpOnceAllAreMarked() {
        // choose(10, 28, 38) starts the pin challenge.
        Phone.choose(10, 28, 38);
        Phone.await(9);
        final BowlingGame b = c.bowlers[0];

        throwStraight(b);
        // After a throw, pressedKey indexes the key whose pinKeys value equals the pins felled,
        // and that key is marked; with no pins down it stays -1.
        if (b.pinsKnocked > 0) {
            assertEquals(b.pinsKnocked, c.pinKeys[c.pressedKey]);
            assertTrue(c.pinKeyDown[c.pressedKey]);
        } else {
            assertEquals(-1, c.pressedKey);
        }
        assertFalse(c.isAllKeysPressed());

        // Marking every key value at once reaches the summary, sub-screen 18, without throwing 21
        // times.
        for (int i = 0; i < 21; i++) {
            c.markPinKey(c.pinKeys[i]);
        }
        Phone.waitFor("the summary", () -> c.subScreen == 18);
        Phone.press(Phone.FIRE);
        Phone.await(8);
    }

    @Test
    public void b06PracticeThrowsAtTheSetUpPinsAndReturnsToTheSetUp() {
        Phone.choose(10, 28, 39);
        Phone.await(39);
        // On the set-up screen, 39, FIRE takes pin 0 out of play, so the lane starts with 9 pins
        // standing and pin 0 counted as down.
        Phone.press(Phone.FIRE);
        assertFalse(c.bowlers[0].pinInPlay[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(9);
        final BowlingGame b = c.bowlers[0];
        assertEquals(9, b.pinsStanding);
        assertTrue(b.pinDown[0]);

        throwStraight(b);
        // After the throw, play returns to the set-up with the chosen pins kept.
        Phone.await(39);
        assertFalse(b.pinInPlay[0]);
        assertTrue(b.pinInPlay[1]);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(8);
    }

    @Test
    public void b07StatisticsSpendSkillPointsWithinTheirLimitsAndSaveOnConfirm() {
        // choose(12, 47, 46) opens the statistics screen, where the points and throw power are
        // noted before spending.
        Phone.choose(12, 47, 46);
        Phone.await(33);
        final int points = c.pointsLeft;
        final int power = c.player.throwPower;

        // RIGHT on the first stat raises the ball weight from 5 to 6.
        Phone.press(Phone.RIGHT);
        assertEquals(6, c.bowlerStatA);
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals("no refund below the value on entry", power, c.bowlerStatB);
        // One more press than there are points left checks that the stat stops once they are used
        // up.
        for (int i = 0; i <= points; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, c.pointsLeft);
        assertEquals(power + points, c.bowlerStatB);
        // FIRE confirms and saves, so the stored ball weight and throw power match what was set.
        Phone.press(Phone.FIRE);
        Phone.await(8);

        assertEquals(power + points, c.player.throwPower);
        assertEquals(6, c.player.ballWeight);
        assertEquals(0, c.player.skillPoints);
        final SaveStore store = savedPlayer();
        assertEquals(6, store.readInt());
        assertEquals(power + points, store.readInt());
        store.close();
    }

    @Test
    public void b08OptionsCycleTheSoundAndSwitchHelpAndDifficultyAndSaveThem() {
        Phone.choose(12, 21);
        // Choosing the sound item already stepped the mode on from the 3 set in a03 to 0; each
        // FIRE steps it again, 0 to 1 to 3, and the item's label becomes string 209.
        assertEquals(0, c.soundManager.mode);
        Phone.press(Phone.FIRE);
        assertEquals(1, c.soundManager.mode);
        Phone.press(Phone.FIRE);
        assertEquals(3, c.soundManager.mode);
        assertEquals(c.getString(209), c.mainMenu.current.label);

        final boolean help = c.helpOn;
        // choose(22, 23) switches help and hard mode, and hard mode gives the rival a form of
        // 32768.
        Phone.choose(22, 23);
        assertEquals(!help, c.helpOn);
        assertTrue(c.hardMode);
        assertEquals(32768, c.rivalCharacter.form);

        SaveStore store = savedRecord();
        // After the language byte, the save holds help, form help and hard mode; the first two
        // both follow helpOn.
        store.readByte();
        assertEquals(!help, store.readBoolean());
        assertEquals(!help, store.readBoolean());
        assertTrue(store.readBoolean());
        store.close();

        // Switching both back lets the later tests run with the settings they started with.
        Phone.choose(22, 23);
        assertEquals(help, c.helpOn);
        assertFalse(c.hardMode);
    }

    @Test
    public void b09ResetPlayerGivesTheStartingPlayer() {
        // choose(12, 47, 45) reaches the reset prompt, screen 45, and FIRE gives back the starting
        // values of SaveData.reset with item 47 still marked.
        Phone.choose(12, 47, 45);
        Phone.await(45);
        Phone.press(Phone.FIRE);
        Phone.await(8);

        assertEquals(5, c.player.ballWeight);
        assertEquals(0, c.player.throwPower);
        assertEquals(8, c.player.skillPoints);
        assertEquals(1, c.player.opponent);
        assertEquals(47, c.mainMenu.current.id);
    }

    @Test
    public void b10HelpAndAboutPagesScrollAndGoBack() {
        Phone.choose(13, 14);
        Phone.await(14);
        // Holding DOWN on help page 14 scrolls the text up; the about page, 19, then opens at
        // offset 0.
        c.keyPressed(Phone.DOWN);
        Phone.waitFor("the text to scroll", () -> c.scrollOffset < 0);
        c.keyReleased(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(8);

        Phone.choose(19);
        Phone.await(19);
        assertEquals(0, c.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(8);
    }

    @Test
    public void b11PauseStopsPlayThenContinuesOrQuitsToTheMenu() {
        Phone.choose(10, 27);
        Phone.await(9);
        // Sub-screen 2 is play and 3 the pause menu, where FIRE resumes; a RIGHT_SOFT from the
        // pause menu reaches the quit prompt, 4, and another goes back.
        Phone.waitFor("play", () -> c.subScreen == 2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, c.subScreen);
        Phone.press(Phone.FIRE);
        assertEquals(2, c.subScreen);

        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(4, c.subScreen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, c.subScreen);
        Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Phone.await(8);
    }

    @Test
    public void y01ExitAsksFirstAndYesEndsTheMIDlet() {
        // Opening item 24 marks its first row, 25; the row below goes back up and marks 24 again,
        // leaving the MIDlet running.
        Phone.choose(24);
        assertEquals(25, c.mainMenu.current.id);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(24, c.mainMenu.current.id);
        assertTrue(Phone.midlet.running);

        // Choosing 25 ends the MIDlet, which clears running.
        Phone.choose(24, 25);
        Phone.waitFor("the MIDlet to end", () -> !Phone.midlet.running);
    }

    @Test
    public void z01ProgressSurvivesARestartAndEnglishComesBack() {
        final GameCanvas old = c;
        // A second start reads the save again, so the language chosen in a02, the help setting and
        // the player's progress all carry over.
        c = Phone.start();
        assertTrue(c != old);

        assertEquals(1, c.langIndex);
        assertSame(c.menuRoot.root.children.elementAt(1), c.menuRoot.current);
        assertEquals(old.helpOn, c.helpOn);
        assertEquals(old.player.throwPower, c.player.throwPower);
        assertEquals(old.player.gamesPlayed, c.player.gamesPlayed);
        assertEquals("de", c.getString(258));

        // Picking the first language again puts English back as the saved choice, as a01 expects
        // on the next run.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.await(43);
        assertEquals("en", c.getString(258));
        assertEquals("Main menu", c.getString(200));
    }
}
