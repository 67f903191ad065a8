/*
 * Checks the game's scoring, split counting, pin collisions, fixed-point maths, text wrapping and
 * saving against the running canvas from Phone. Scores come from whole games played throw by
 * throw. game() resets the shared bowler, roll() picks the lowest standing pins, and knock() turns
 * them into a scripted Random that the computer's throw reads. knock() then runs the throw to its
 * end and moves on a frame when one has ended. All tests share one bowler and canvas, so the game
 * tests reset the bowler first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. Scoring goes through the computer's skipped throw (the left soft key
 * in the lane view), whose pins fall as the canvas's Random decides: here a scripted one.
 */
public class RulesTest {

    static GameCanvas c;
    static BowlingGame b;

    /**
     * Returns 0 (the pin falls, at angle 0) or 99 (it stands) in the order handleKey asks.
     */
    static final class Script extends Random {
        final int[] values;
        int next;

        Script(final int[] values) {
            this.values = values;
        }

        /**
         * Only nextInt() is scripted; once the values run out it keeps returning 0, so any further
         * pin asked about falls.
         */
        public int nextInt() {
            return this.next < this.values.length ? this.values[this.next++] : 0;
        }
    }

    @BeforeClass
    public static void mainMenuAndAComputerBowler() {
        c = Phone.optionsMenu();
        b = c.bowlers[0];
        // The bowler gets fixed stats and is made computer-controlled, so the left soft key in
        // knock() throws for it.
        b.setStats(new SaveData("Test", 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false));
        b.cpuControlled = true;
    }

    /**
     * Throws once, felling the standing pins listed, then lets the result run out and, where the
     * frame has ended, sets the bowler up for the next one as GameCanvas.updateTurns does.
     */
    static void knock(final int... pins) {
        // A pin needs at most two values and there are ten pins, so twenty always suffice.
        final int[] values = new int[20];
        int n = 0;

        // Standing pins are asked about in index order: 99 keeps a pin up, while 0 fells it and a
        // second 0 gives its angle. Example: with only pins 6 and 9 up, knock(9) scripts {99, 0,
        // 0}.
        for (int i = 0; i < 10; i++) {
            if (!b.pinDown[i]) {
                boolean falls = false;
                for (int k = 0; k < pins.length; k++) {
                    falls |= pins[k] == i;
                }
                values[n++] = falls ? 0 : 99;
                if (falls) {
                    values[n++] = 0;
                }
            }
        }

        // The script lasts only for this throw; the canvas's own Random is put back afterwards, so
        // later code is unscripted.
        final Random random = c.random;
        c.random = new Script(values);
        b.handleKey(Phone.LEFT_SOFT);
        c.random = random;
        // One long step lets the throw and its result finish; state 22 then marks a frame that has
        // ended.
        b.update(400000);

        if (b.state == 22) {
            b.advanceTurn();
        }
    }

    /**
     * Fells the first count standing pins.
     */
    static void roll(final int count) {
        final int[] pins = new int[count];
        int n = 0;

        // Example: on a full rack roll(3) fells pins 0, 1 and 2; with pins 0 and 1 already down it
        // fells 2, 3 and 4.
        for (int i = 0; i < 10 && n < count; i++) {
            if (!b.pinDown[i]) {
                pins[n++] = i;
            }
        }

        knock(pins);
    }

    static int game(final int... throwsInOrder) {
        b.resetGame();
        for (int i = 0; i < throwsInOrder.length; i++) {
            assertFalse("the game ended early", b.gameFinished);
            roll(throwsInOrder[i]);
        }
        // Every throw but the last leaves the game open, and the last must end it, so the list has
        // to be exactly one game.
        assertTrue("the game goes on", b.gameFinished);
        b.finishGame();

        return b.totalScore;
    }

    @Test
    public void strikesScoreTheNextTwoBallsAndATenthFrameStrikeGivesTwoMore() {
        assertEquals(300, game(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10));
        assertEquals(12, b.strikeCount);
        // Frames: a strike worth 10+7+3, a spare worth 10+9, an open 9, six open 7s, and a tenth
        // frame of 10, 10, 4, which is 114 in all.
        assertEquals(10 + 7 + 3 + 10 + 9 + 9 + 6 * 7 + 10 + 10 + 4, game(10, 7, 3, 9, 0, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 10, 10, 4));
    }

    @Test
    public void sparesScoreTheNextBallAndATenthFrameSpareGivesOneMore() {
        // Twenty-one fives: ten spares worth 15 each, where the twenty-first ball is the tenth
        // frame's bonus.
        assertEquals(150, game(5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5));
        assertEquals(10, b.spareCount);
    }

    @Test
    public void anOpenTenthFrameEndsTheGameAfterTwoBalls() {
        assertEquals(70, game(3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4));
        // rollIndex counts from 0, so 19 means the twentieth ball was the last and no third
        // tenth-frame ball was given.
        assertEquals(20, b.rollIndex + 1);
    }

    @Test
    public void aSplitIsCountedOnlyOnAFirstBallThatLeavesPinsApart() {
        b.resetGame();
        // A first ball that leaves pins 6 and 9 up, apart from each other.
        knock(0, 1, 2, 3, 4, 5, 7, 8);
        assertEquals(1, b.splitCount);
        assertEquals(4, b.resultKind);

        knock(9);
        // Felling pin 9 ends the frame, so this is a new first ball, and it leaves pins 1 and 2
        // side by side.
        knock(0, 3, 4, 5, 6, 7, 8, 9);
        assertEquals("pins side by side are no split", 1, b.splitCount);
    }

    @Test
    public void aFallenPinStrikesAStandingOneWhereItsSpriteLies() {
        b.resetGame();
        for (int i = 0; i < 10; i++) {
            b.pinInPlay[i] = i < 2;
        }
        // Pin 1 lies in frame 1, whose sprite sits 10.0 right of and 10.0 above its position:
        // 5.0 from pin 0, standing at (88.0, 40.0). The ball has left the deck.
        b.pinDown[1] = true;
        b.pinAngles[1] = 65536;
        // Positions are x, y pairs in 16.16, so pin 1 sits at (83, 50) and its sprite lies at (93,
        // 40).
        b.pinPositions[0] = 88 << 16;
        b.pinPositions[1] = 40 << 16;
        b.pinPositions[2] = 83 << 16;
        b.pinPositions[3] = 50 << 16;
        b.ballY = -100 << 16;
        b.state = 19;
        b.ballPhase = 48;
        // A single tick is enough for the check to knock pin 0 down.
        b.update(1);

        assertTrue(b.pinDown[0]);
    }

    @Test
    public void fixedMathWorksIn16Dot16() {
        // 52428 is 0.8 in 16.16 (65536*80/100), so 40000 times 0.8 is 32000 within one unit of
        // rounding. -1.0 times 1.5 is exactly -1.5, and 950272 is 14.5, whose square of 210.25
        // still fits.
        assertEquals(32000, FixedMath.mul(40000, 52428), 1);
        assertEquals(26214, FixedMath.mul(32768, 65536 * 80 / 100), 1);
        assertEquals(-98304, FixedMath.mul(-65536, 98304));
        assertEquals(65536 * 3, FixedMath.div(65536 * 12, 65536 * 4));
        assertEquals(950272, FixedMath.sqrt(FixedMath.mul(950272, 950272)), 1);
        assertEquals(2 * 65536, FixedMath.sqrt(4 * 65536));
    }

    @Test
    public void textWrapsAtTheWordThatOverflowsAndKeepsParagraphFlags() {
        final Graphics g = Image.createImage(176, 220).getGraphics();
        final String text = "aaaa bbbb cccc dddd eeee^2001|Title";

        g.setClip(0, 0, 100, 32);
        // The 100-wide, 32-high clip wraps the first paragraph after cccc, and ^2001 becomes the
        // flags 0x2001 of the paragraph that follows the bar.
        assertTrue(c.drawScrollText(g, text, 0, 20, false, false));

        // frameStack holds the line count, then three slots per line: start, end and flags.
        assertEquals(3, c.frameStack[0]);
        assertEquals(3, c.frameIndex[0]);
        assertEquals("aaaa bbbb cccc", text.substring(c.frameStack[1], c.frameStack[2]));
        assertEquals("dddd eeee", text.substring(c.frameStack[4], c.frameStack[5]));
        assertEquals("Title", text.substring(c.frameStack[7], c.frameStack[8]));
        assertEquals(0x2001, c.frameStack[9]);
        // The clip height of 32 is kept as the text's clip height.
        assertEquals(32, c.textClipHeight);
    }

    @Test
    public void theSavedRecordReadsBackInItsOrderAndReplacesTheOldOne() {
        c.saveGame();
        // Saving twice must still leave one record, so the second save replaces the first.
        c.saveGame();

        final SaveStore store = new SaveStore("Lebowski");
        assertEquals(1, store.open());
        // Fields come back in the order they were written; the name is preceded by its length as
        // an int.
        assertEquals(75, store.readByte());
        assertEquals(c.langIndex, store.readByte());
        assertEquals(c.helpOn, store.readBoolean());
        assertEquals(c.trainingHelpOn, store.readBoolean());
        assertEquals(c.hardMode, store.readBoolean());
        assertEquals(c.player.name, store.readString(store.readInt()));
        assertEquals(c.player.ballWeight, store.readInt());
        store.close();
    }
}
