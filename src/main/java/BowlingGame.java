/*
 * Runs one bowler's lane as a state machine. update(n) advances timers and the ball by a time step
 * n, handleKey reacts to presses in the current state, and paint draws either the perspective lane
 * view (viewMode 16) or the top view of the pin deck (viewMode 32). A human throw passes through
 * side placement (state 8), the power meter (16), the aim sweep that moves ballVelX (9), state 18
 * and the roll (19), while the CPU reaches state 18 through launchBall. When the ball passes the
 * deck, the view switches and stepPhysics moves ball and pins; once they settle, scoreThrow or
 * scoreFrame records the result and calls startTurn, which either sets up the next ball or, while
 * a result is on screen, stores it for advanceTurn. Images, random numbers, sound, keys and the
 * tutorial fields helpOn, screenState and menuPick are shared with GameCanvas, and stats is null
 * until setStats although most key, update and scoring paths read it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// BowlingGame — pin deck, one throw, spin, lane state.
// Positions, velocities and timers are 16.16 fixed point.
public final class BowlingGame {

    SaveData stats;
    /**
     * Set when the ball is held at a gutter edge, past ±160.0 in the lane view or outside
     * 21.0..155.0 in the top view; it blocks curve keys and the lane-view gutter checks.
     */
    boolean inGutter;
    /**
     * Drives blinking prompts; update recomputes it from canvas.stateTimer in states 8 and 19.
     */
    boolean blinkOn;
    /**
     * Set by scoreThrow when the tenth frame is over; advanceTurn then moves to state 22, and
     * drawScoreBoard shows one more roll.
     */
    boolean gameFinished;
    boolean scoreBarShown;
    boolean cpuControlled;
    boolean humanControlled;
    /**
     * pendingReset and pendingPins hold the arguments startTurn stores while a result is on screen
     * (state 20 or 23); advanceTurn and update's state 23 branch replay them, and pendingPins is
     * the count still standing.
     */
    boolean pendingReset;
    /**
     * Makes the first ball-pin contact of a throw play sound 2 once; resetRound sets it again for
     * each ball.
     */
    boolean hitSoundPending;
    /**
     * Set on every state 18 update; the first ball-pin contact clears it and copies ballVelX into
     * contactVelX.
     */
    boolean firstContact;
    /**
     * In practice the strike, spare, nothing-knocked and split banners are skipped, so resultKind
     * stays 5, and advanceTurn resets the round and hands control to canvas screen 39.
     */
    boolean practiceMode;
    /**
     * Set by resetRound for a human when canvas.gameState is 32; the state 5 branch clears it
     * after showing the mid-game message once.
     */
    boolean halftimePending;
    /**
     * Pins on the deck for this ball; startTurn drops fallen ones before a second ball, and only
     * pins in play are moved, hit or drawn.
     */
    boolean[] pinInPlay;
    /**
     * Fallen pins. Any contact sets it, and pins taken off the deck keep it set, so counting
     * !pinDown gives the pins still standing.
     */
    boolean[] pinDown;
    /**
     * Camera offset added to every point before projectPoint scales it; in state 8 cameraX moves
     * with the bowler's side position.
     */
    int cameraX;
    /**
     * Shake offsets, set from shakeTime in state 19 and zeroed there when the shake is over.
     */
    int shakeX;
    int cameraY;
    int shakeY;
    /**
     * Zoom factor in 16.16; resetRound sets 1.0.
     */
    int cameraScale;
    /**
     * Scratch values for projectPoint and computeScale, kept as long so the product with
     * cameraScale is formed in 64 bits before the divide by depth.
     */
    long projX;
    long projY;
    GameCanvas canvas;
    /**
     * Pins standing when this ball started; the scorers compare the count left against it, and
     * pinsKnocked is pinsStanding minus that count.
     */
    int pinsStanding;
    /**
     * Added to ballVelX while it acts: in the lane view only past ballZ 353894, and on every
     * top-view step. Curve keys grow it in one direction only, and a powerResult of 64 zeroes it
     * on every update.
     */
    int curve;
    /**
     * Starting ballZ, 125000 after resetRound; paint's ball frames and state 18's end point are
     * measured from it.
     */
    int startDepth;
    int ballVelX;
    /**
     * ballVelX at the first pin contact; later contacts keep ballVelX within ±20.0 of it.
     */
    int contactVelX;
    /**
     * Sign, +1 or −1, of the aim sweep in state 9; it flips when ballVelX reaches ±130.0.
     */
    int aimDirection;
    /**
     * Forward speed, negative while rolling. In the lane view ballZ grows by −ballVelZ·n; at the
     * switch to the top view it is scaled by 40 and then drives ballY, which falls.
     */
    int ballVelZ;
    int ballX;
    /**
     * ballY holds the plain integer 170 in the lane view, where projectPoint gets it shifted left
     * by 16, and a 16.16 screen position in the top view.
     */
    int ballY;
    /**
     * Lane-view depth: 125000 at the start and 393216 (6.0) where the top view takes over.
     */
    int ballZ;
    /**
     * Counts updates between random powerSpeed rerolls while stats.onFire is set.
     */
    int jitterTimer;
    int pinsKnocked;
    /**
     * Aim-mark highlight cycle over 0..3.0.
     */
    int aimPhase;
    /**
     * String id and text of the panel shown in states 3 and 25.
     */
    int messageId;
    int totalScore;
    /**
     * Vertical offset of the pin table overlay; the scorers raise it so the table fits inside 220
     * px.
     */
    int tableOffsetY;
    /**
     * 16 after resetRound, 32 while rolling down the lane, 48 in the top view; update moves the
     * ball only in 32 and 48.
     */
    int ballPhase;
    /**
     * Time left in state 5 before placing starts: 5.0 for a human, 15000 for the CPU.
     */
    int waitTimer;
    /**
     * Panel slide for states 3 and 25: 16 sliding in, 48 resting, 32 sliding out, 64 gone.
     * slideProgress counts down from 1.0 in each phase.
     */
    int slideState;
    int slideProgress;
    /**
     * Pin table overlay: 16 sliding in, 64 shown, 32 sliding out, 48 hidden; tableProgress counts
     * down from 1.0 at 2n.
     */
    int tableState;
    int tableProgress;
    /**
     * 16 draws the perspective lane, 32 the top view of the pin deck.
     */
    int viewMode;
    /**
     * Phase of the turn; paint, handleKey and update each switch on it.
     */
    int state;
    /**
     * Counts from 1.0 to below 0 in states 1 and 2, and also scales the starting camera offsets.
     */
    int introTimer;
    /**
     * 0 after resetRound, 16 while the meter runs, then 32, 48 or 64 by the band where it stopped.
     */
    int powerResult;
    /**
     * Banner that paint shows in state 20: 1 strike, 2 spare, 3 nothing knocked, 4 split, 5 pin
     * count.
     */
    int resultKind;
    /**
     * Counts down from 6.0 in states 20 and 23; handleKey and drawPinDiagram compare it with fixed
     * marks.
     */
    int resultTimer;
    /**
     * State 4 slide: 1 moves portraitProgress down to 0, 2 moves it back up to 1.0 and then ends
     * at 0.
     */
    int portraitState;
    int portraitProgress;
    /**
     * Passed to drawScoreBoard: 0 shows the board, 1.0 pushes it down by its full height.
     */
    int scoreBarSlide;
    /**
     * arrowOffset bounces between 0 and 2·|curve| + 3 in steps of arrowStep while the curve hint
     * is drawn.
     */
    int arrowStep;
    int pendingPins;
    /**
     * Camera x that the CPU eases toward before launching; startTurn picks it within about ±10.0.
     */
    int cpuTargetX;
    /**
     * Meter value in 0..1.0; a lower value gives a faster throw in computeThrowSpeed.
     */
    int power;
    int powerDirection;
    /**
     * Top bounces of the tutorial meter; the needle stops after two.
     */
    int powerCycles;
    /**
     * Screen point that projectPoint maps the camera axis to, 88 and 105.
     */
    int centerX;
    int centerY;
    /**
     * Output of projectPoint, in pixels.
     */
    int screenX;
    int screenY;
    /**
     * Depth computed by computeScale for the lane lights.
     */
    int projScale;
    /**
     * Pins per ball: two slots per frame for frames 1..9 (indexes 0..17) and three for the tenth
     * (18..20). Strike and spare bonuses are added to the second slot of the earlier frame, so the
     * sum of all 21 entries is the score, and a strike's second slot holds only bonus.
     */
    int[] rolls;
    /**
     * Screen shake left, set to 1.0 by a low throw and drained at 4n per update in state 19.
     */
    int shakeTime;
    int spareCount;
    int arrowOffset;
    int splitCount;
    /**
     * Set to 3 on a strike and 2 on a spare, lowered on a miss or a head-pin hit with more than
     * one left, and kept at 0 or above.
     */
    int bonusCounter;
    int strikeCount;
    /**
     * Index of the current ball in rolls; a first-ball strike skips the frame's second index.
     */
    int rollIndex;
    /**
     * Pixel jitter of the ball sprite in the lane view: a random walk in state 8, eased back to
     * (0, 5) in state 16.
     */
    int wobbleX;
    int wobbleY;
    /**
     * Eight (x, y) pairs, one per fallen-pin frame: the collision point sits 10.0 from the pin's
     * base, in 45° steps turning clockwise from straight up for frame 0.
     */
    int[] pinSpriteOffset;
    int[] pinFrameOrigin;
    /**
     * Top-view x, y per pin in 16.16, racked by resetRound.
     */
    int[] pinPositions = new int[20];
    /**
     * Fallen-pin rotation; (angle >> 16) % 8, moved into 0..7, is the sprite frame.
     */
    int[] pinAngles;
    /**
     * Angular speed added to pinAngles and divided by 16 on each step.
     */
    int[] pinSpin;
    /**
     * Top-view x, y velocity per pin, clamped after every hit.
     */
    int[] pinVelocities = new int[20];
    /**
     * Rate factor for the aim sweep and the meter, set on every update in states 9 and 16.
     */
    int powerSpeed;
    String message;

    /**
     * Allocates the per-pin arrays, then resetRound(true, true) racks all ten pins; stats stays
     * null until setStats.
     */
    public BowlingGame(GameCanvas canvas) {
        this.pinSpin = new int[10];
        this.pinAngles = new int[10];
        this.pinFrameOrigin = new int[16];
        this.pinSpriteOffset = new int[16];
        this.pinDown = new boolean[10];
        this.pinInPlay = new boolean[10];
        this.pinsStanding = 10;
        this.rolls = new int[21];
        this.cpuControlled = false;
        this.cpuTargetX = 0;
        this.messageId = 0;
        this.message = "";
        this.powerDirection = 1;
        this.halftimePending = false;
        this.arrowOffset = 0;
        this.arrowStep = 1;
        this.hitSoundPending = false;
        this.scoreBarShown = true;
        this.scoreBarSlide = 0;
        this.waitTimer = 0;
        this.startDepth = 0;
        // canvas must be assigned before resetRound, which reads canvas.gameState, screenId and
        // ballMode.
        this.canvas = canvas;
        resetRound(true, true);
    }

    /**
     * Handles key code n. The first switch acts for any bowler (ending the state 5 wait,
     * dismissing a result). During a CPU turn only the skip below can happen; the last switch
     * handles the human's presses by state, and most states accept only -5, -6 and 53.
     */
    public final void handleKey(int n) {
        switch (this.state) {
            // Any key ends the state 5 wait early, and update then runs the state 6 score-bar
            // slide.
            case 5: {
                this.state = 6;
                break;
            }
            case 20:
            case 23: {
                // resultTimer starts at 6.0, so presses in the first 0.25 of a result are ignored;
                // setting it to 0 lets the next update end the result.
                if ((n == -5 || n == -6 || n == 53) && 376832 > this.resultTimer) {
                    this.resultTimer = 0;
                    break;
                }
                break;
            }
        }
        // During a CPU turn, key -6 in the lane view skips the roll: the top view appears with
        // random falls and the throw is scored at once. Every other key does nothing, so the human
        // branches below never run on CPU turns.
        if (this.cpuControlled) {
            if (n == -6 && this.viewMode == 16) {
                this.canvas.soundManager.stopAll();
                this.ballPhase = 48;
                this.viewMode = 32;
                this.state = 20;
                this.resultTimer = 393216;
                // Pins already down from an earlier ball stay down and are not counted as
                // standing.
                int standing = 0;
                // Each standing pin falls with hitChance percent, 33 + 7 * opponent, so opponent 3 gives
                // 54%. The random angle picks a fallen-pin frame through (angle >> 16) % 8.
                final int hitChance = 33 + this.canvas.bowlers[0].stats.opponent * 7;
                for (int i = 0; i < 10; ++i) {
                    if (!this.pinDown[i] && Math.abs(this.canvas.random.nextInt()) % 100 < hitChance) {
                        this.pinDown[i] = true;
                        this.pinAngles[i] = this.canvas.random.nextInt() % 239600;
                    }
                    if (!this.pinDown[i]) {
                        ++standing;
                    }
                }
                // State is already 20, so scoreThrow's call to startTurn only stores the next
                // turn.
                this.scoreThrow(standing);
                return;
            }
            return;
        }
        switch (this.state) {
            case 3:
            case 25: {
                // States 3 and 25 show the message panel. Keys -5 and 53 first scroll its text 16
                // px a press and return; once the text is at its end, or on -6, the press starts
                // the slide out if the panel is resting.
                if (n != -5 && n != -6 && n != 53) {
                    break;
                }
                if (!this.cpuControlled) {
                    if (n == 53 || n == -5) {
                        // n4 is negative when frameIndex[0]·16 exceeds textClipHeight, and is then
                        // the lowest scrollOffset. Example: a clip of 48 with frameIndex[0] 4
                        // gives −16; the first press scrolls to −16 and the second closes the
                        // panel.
                        final int n4 = this.canvas.textClipHeight - this.canvas.frameIndex[0] * 16;
                        if (n4 < 0) {
                            if (this.canvas.scrollOffset > n4) {
                                this.canvas.scrollOffset -= 16;
                                return;
                            }
                            this.canvas.scrollOffset = n4;
                        }
                    }
                    if (this.slideState == 48) {
                        this.slideState = 32;
                        this.slideProgress = 65536;
                    }
                }
                return;
            }
            case 7: {
                if (n != -5 && n != -6 && n != 53) {
                    break;
                }
                // Any of the three keys leaves the opponent card for the message panel.
                this.state = 3;
                return;
            }
            case 8: {
                if (n != -5 && n != -6 && n != 53) {
                    break;
                }
                // When canvas.helpOn is set, the press follows the screenState path. Otherwise
                // the power meter (state 16) starts full at 65536.
                if (this.canvas.helpOn) {
                    if (n == 53 || n == -5) {
                        final int n5 = this.canvas.textClipHeight - this.canvas.frameIndex[0] * 16;
                        if (n5 < 0) {
                            if (this.canvas.scrollOffset > n5) {
                                this.canvas.scrollOffset -= 16;
                                return;
                            }
                            this.canvas.scrollOffset = n5;
                        }
                    }
                    // screenState 16 needs three presses before moving to 80. Any other step
                    // enters the meter at step 32.
                    if (this.canvas.screenState == 16) {
                        ++this.canvas.menuPick;
                        if (this.canvas.menuPick == 3) {
                            this.canvas.screenState = 80;
                        }
                    } else {
                        this.state = 16;
                        this.canvas.screenState = 32;
                        this.canvas.menuPick = 0;
                    }
                    this.canvas.scrollOffset = 0;
                    break;
                }
                // Without the tutorial the meter starts at full power, and powerResult 16 marks it
                // as running.
                this.state = 16;
                this.power = 65536;
                this.powerResult = 16;
                return;
            }
            case 9: {
                if (n != -5 && n != -6 && n != 53) {
                    break;
                }
                if (this.canvas.helpOn) {
                    if (n == 53 || n == -5) {
                        final int n6 = this.canvas.textClipHeight - this.canvas.frameIndex[0] * 16;
                        if (n6 < 0) {
                            if (this.canvas.scrollOffset > n6) {
                                this.canvas.scrollOffset -= 16;
                                return;
                            }
                            this.canvas.scrollOffset = n6;
                        }
                    }
                    // The 49 check comes before the 80 step, so the press that moves step 80 to 49
                    // does not also end the tutorial; the next press throws, clears helpOn and
                    // saves, and the resulting step 0 then takes the scroll-reset branch.
                    if (this.canvas.screenState == 49) {
                        this.state = 18;
                        this.canvas.screenState = 0;
                        this.canvas.helpOn = false;
                        this.canvas.saveGame();
                    }
                    if (this.canvas.screenState == 80) {
                        this.canvas.menuPick = 0;
                        this.canvas.screenState = 49;
                    } else {
                        // At step 48 the second press moves to step 80; other steps only reset the
                        // text scroll.
                        if (this.canvas.screenState != 48) {
                            this.canvas.scrollOffset = 0;
                            break;
                        }
                        ++this.canvas.menuPick;
                        if (this.canvas.menuPick == 2) {
                            this.canvas.screenState = 80;
                        }
                    }
                } else {
                    // Outside the tutorial the aim press goes straight to state 18.
                    this.state = 18;
                }
                return;
            }
            case 16: {
                if (n != -5 && n != -6 && n != 53) {
                    break;
                }
                if (this.canvas.helpOn) {
                    if (n == 53 || n == -5) {
                        final int n7 = this.canvas.textClipHeight - this.canvas.frameIndex[0] * 16;
                        if (n7 < 0) {
                            if (this.canvas.scrollOffset > n7) {
                                this.canvas.scrollOffset -= 16;
                                return;
                            }
                            this.canvas.scrollOffset = n7;
                        }
                    }
                    // Tutorial presses on the meter: step 80 returns to the aim state at step 48,
                    // while step 32 needs two presses and step 17 one press to reach step 80, each
                    // resetting powerCycles.
                    if (this.canvas.screenState == 80) {
                        this.state = 9;
                        this.canvas.screenState = 48;
                        this.canvas.menuPick = 0;
                    } else if (this.canvas.screenState == 32) {
                        ++this.canvas.menuPick;
                        if (this.canvas.menuPick == 2) {
                            this.canvas.screenState = 80;
                            this.powerCycles = 0;
                        }
                    } else if (this.canvas.screenState == 17) {
                        this.canvas.screenState = 80;
                        this.powerCycles = 0;
                    }
                    this.canvas.scrollOffset = 0;
                    // A tutorial throw stopped below 16384 keeps the player on the meter: step 17
                    // and state 16 replace whatever the press chose above.
                    if (this.power < 16384) {
                        this.canvas.screenState = 17;
                        this.canvas.menuPick = 0;
                        this.state = 16;
                    }
                } else {
                    this.state = 9;
                    // The meter bands are 16384..24576 (0.25..0.375) for 32, below 16384 for 64
                    // and above for 48. drawPowerMeter hides the meter for 32.
                    if (this.power >= 16384 && this.power <= 24576) {
                        this.powerResult = 32;
                    } else if (this.power < 16384) {
                        this.powerResult = 64;
                    } else {
                        this.powerResult = 48;
                    }
                    // A low result skips the aim state and goes straight to state 18 with ±250.0
                    // sideways speed, which carries the ball into a gutter, plus a table slide out
                    // and a 1.0 shake. The ballVelZ set here is replaced by computeThrowSpeed
                    // below, and the sideways speed only gets its jitter added.
                    if (this.powerResult == 64) {
                        this.state = 18;
                        this.ballVelZ = -262144;
                        if (Math.abs(this.canvas.random.nextInt()) % 2 > 0) {
                            this.ballVelX = 16384000;
                        } else {
                            this.ballVelX = -16384000;
                        }
                        this.tableState = 32;
                        this.tableProgress = 65536;
                        this.shakeTime = 65536;
                    }
                }
                // computeThrowSpeed runs for every result and sets ballVelZ from power.
                this.computeThrowSpeed();
                return;
            }
            case 19: {
                if (this.ballPhase == 32 && !this.inGutter) {
                    // Curve presses count only while the ball rolls in the lane view, out of the
                    // gutter, and before ballZ passes 200100 + 21457·spin (307385 for spin 5).
                    // Each press adds 25600 + (9 − spin)·8192 in its direction, 58368 for spin 5,
                    // and a press against the current sign is ignored.
                    if (!this.cpuControlled && this.ballZ < 200100 + 21457 * this.stats.spin) {
                        if ((n == -3 || n == 52) && this.curve <= 0) {
                            this.curve -= 25600 + (9 - this.stats.spin << 13);
                        }
                        if ((n != -4 && n != 54) || this.curve < 0) {
                            break;
                        }
                        this.curve += 25600 + (9 - this.stats.spin << 13);
                    }
                }
                break;
            }
        }
    }

    /**
     * Advances the top view by step n: moves ball and pins, damps pin motion, resolves ball-pin
     * and then pin-pin contacts, and keeps pins between the side walls. update calls it only in
     * state 19 of the top view.
     */
    private void stepPhysics(final int n) {
        this.ballVelX += this.curve;
        this.ballX += FixedMath.mul(this.ballVelX, n);
        this.ballY += FixedMath.mul(this.ballVelZ, n);
        // Once the ball is past −9.0 it stops, and update then waits for the pins to settle.
        if (this.ballY < -589824) {
            this.ballVelX = 0;
            this.ballVelZ = 0;
        }
        for (int i = 0; i < 10; ++i) {
            if (this.pinInPlay[i]) {
                this.pinPositions[i * 2] += FixedMath.mul(this.pinVelocities[i * 2], n);
                this.pinPositions[i * 2 + 1] += FixedMath.mul(this.pinVelocities[i * 2 + 1], n);
                // Per step, pin x speed halves, and y speed halves when moving down the screen but
                // keeps 70% moving up, so pins knocked toward the back slide further. Integer
                // division takes both to zero: a clamped x speed of 1966080 reaches 0 after 21
                // halvings.
                this.pinVelocities[i * 2] /= 2;
                if (this.pinVelocities[i * 2 + 1] >= 0) {
                    this.pinVelocities[i * 2 + 1] = this.pinVelocities[i * 2 + 1] / 2;
                } else {
                    this.pinVelocities[i * 2 + 1] = this.pinVelocities[i * 2 + 1] * 7 / 10;
                }
                this.pinAngles[i] += FixedMath.mul(this.pinSpin[i], n);
                this.pinSpin[i] /= 16;
            }
        }
        // ball against pins
        for (int j = 0; j < 10; ++j) {
            if (this.pinInPlay[j]) {
                final int dx = this.pinPositions[j * 2] - this.ballX;
                final int dy = this.pinPositions[j * 2 + 1] - this.ballY;
                final int dist2;
                // The ±40.0 box test rules out far pins before the squared distance is compared
                // with the contact radius 14.5 (950272).
                if (Math.abs(dx) <= 2621440 && Math.abs(dy) <= 2621440
                        && (dist2 = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)) <= FixedMath.mul(950272, 950272)) {
                    if (this.firstContact) {
                        this.firstContact = false;
                        this.contactVelX = this.ballVelX;
                    }
                    // The push runs along the unit vector from ball to pin, scaled by the ball's
                    // speed capped at 10000000, about 152.6.
                    final int dist = FixedMath.sqrt(dist2);
                    final int nx = FixedMath.div(dx, dist);
                    final int ny = FixedMath.div(dy, dist);
                    int speed = FixedMath.sqrt(FixedMath.mul(this.ballVelX, this.ballVelX) + FixedMath.mul(this.ballVelZ, this.ballVelZ));
                    if (speed > 10000000) {
                        speed = 10000000;
                    }
                    final int pushX = FixedMath.mul(nx, speed);
                    final int pushY = FixedMath.mul(ny, speed);
                    // A ballVelZ above −9100000 gives the pin a quarter of the x push and half of
                    // the y push, while a faster ball gives double both. A human throw enters the
                    // top view at 40 times its lane speed, at most 228000·40 = 9120000, so only
                    // lane speeds past 227500 reach the doubled push; CPU speeds from 227501 to
                    // 289999 also reach it.
                    if (this.ballVelZ > -9100000) {
                        this.pinVelocities[j * 2] += pushX >> 2;
                        this.pinVelocities[j * 2 + 1] += pushY >> 1;
                    } else {
                        this.pinVelocities[j * 2] += pushX << 1;
                        this.pinVelocities[j * 2 + 1] += pushY << 1;
                    }
                    // The spin sign depends on which side of the pin the ball passes; equal x adds
                    // none.
                    if (this.ballX < this.pinPositions[j * 2]) {
                        this.pinSpin[j] += speed >> 3;
                    }
                    if (this.ballX > this.pinPositions[j * 2]) {
                        this.pinSpin[j] -= speed >> 3;
                    }
                    // The ball is deflected by the x push weighted by how far its speed is below
                    // the cap, plus (9 − ballWeight)·1.0, all shifted right by 3, so a lighter
                    // ball gets a larger added term; the result is then held within ±20.0 of
                    // contactVelX.
                    this.ballVelX += pushX * (10000000 - speed) / 5 + (9 - this.stats.ballWeight << 16) >> 3;
                    if (this.ballVelX < -1310720 + this.contactVelX) {
                        this.ballVelX = -1310720 + this.contactVelX;
                    }
                    if (this.ballVelX > 1310720 + this.contactVelX) {
                        this.ballVelX = 1310720 + this.contactVelX;
                    }
                    // Pin speeds from a ball hit are clamped to ±30.0 sideways and −200.0..50.0 in
                    // y.
                    if (this.pinVelocities[j * 2] < -1966080) {
                        this.pinVelocities[j * 2] = -1966080;
                    }
                    if (this.pinVelocities[j * 2] > 1966080) {
                        this.pinVelocities[j * 2] = 1966080;
                    }
                    if (this.pinVelocities[j * 2 + 1] < -13107200) {
                        this.pinVelocities[j * 2 + 1] = -13107200;
                    }
                    if (this.pinVelocities[j * 2 + 1] > 3276800) {
                        this.pinVelocities[j * 2 + 1] = 3276800;
                    }
                    // Contact alone knocks a pin down, however light it is.
                    this.pinDown[j] = true;
                    if (this.hitSoundPending) {
                        this.hitSoundPending = false;
                        this.canvas.soundManager.play((byte) 2, 1);
                    }
                }
            }
        }
        // pins against pins
        for (int k = 0; k < 10; ++k) {
            if (this.pinInPlay[k]) {
                // A fallen pin collides from a point moved by pinSpriteOffset for its frame; a
                // standing pin collides from its base.
                int offsetY = 0;
                int offsetX = 0;
                if (this.pinDown[k]) {
                    int frame;
                    if ((frame = (this.pinAngles[k] >> 16) % 8) < 0) {
                        frame += 8;
                    }
                    offsetX = this.pinSpriteOffset[frame * 2];
                    offsetY = this.pinSpriteOffset[frame * 2 + 1];
                }
                for (int l = 0; l < 10; ++l) {
                    // Each pair of pins is met twice per step, once as (k, l) and once as (l, k).
                    if (this.pinInPlay[l] && k != l) {
                        int otherOffsetY = 0;
                        int otherOffsetX = 0;
                        if (this.pinDown[l]) {
                            int frame;
                            if ((frame = (this.pinAngles[l] >> 16) % 8) < 0) {
                                frame += 8;
                            }
                            otherOffsetX = this.pinSpriteOffset[frame * 2];
                            otherOffsetY = this.pinSpriteOffset[frame * 2 + 1];
                        }
                        final int dx = this.pinPositions[k * 2] + offsetX - (this.pinPositions[l * 2] + otherOffsetX);
                        final int dy = this.pinPositions[k * 2 + 1] + offsetY - (this.pinPositions[l * 2 + 1] + otherOffsetY);
                        final int dist2;
                        // The contact radius is 11.0 (720896). The push uses pin l's speed along
                        // the direction from l to k; k gains it and l loses it.
                        if (Math.abs(dx) <= 2621440 && Math.abs(dy) <= 2621440
                                && (dist2 = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)) <= FixedMath.mul(720896, 720896)) {
                            final int dist = FixedMath.sqrt(dist2);
                            final int nx = FixedMath.div(dx, dist);
                            final int ny = FixedMath.div(dy, dist);
                            final int speed = FixedMath.sqrt(FixedMath.mul(this.pinVelocities[l * 2], this.pinVelocities[l * 2])
                                    + FixedMath.mul(this.pinVelocities[l * 2 + 1], this.pinVelocities[l * 2 + 1]));
                            final int pushX = FixedMath.mul(nx, speed);
                            final int pushY = FixedMath.mul(ny, speed);
                            this.pinVelocities[k * 2] += pushX;
                            this.pinVelocities[k * 2 + 1] += pushY;
                            this.pinVelocities[l * 2] -= pushX;
                            this.pinVelocities[l * 2 + 1] -= pushY;
                            if (this.pinPositions[l * 2] < this.pinPositions[k * 2]) {
                                this.pinSpin[k] += speed >> 3;
                            }
                            if (this.pinPositions[l * 2] > this.pinPositions[k * 2]) {
                                this.pinSpin[k] -= speed >> 3;
                            }
                            // Pin-pin clamps allow only −100.0 in y, half the ball-hit limit.
                            if (this.pinVelocities[k * 2] < -1966080) {
                                this.pinVelocities[k * 2] = -1966080;
                            }
                            if (this.pinVelocities[k * 2] > 1966080) {
                                this.pinVelocities[k * 2] = 1966080;
                            }
                            if (this.pinVelocities[k * 2 + 1] < -6553600) {
                                this.pinVelocities[k * 2 + 1] = -6553600;
                            }
                            if (this.pinVelocities[k * 2 + 1] > 3276800) {
                                this.pinVelocities[k * 2 + 1] = 3276800;
                            }
                            if (this.pinVelocities[l * 2] < -1966080) {
                                this.pinVelocities[l * 2] = -1966080;
                            }
                            if (this.pinVelocities[l * 2] > 1966080) {
                                this.pinVelocities[l * 2] = 1966080;
                            }
                            if (this.pinVelocities[l * 2 + 1] < -6553600) {
                                this.pinVelocities[l * 2 + 1] = -6553600;
                            }
                            if (this.pinVelocities[l * 2 + 1] > 3276800) {
                                this.pinVelocities[l * 2 + 1] = 3276800;
                            }
                            // Both pins fall on contact, so a fallen pin touching a standing one
                            // knocks it down.
                            this.pinDown[k] = true;
                            this.pinDown[l] = true;
                        }
                    }
                }
                // Pins are held between x 21.0 and 155.0, the same walls update uses for the ball,
                // and lose their sideways speed there.
                if (this.pinPositions[k * 2] < 1376256) {
                    this.pinPositions[k * 2] = 1376256;
                    this.pinVelocities[k * 2] = 0;
                }
                if (this.pinPositions[k * 2] > 10158080) {
                    this.pinPositions[k * 2] = 10158080;
                    this.pinVelocities[k * 2] = 0;
                }
            }
        }
    }

    /**
     * CPU throw. The target is the first pin still standing on a second ball, else index rollIndex
     * % 10. Forward speed is -(170000..289999). Sideways speed aims at the target using the 88.0
     * offset that update adds for the top view, plus a random error scaled by 9 - ballIndex.
     */
    private void launchBall() {
        int n = 0;
        // rollIndex is odd on a frame's second ball, where the first standing pin becomes the
        // target.
        if (this.rollIndex % 2 != 0) {
            for (int i = 0; i < 10; ++i) {
                if (!this.pinDown[i]) {
                    n = i;
                    break;
                }
            }
        } else {
            n = this.rollIndex % 10;
        }
        // power is only randomized here; update skips computeThrowSpeed for the CPU in state 18,
        // so it does not set the CPU's speed.
        this.power = Math.abs(this.canvas.random.nextInt() % 50000) + 10000;
        this.ballY = 170;
        this.ballZ = 125000;
        this.ballVelZ = -(Math.abs(this.canvas.random.nextInt() % 120000) + 170000);
        // Example: target pin 6 at x 64.0, ballX 0 and ballVelZ −196608 (3.0): (64.0 − 88.0) / 6 =
        // −4.0, times 3.0 gives ballVelX −12.0 before the error term.
        this.ballVelX = FixedMath.mul((this.pinPositions[n * 2] - this.ballX - 5767168) / 6, Math.abs(this.ballVelZ));
        // nextInt % 196608 lies within ±3.0, and ballIndex 9 removes the error entirely.
        this.ballVelX += this.canvas.random.nextInt() % 196608 * (9 - this.stats.ballIndex);
        // The CPU skips the meter and aim states.
        this.state = 18;
    }

    public final void paint(final Graphics graphics) {
        switch (this.viewMode) {
            case 16: {
                // The lane background is anchored by its bottom centre (anchor 33) at the
                // projection of height 170.0 and depth 8.0.
                this.projectPoint(0, 170 << 16, 524288);
                graphics.drawImage(this.canvas.laneBackground, this.screenX + 1, this.screenY + 0, 33);
                // Lights: 64 bands at depths from computeScale(i·3/2, −18, 170). Band i clips 3 px
                // at the projected y and shifts lightImage up by 2i, so it shows image rows
                // 2i..2i+2, with bands reaching 220 cut at the screen bottom.
                for (int i = 0; i < 64; ++i) {
                    this.computeScale(i * 3 / 2, -18, 170);
                    this.projectPoint(0, 170 << 16, this.projScale);
                    if (this.screenY + 0 + 3 > 220) {
                        if (this.screenY + 0 < 220) {
                            graphics.setClip(0, this.screenY + 0, 176, 220 - this.screenY - 0);
                        }
                    } else {
                        graphics.setClip(0, this.screenY + 0, 176, 3);
                    }
                    graphics.drawImage(this.canvas.lightImage, this.screenX, this.screenY - i * 2 + 0, 17);
                }
                this.projectPoint(0, 170 << 16, 524288);
                // Standing pins are drawn back to front. Each is a 3 px column of pinStripImage: the
                // clip sits at the pin's x and the strip shifts left by j * 3 so that column j
                // shows.
                for (int j = 9; j >= 0; --j) {
                    if (!this.pinDown[j] && this.pinInPlay[j]) {
                        graphics.setClip(this.screenX + 1 + this.canvas.lanePinOffsets[j], this.screenY + 0 - 10, 3, 20);
                        graphics.drawImage(this.canvas.pinStripImage, this.screenX + 1 + this.canvas.lanePinOffsets[j] - j * 3, this.screenY + 0 - 0, 6);
                    }
                }
                this.projectPoint(this.ballX, this.ballY << 16, this.ballZ);
                int n = 0;
                // The ball frame 0..10 grows with distance: n2 is a tenth of the run from
                // startDepth to 6.0, and n is the highest k with ballZ beyond startDepth + k·n2.
                // With startDepth 125000, n2 is 26821, and ballZ 200000 gives frame 2.
                final int n2 = (393216 - this.startDepth) / 10;
                for (int k = 10; k >= 1; --k) {
                    if (this.ballZ > this.startDepth + n2 * k) {
                        n = k;
                        break;
                    }
                }
                // While placing (state 8), the sprite random-walks by at most one pixel per axis
                // whenever stateTimer / 50 is a multiple of 3, within x −3..3 and y 0..8; on the
                // meter it eases back to (0, 5).
                if (this.state == 8 && !this.cpuControlled) {
                    if (this.canvas.stateTimer / 50L % 3L == 0L) {
                        this.wobbleX += this.canvas.random.nextInt() % 2;
                        this.wobbleY += this.canvas.random.nextInt() % 2;
                        if (this.wobbleX > 3) {
                            this.wobbleX = 3;
                        }
                        if (this.wobbleY > 8) {
                            this.wobbleY = 8;
                        }
                        if (this.wobbleX < -3) {
                            this.wobbleX = -3;
                        }
                        if (this.wobbleY < 0) {
                            this.wobbleY = 0;
                        }
                    }
                } else if (this.state == 16 && !this.cpuControlled) {
                    if (this.wobbleX > 0) {
                        --this.wobbleX;
                    }
                    if (this.wobbleX < 0) {
                        ++this.wobbleX;
                    }
                    if (this.wobbleY > 5) {
                        --this.wobbleY;
                    }
                    if (this.wobbleY < 5) {
                        ++this.wobbleY;
                    }
                }
                this.canvas.ballSheet.drawFrame(graphics, n, this.screenX + this.wobbleX, this.screenY + 0 - (this.canvas.ballSheet.frameHeight(0) >> 1) + this.wobbleY);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(this.canvas.headerImage, 0, 0, 0);
                // The score board is hidden on canvas screen 41 for the CPU or during the aim
                // state; states 3 and 25 draw the message bars in its place.
                if (this.canvas.currentScreen != 41 || (!this.cpuControlled && this.state != 9)) {
                    if (this.state != 3 && this.state != 25) {
                        this.drawScoreBoard(graphics, this.scoreBarShown ? this.scoreBarSlide : 0, true);
                    } else {
                        this.canvas.drawBars(graphics, this.message, this.canvas.getString(220), "");
                    }
                }
                // CPU turns blink string 263 just above the lane image and ballImage heights.
                if (this.cpuControlled && this.blinkOn) {
                    graphics.setClip(0, 0, 176, 220);
                    this.canvas.drawTextLine(graphics, this.canvas.getString(263), 2, 220 - this.canvas.laneImage.getHeight() - this.canvas.ballImage.getHeight() - 4, 0);
                }
                switch (this.state) {
                    case 3:
                    case 25: {
                        graphics.setClip(0, 0, 176, 220);
                        int n3 = 0;
                        // The opponent card slides in from the right while slideState is 16 and
                        // out to the right while it is 32; other states draw it centred.
                        switch (this.slideState) {
                            case 16: {
                                n3 = 176 * this.slideProgress >> 16;
                                break;
                            }
                            case 32: {
                                n3 = 176 * (65536 - this.slideProgress) >> 16;
                                break;
                            }
                        }
                        final int level = this.stats.opponent;
                        if (this.canvas.ballImages[level] != null) {
                            graphics.drawImage(this.canvas.ballImages[level], n3 + 88 - (this.canvas.ballImages[level].getWidth() >> 1), 204 - this.canvas.laneImage.getHeight(), 36);
                        }
                        break;
                    }
                    case 4: {
                        final int slide = 176 * this.portraitProgress >> 16;
                        int n4 = this.stats.ballIndex;
                        // The portrait uses stats.ballIndex only on canvas screen 30 or for the
                        // CPU, and index 0 otherwise.
                        if (this.canvas.screenId != 30 && !this.cpuControlled) {
                            n4 = 0;
                        }
                        graphics.setClip(0, 0, 176, 220);
                        if (this.canvas.ballImages[n4] != null) {
                            graphics.drawImage(this.canvas.ballImages[n4], slide + 88 - (this.canvas.ballImages[n4].getWidth() >> 1), 220 - this.canvas.ballImages[n4].getHeight() - this.canvas.laneImage.getHeight(), 0);
                        }
                        break;
                    }
                    case 7: {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(this.canvas.laneImage, 0, 220 - this.canvas.laneImage.getHeight(), 0);
                        graphics.drawImage(this.canvas.laneImage, 0, 201 - this.canvas.laneImage.getHeight(), 20);
                        graphics.setClip(9, 165, 158, 32);
                        // Opponent card: string 266, the opponent number, ^ and string 265 in a
                        // 158 by 32 box, with both selected images framed in 30 px boxes.
                        this.canvas.drawScrollText(graphics, this.canvas.getString(266) + " " + this.canvas.bowlers[0].stats.opponent + "^" + this.canvas.getString(265), 0, 17, false, true);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(this.canvas.ballImagesSelected[0], 15, 166, 20);
                        graphics.setColor(15133420);
                        graphics.drawRect(15, 166, 30, 30);
                        graphics.drawImage(this.canvas.ballImagesSelected[this.stats.opponent], 130, 166, 20);
                        graphics.setColor(15133420);
                        graphics.drawRect(130, 166, 30, 30);
                        this.canvas.drawTextLine(graphics, this.canvas.getString(220), 11, 204, 20);
                        break;
                    }
                    case 8: {
                        // Blinking hint: the left half of ballImage at the left edge and its right
                        // half at the right edge, each shown through a clip of half the image
                        // width; with the score bar hidden both rise by the lane image height.
                        if (!this.cpuControlled && this.blinkOn) {
                            int n5 = 0;
                            if (!this.scoreBarShown) {
                                n5 = this.canvas.laneImage.getHeight();
                            }
                            graphics.setClip(0, 220 - n5 - this.canvas.ballImage.getHeight(), this.canvas.ballImage.getWidth() >> 1, this.canvas.ballImage.getHeight());
                            graphics.drawImage(this.canvas.ballImage, 0, 220 - n5 - this.canvas.ballImage.getHeight(), 0);
                            graphics.setClip(176 - (this.canvas.ballImage.getWidth() >> 1), 220 - n5 - this.canvas.ballImage.getHeight(), this.canvas.ballImage.getWidth() >> 1, this.canvas.ballImage.getHeight());
                            graphics.drawImage(this.canvas.ballImage, 176 - this.canvas.ballImage.getWidth(), 220 - n5 - this.canvas.ballImage.getHeight(), 0);
                        }
                        break;
                    }
                    // The aim state shows the meter, or powerMeterBest, beside the aim marks.
                    case 9: {
                        this.drawPowerMeter(graphics);
                        this.drawAimMarks(graphics);
                        break;
                    }
                    case 16: {
                        this.drawPowerMeter(graphics);
                        break;
                    }
                    case 18: {
                        this.drawPowerMeter(graphics);
                        break;
                    }
                    case 19: {
                        int n6 = 0;
                        if (!this.scoreBarShown) {
                            n6 = this.canvas.laneImage.getHeight();
                        }
                        if (!this.cpuControlled) {
                            // A low throw keeps its meter on screen while rolling.
                            if (this.powerResult == 64) {
                                this.drawPowerMeter(graphics);
                            }
                            if (!this.cpuControlled && this.ballZ < 200100 + 21457 * this.stats.spin) {
                                // arrowOffset bounces between 0 and 2·|curve >> 16| + 3. The hints
                                // sit 10 px outside string 257, left for curve ≤ 0 and right for
                                // curve ≥ 0, so both show at 0.
                                if (Math.abs(this.curve >> 16) * 2 + 3 >= this.arrowOffset) {
                                    this.arrowStep = -1;
                                }
                                if (this.arrowOffset <= 0) {
                                    this.arrowStep = 1;
                                }
                                this.arrowOffset += this.arrowStep;
                                if (this.curve <= 0) {
                                    graphics.setClip(88 - (this.canvas.measureText(this.canvas.getString(257)) >> 1) - 10 - (this.canvas.ballImage.getWidth() >> 1), 220 - n6 - this.canvas.ballImage.getHeight() * 3 / 2, this.canvas.ballImage.getWidth() >> 1, this.canvas.ballImage.getHeight());
                                    graphics.drawImage(this.canvas.ballImage, 88 - (this.canvas.measureText(this.canvas.getString(257)) >> 1) - 10 - (this.canvas.ballImage.getWidth() >> 1), 220 - n6 - this.canvas.ballImage.getHeight(), 6);
                                }
                                if (this.curve >= 0) {
                                    graphics.setClip(88 + (this.canvas.measureText(this.canvas.getString(257)) >> 1) + 10, 220 - n6 - this.canvas.ballImage.getHeight() * 3 / 2, this.canvas.ballImage.getWidth() >> 1, this.canvas.ballImage.getHeight());
                                    graphics.drawImage(this.canvas.ballImage, 88 + (this.canvas.measureText(this.canvas.getString(257)) >> 1) + 10 - (this.canvas.ballImage.getWidth() >> 1), 220 - n6 - this.canvas.ballImage.getHeight(), 6);
                                }
                                if (this.blinkOn) {
                                    graphics.setClip(0, 0, 176, 220);
                                    this.canvas.drawTextLine(graphics, this.canvas.getString(257), 88, 220 - n6 - this.canvas.ballImage.getHeight(), 3);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 32: {
                graphics.setClip(0, 0, 176, 220);
                // Top view: floor tiles fill 220 px, fallen pins are drawn before standing ones so
                // standing pins overlap them, and the ball is centred (anchor 3) on its position
                // last.
                for (int l = 0; l < 220 / this.canvas.floorImage.getHeight() + 1; ++l) {
                    graphics.drawImage(this.canvas.floorImage, 0, l * this.canvas.floorImage.getHeight(), 0);
                }
                for (int n7 = 0; n7 < 10; ++n7) {
                    if (this.pinInPlay[n7] && this.pinDown[n7]) {
                        int n8;
                        if ((n8 = (this.pinAngles[n7] >> 16) % 8) < 0) {
                            n8 += 8;
                        }
                        this.canvas.pinSprite.drawFrame(graphics, n8, this.pinPositions[n7 * 2 + 0] >> 16, this.pinPositions[n7 * 2 + 1] >> 16);
                    }
                }
                for (int n9 = 0; n9 < 10; ++n9) {
                    if (this.pinInPlay[n9] && !this.pinDown[n9]) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(this.canvas.pinImage, this.pinPositions[n9 * 2 + 0] >> 16, this.pinPositions[n9 * 2 + 1] >> 16, 33);
                    }
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(this.canvas.topViewBall, this.ballX >> 16, this.ballY >> 16, 3);
                break;
            }
        }
        // For a human the pin table is drawn whenever tableState is not 48; its x slide follows
        // tableState, and pinLightImage marks each fallen pin at its canvas.timings pair.
        if (this.tableState != 48 && !this.cpuControlled) {
            graphics.setClip(0, 0, 176, 220);
            int slide = 0;
            if (this.tableState == 16) {
                slide = (this.canvas.pinTableImage.getWidth() + 1) * this.tableProgress >> 16;
            }
            if (this.tableState == 32) {
                slide = (this.canvas.pinTableImage.getWidth() + 1) * (65536 - this.tableProgress) >> 16;
            }
            graphics.drawImage(this.canvas.pinTableImage, -slide, this.canvas.headerImage.getHeight() + 1 + this.tableOffsetY, 0);
            for (int n10 = 0; n10 < 10; ++n10) {
                if (this.pinDown[n10]) {
                    graphics.setColor(12533504);
                    graphics.drawImage(this.canvas.pinLightImage, -slide + this.canvas.timings[n10 * 2], this.canvas.headerImage.getHeight() + 1 + this.canvas.timings[n10 * 2 + 1] + this.tableOffsetY, 20);
                }
            }
        }
        switch (this.state) {
            case 20: {
                graphics.setClip(0, 0, 176, 220);
                // On canvas screen 38, spares and splits show the plain count banner.
                if (this.canvas.screenId == 38 && (this.resultKind == 2 || this.resultKind == 4)) {
                    this.resultKind = 5;
                }
                switch (this.resultKind) {
                    case 1: {
                        // When string 258 is cz or es, bars with string 250, 251 or 252 replace
                        // the banner image, and the method returns before the bottom bar.
                        if (!this.canvas.getString(258).equals("cz") && !this.canvas.getString(258).equals("es")) {
                            graphics.drawImage(this.canvas.strikeImage, 88, 110, 3);
                            break;
                        }
                        this.canvas.drawBars(graphics, this.canvas.getString(250), this.canvas.getString(220), "");
                        return;
                    }
                    case 2: {
                        if (!this.canvas.getString(258).equals("cz") && !this.canvas.getString(258).equals("es")) {
                            graphics.drawImage(this.canvas.spareImage, 88, 110, 3);
                            break;
                        }
                        this.canvas.drawBars(graphics, this.canvas.getString(251), this.canvas.getString(220), "");
                        return;
                    }
                    case 3: {
                        // Kinds 3 and 5 draw text on a 32 px band framed by a 1 px border.
                        graphics.setColor(268435454);
                        graphics.fillRect(0, 93, 176, 34);
                        graphics.setColor(1);
                        graphics.fillRect(0, 94, 176, 32);
                        this.canvas.drawTextLine(graphics, this.canvas.getString(249), 88, 110, 3);
                        break;
                    }
                    case 4: {
                        if (!this.canvas.getString(258).equals("cz") && !this.canvas.getString(258).equals("es")) {
                            graphics.drawImage(this.canvas.splitImage, 88, 110, 3);
                            break;
                        }
                        this.canvas.drawBars(graphics, this.canvas.getString(252), this.canvas.getString(220), "");
                        return;
                    }
                    case 5: {
                        graphics.setColor(268435454);
                        graphics.fillRect(0, 93, 176, 34);
                        graphics.setColor(1);
                        graphics.fillRect(0, 94, 176, 32);
                        this.canvas.drawTextLine(graphics, "+" + this.pinsKnocked, 88, 110, 3);
                        break;
                    }
                    // Any other kind draws nothing and skips the bottom bar.
                    default: {
                        return;
                    }
                }
                this.canvas.drawBottomBar(graphics, this.canvas.getString(220), "");
                return;
            }
            case 23: {
                // State 23 shows the pin-key diagram with the bottom bar.
                this.drawPinDiagram(graphics);
                this.canvas.drawBottomBar(graphics, this.canvas.getString(220), "");
                break;
            }
        }
    }

    /**
     * Draws three aim marks along the predicted path. a is the time to cover 6.0 of depth and
     * drift is the sideways travel per unit of depth. The marks sit at depths 7.0, 5.0 and 3.5
     * with drift weighted 100%, 90% and 80%. ballVelZ is nonzero here, because the key that enters
     * state 9 runs computeThrowSpeed, which leaves it at -90000 or below.
     */
    private void drawAimMarks(final Graphics graphics) {
        if (this.cpuControlled) {
            return;
        }
        // drift = ballVelX·(6.0 / −ballVelZ) / 6.0, the x travel per unit of depth. Example:
        // ballVelX 13.0 and ballVelZ −3.0 give a = 2.0, b = 26.0 and drift about 4.33.
        final int a = FixedMath.div(393216, -this.ballVelZ);
        final int b = FixedMath.mul(this.ballVelX, a);
        final int drift = FixedMath.div(b, 393216);
        // Each product is cut to a multiple of 100 raw units before its weight: drift 4.33 gives
        // about 30.33 at depth 7.0, and x2 takes 90% of 21.67, about 19.5.
        final int x1 = this.ballX + FixedMath.mul(drift, 458752) / 100 * 100;
        final int x2 = this.ballX + FixedMath.mul(drift, 327680) / 100 * 90;
        final int x3 = this.ballX + FixedMath.mul(drift, 229376) / 100 * 80;
        Image dartImage = this.canvas.dartImage;
        final int n = this.canvas.dartImage.getWidth() / 3;
        final int n2 = this.canvas.dartImage.getWidth() / 6;
        // The lit mark moves outward: the near mark while aimPhase is below 1.0, the middle one up
        // to 2.0, the far one up to 3.0.
        if (this.aimPhase >= 131072 && this.aimPhase < 196608) {
            dartImage = this.canvas.dartImage2;
        }
        // All marks sit at lane height 170.0 (11141120), the height the ball sprite is projected
        // at.
        this.projectPoint(x1, 11141120, 458752);
        // dartImage holds three frames side by side; each mark clips one frame width n centred on
        // its point and shifts the image by 0, n or 2n to show frame 0, 1 or 2.
        graphics.setClip(this.screenX - n2, this.screenY, n, this.canvas.dartImage.getHeight());
        graphics.drawImage(dartImage, this.screenX - n2, this.screenY, 0);
        dartImage = this.canvas.dartImage;
        if (this.aimPhase >= 65536 && this.aimPhase < 131072) {
            dartImage = this.canvas.dartImage2;
        }
        this.projectPoint(x2, 11141120, 327680);
        graphics.setClip(this.screenX - n2, this.screenY, n, this.canvas.dartImage.getHeight());
        graphics.drawImage(dartImage, this.screenX - n - n2, this.screenY, 0);
        dartImage = this.canvas.dartImage;
        if (this.aimPhase < 65536) {
            dartImage = this.canvas.dartImage2;
        }
        this.projectPoint(x3, 11141120, 229376);
        graphics.setClip(this.screenX - n2, this.screenY, n, this.canvas.dartImage.getHeight());
        graphics.drawImage(dartImage, this.screenX - (n << 1) - n2, this.screenY, 0);
    }

    /**
     * Draws the score board moved down by n (0 shown, 1.0 off screen) and, when b is set, the
     * bowler's framed image. Five frame boxes show frames 1..5 while rollIndex is below 10 and
     * 6..10 after, the tenth box split into three slots. In ballMode it draws nothing.
     */
    public final void drawScoreBoard(final Graphics graphics, final int n, final boolean b) {
        if (this.canvas.ballMode) {
            return;
        }
        graphics.setClip(0, 0, 176, 220);
        final int n2 = this.canvas.laneImage.getHeight() * n >> 16;
        final int n3 = 220 - this.canvas.laneImage.getHeight() + n2 + 14;
        graphics.drawImage(this.canvas.laneImage, 0, 220 - this.canvas.laneImage.getHeight() + n2, 0);
        graphics.setClip(0, 0, 176, 220);
        if (b) {
            // With canvas.gameState 48, the image is chosen by matching stats against
            // dudeCharacter (leftPick) or bowlCharacter (rightPick).
            if (this.canvas.gameState == 48) {
                if (this.canvas.ballImagesSelected[this.canvas.leftPick] != null && this.canvas.dudeCharacter == this.stats) {
                    graphics.drawImage(this.canvas.ballImagesSelected[this.canvas.leftPick], 10, 220 - this.canvas.laneImage.getHeight() + n2 + 14, 0);
                } else if (this.canvas.ballImagesSelected[this.canvas.rightPick] != null && this.canvas.bowlCharacter == this.stats) {
                    graphics.drawImage(this.canvas.ballImagesSelected[this.canvas.rightPick], 10, 220 - this.canvas.laneImage.getHeight() + n2 + 14, 0);
                }
            } else if (this.canvas.ballImagesSelected[this.stats.ballIndex] != null) {
                graphics.drawImage(this.canvas.ballImagesSelected[this.stats.ballIndex], 10, 220 - this.canvas.laneImage.getHeight() + n2 + 14, 0);
            }
            graphics.setColor(15133420);
            graphics.drawRect(10, 220 - this.canvas.laneImage.getHeight() + n2 + 14, 30, 30);
        }
        final int n4 = 242 - this.canvas.laneImage.getHeight() + n2;
        int n5 = 0;
        graphics.setColor(15133420);
        for (int i = 0; i < 5; ++i) {
            graphics.drawRect(43 + 25 * i, n4, 22, 22);
            if (this.rollIndex >= 10 && i >= 4) {
                graphics.drawLine(50 + 25 * i, n4, 50 + 25 * i, n4 + 11);
                graphics.drawLine(57 + 25 * i, n4, 57 + 25 * i, n4 + 11);
                graphics.drawLine(43 + 25 * i, n4 + 11, 65 + 25 * i, n4 + 11);
            } else {
                graphics.drawLine(54 + 25 * i, n4, 54 + 25 * i, n4 + 11);
                graphics.drawLine(54 + 25 * i, n4 + 11, 65 + 25 * i, n4 + 11);
            }
        }
        if (this.rollIndex < 10) {
            this.canvas.frameSheet.drawFrame(graphics, 1, 54, n3);
            this.canvas.frameSheet.drawFrame(graphics, 2, 79, n3);
            this.canvas.frameSheet.drawFrame(graphics, 3, 104, n3);
            this.canvas.frameSheet.drawFrame(graphics, 4, 129, n3);
            this.canvas.frameSheet.drawFrame(graphics, 5, 154, n3);
        } else {
            this.canvas.frameSheet.drawFrame(graphics, 6, 54, n3);
            this.canvas.frameSheet.drawFrame(graphics, 7, 79, n3);
            this.canvas.frameSheet.drawFrame(graphics, 8, 104, n3);
            this.canvas.frameSheet.drawFrame(graphics, 9, 129, n3);
            this.canvas.frameSheet.drawFrame(graphics, 1, 153 - (this.canvas.frameSheet.frameWidth(1) >> 1), n3);
            this.canvas.frameSheet.drawFrame(graphics, 0, 155 + (this.canvas.frameSheet.frameWidth(0) >> 1), n3);
        }
        int n6 = 0;
        if (this.gameFinished) {
            n6 = 1;
        }
        // Walks every roll up to rollIndex, one further once the game is finished so the last ball
        // shows; n5 keeps a running total over all rolls, including those of the hidden first
        // half.
        for (int j = 0; j < this.rollIndex + n6; ++j) {
            n5 += this.rolls[j];
            if (this.rollIndex >= 10 && j < 10) {
                continue;
            }
            int n7;
            int n8;
            if (this.rollIndex >= 10) {
                // A frame's first mark sits 12 px left of its second, in 25 px frame boxes
                // starting at x 43.
                n7 = 43 + (j - 10) % 2 * 12;
                n8 = j - 10;
            } else {
                n7 = 43 + j % 2 * 12;
                n8 = j;
            }
            final int n9 = n7 + n8 / 2 * 25;
            String s = "";
            // Marks are X for 10 on a first ball, / when a second ball completes 10 after a
            // non-strike, - for a zero unless it follows a first-ball strike, and a number
            // otherwise. In frames 1..9 a strike's second slot holds only bonus, so it is left
            // blank.
            if (this.rolls[j] == 10 && j % 2 == 0) {
                s = "X";
            } else if (j % 2 == 1 && this.rolls[j] + this.rolls[j - 1] >= 10 && this.rolls[j - 1] < 10) {
                s = "/";
            } else if (!(j == 0 & this.rolls[j] == 0)
                    && (j <= 0 || this.rolls[j] != 0 || this.rolls[j - 1] == 10 && (j - 1) % 2 == 0)) {
                if (j > 0 && j < 18) {
                    if (this.rolls[j - 1] != 10 || (j - 1) % 2 != 0) {
                        s += this.rolls[j];
                    }
                } else {
                    s += this.rolls[j];
                }
            } else {
                s = "-";
            }
            graphics.setClip(0, 0, 176, 220);
            // In the tenth frame the third ball is added before the total prints at the second
            // slot.
            if (j == 19 && this.rollIndex == 20) {
                n5 += this.rolls[20];
            }
            // Totals print under the odd slots, at the end of each frame.
            if (j % 2 == 1) {
                this.canvas.smallFont.drawString(graphics, "" + n5, n9, n4 + 16, 3, 1, (byte) 0);
            }
            // Tenth-frame slots print X for any 10, leave an empty third ball blank, and sit 7 px
            // apart from x 147.
            if (j >= 18) {
                if (this.rolls[j] == 10) {
                    s = "X";
                }
                if (j == 20 && this.rolls[20] == 0) {
                    s = "";
                }
                this.canvas.smallFont.drawString(graphics, s, 147 + (j - 18) * 7, n4 + 5, 3, 1, (byte) 0);
            } else {
                this.canvas.smallFont.drawString(graphics, s, n9 + 5, n4 + 5, 3, 1, (byte) 0);
            }
        }
    }

    /**
     * Power meter, skipped for the CPU. powerMeterFill is clipped to start power * height below its top,
     * so a full meter (65536) shows none of it, and power 16384 with an 80 px image shows its
     * lower 60 px. Result 32 shows powerMeterBest instead.
     */
    private void drawPowerMeter(final Graphics graphics) {
        if (this.cpuControlled) {
            return;
        }
        int n = 0;
        // With the score bar shown, the meter drops by half the lane image height.
        if (this.scoreBarShown) {
            n = this.canvas.laneImage.getHeight() >> 1;
        }
        if (this.powerResult != 32) {
            // For a low result this lowers the stored power itself to 14745 (0.225), so the needle
            // stays in the low band.
            if (this.powerResult == 64 && this.power > 14745) {
                this.power = 14745;
            }
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(this.canvas.powerMeterBack, 130, 40 + n, 0);
            final int n2 = 40 + (this.power * this.canvas.powerMeterFill.getHeight() >> 16) + n;
            graphics.setClip(0, n2, 176, 40 + this.canvas.powerMeterFill.getHeight() - n2 + n);
            graphics.drawImage(this.canvas.powerMeterFill, 130, 40 + n, 0);
        } else {
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(this.canvas.powerMeterBest, 130, 40 + n, 0);
        }
    }

    /**
     * Draws 21 key labels from canvas.pinKeys in six rows of 1..6 under keyDiagramImage: row r
     * starts at j = 5 − r and steps by 2 with x = 43 + 9j, so row 0 sits at 88 and row 5 spans
     * 43..133. canvas.pressedKey is marked once resultTimer drops below 5.25 (344064); other keys
     * are marked while pinKeyDown holds them.
     */
    private void drawPinDiagram(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(this.canvas.keyDiagramImage, 88, 45, 17);
        int perRow = 1;
        int n4 = 0;
        for (int row = 0; row < 6; ++row) {
            int j = 6 - perRow;
            final int n8 = 50 + 15 * row;
            for (int k = 0; k < perRow; ++k) {
                final int n7 = 43 + 9 * j;
                this.canvas.drawTextLine(graphics, "" + this.canvas.pinKeys[n4], n7, n8, 17);
                if (this.canvas.pressedKey == n4) {
                    if (344064 > this.resultTimer) {
                        graphics.drawImage(this.canvas.keyMarkImage, n7, n8 + 7, 3);
                    }
                } else if (this.canvas.pinKeyDown[n4]) {
                    graphics.drawImage(this.canvas.keyMarkImage, n7, n8 + 7, 3);
                }
                ++n4;
                j += 2;
            }
            ++perRow;
        }
    }

    /**
     * Adds all 21 roll slots, bonuses included, to totalScore, then records a new high score and
     * one more game. It adds to the current totalScore, so it needs resetGame to have zeroed it
     * and runs once per game.
     */
    public final void finishGame() {
        for (int i = 0; i < 21; ++i) {
            this.totalScore += this.rolls[i];
        }
        this.state = 21;
        if (this.totalScore > this.stats.highScore) {
            this.stats.highScore = this.totalScore;
        }
        ++this.stats.gamesPlayed;
    }

    /**
     * Moves on after a result. Practice calls resetRound(false, false), which keeps the pin flags,
     * and hands control to canvas screen 39; a finished game goes to state 22; otherwise state 19
     * is set first, because startTurn sets up a ball only from state 19, and the stored turn is
     * replayed.
     */
    public final void advanceTurn() {
        if (this.practiceMode) {
            this.resetRound(false, false);
            this.canvas.setScreen((byte) 39);
            this.canvas.onCommand((byte) 0);
            return;
        }
        if (this.gameFinished) {
            this.state = 22;
            return;
        }
        this.state = 19;
        this.startTurn(this.pendingReset, this.pendingPins);
    }

    /**
     * Starts practice on the pins now in play: pins off the deck count as down and pinsStanding
     * counts the rest, so a knocked count is measured against this layout.
     */
    public final void startPracticeMode() {
        this.practiceMode = true;
        this.rollIndex = 0;
        this.inGutter = false;
        this.pinsStanding = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.pinInPlay[i]) {
                ++this.pinsStanding;
            }
            this.pinDown[i] = !this.pinInPlay[i];
        }
    }

    /**
     * Clears rolls and counters for a new game and re-racks. A human who has played no game yet,
     * outside canvas.gameState 48, starts the tutorial at step 16 with menuPick 0.
     */
    public final void resetGame() {
        for (int i = 0; i < 21; ++i) {
            this.rolls[i] = 0;
        }
        this.pinsStanding = 10;
        this.rollIndex = 0;
        this.gameFinished = false;
        this.inGutter = false;
        this.practiceMode = false;
        this.bonusCounter = 0;
        this.totalScore = 0;
        this.introTimer = 65536;
        this.strikeCount = 0;
        this.spareCount = 0;
        this.splitCount = 0;
        this.tableState = 48;
        if (this.canvas.gameState != 48 && !this.cpuControlled && this.stats.gamesPlayed == 0) {
            this.canvas.menuPick = 0;
            this.canvas.screenState = 16;
        }
        this.resetRound(true, true);
    }

    /**
     * Sets up the next ball. From state 19 it advances rollIndex; without fullRack only standing
     * pins stay in play with the count passed in, and with fullRack ten are racked. From states 20
     * and 23 it only stores its arguments, which is always the case when the scorers call it since
     * they set state 20 first; other states do nothing.
     */
    private void startTurn(final boolean fullRack, int pins) {
        if (this.state != 20 && this.state != 23) {
            if (this.state == 19) {
                // A first-ball strike was already counted up by the scorer, so with this increment
                // the frame's second slot is skipped.
                ++this.rollIndex;
                if (!fullRack) {
                    for (int i = 0; i < 10; ++i) {
                        this.pinInPlay[i] = !this.pinDown[i];
                    }
                } else {
                    pins = 10;
                }
                this.resetRound(true, fullRack);
                this.pinsStanding = pins;
                // A value in −65536..65535 times 10, about ±10.0.
                this.cpuTargetX = (Math.abs(this.canvas.random.nextInt() % 131072) - 65536) * 10;
            }
            return;
        }
        // result still on screen: remember the next turn
        this.pendingReset = fullRack;
        this.pendingPins = pins;
    }

    /**
     * Perspective projection: (coordinate + camera + shake)·cameraScale / depth n3, shifted to
     * pixels and offset by centerX, centerY; depth 0 skips the divide. Example: y 170.0, depth
     * 8.0, cameraY 65.0 and scale 1.0 give (170 + 65) / 8 ≈ 29.4, so screenY is 134.
     */
    private void projectPoint(final int n, final int n2, final int n3) {
        this.projX = n + this.cameraX + this.shakeX;
        this.projY = n2 + this.cameraY + this.shakeY;
        this.projX *= (long) this.cameraScale;
        this.projY *= (long) this.cameraScale;
        if (n3 != 0) {
            this.projX /= (long) n3;
            this.projY /= (long) n3;
        }
        this.screenX = (int) (this.projX >> 16) + this.centerX;
        this.screenY = (int) (this.projY >> 16) + this.centerY;
    }

    /**
     * Stores in projScale the depth n3·cameraScale / (n − n2), skipping the divide when the
     * difference is 0. Paint's lights pass n2 −18, so i = 0 gives 170·1.0 / 18 ≈ 9.44.
     */
    private void computeScale(int n, int n2, final int n3) {
        this.projX = n3;
        this.projX *= (long) this.cameraScale;
        if (n - n2 != 0) {
            this.projX /= (long) (n - n2);
        }
        this.projScale = (int) this.projX;
    }

    /**
     * Puts ball, camera and pins back for a new ball and picks the starting state: the intro (1)
     * for a human's first ball outside practice and canvas screen 30, state 8 in ballMode, else
     * the wait (5). b is the pinInPlay value and b2 whether pinDown and pinInPlay are reset at
     * all; with b2 false the last ball's pin flags stay.
     */
    public final void resetRound(final boolean b, final boolean b2) {
        this.halftimePending = this.canvas.gameState == 32 && !this.cpuControlled;
        this.waitTimer = (this.cpuControlled ? 0 : 327680);
        this.scoreBarSlide = 0;
        this.cameraX = 0;
        // With the score bar shown the camera sits at y 65.0; otherwise it starts from
        // −25·introTimer.
        this.cameraY = (this.scoreBarShown ? 4259840 : (-25 * this.introTimer));
        this.ballVelZ = 0;
        this.ballVelX = 0;
        this.curve = 0;
        this.ballX = 0;
        this.shakeY = 0;
        this.shakeX = 0;
        this.cameraScale = 65536;
        this.centerX = 88;
        this.centerY = 105;
        if (this.cpuControlled) {
            this.tableProgress = 65536;
            this.tableState = 16;
        }
        this.startDepth = 125000;
        this.ballY = 170;
        this.ballZ = this.startDepth;
        this.aimDirection = 1;
        this.inGutter = false;
        this.wobbleX = 0;
        this.wobbleY = 0;
        this.viewMode = 16;
        this.ballPhase = 16;
        this.hitSoundPending = true;
        if (this.rollIndex == 0 && !this.cpuControlled && !this.practiceMode && this.canvas.screenId != 30) {
            this.state = 1;
            this.introTimer = 65536;
            // The intro starts the camera 60.0 to the side, or not at all in ballMode, and state 1
            // sweeps it to 0.
            this.cameraX = (this.canvas.ballMode ? 0 : (60 * this.introTimer));
        } else if (this.canvas.ballMode) {
            this.state = 8;
        } else {
            this.state = 5;
            if (this.cpuControlled) {
                this.waitTimer = 15000;
            }
        }
        this.tableOffsetY = 0;
        this.powerResult = 0;
        this.power = 65536;
        this.powerCycles = 0;
        // Rack in top-view units: head pin 0 at (88.0, 110.0), then rows at y 92.0, 74.0 and 56.0
        // spaced 24.0 apart in x, pins 1–2, 3–5 and 6–9 from left to right.
        this.pinPositions[0] = 5767168;
        this.pinPositions[1] = 7208960;
        this.pinPositions[2] = 4980736;
        this.pinPositions[3] = 6029312;
        this.pinPositions[4] = 6553600;
        this.pinPositions[5] = 6029312;
        this.pinPositions[6] = 4194304;
        this.pinPositions[7] = 4849664;
        this.pinPositions[8] = 5767168;
        this.pinPositions[9] = 4849664;
        this.pinPositions[10] = 7340032;
        this.pinPositions[11] = 4849664;
        this.pinPositions[12] = 3407872;
        this.pinPositions[13] = 3670016;
        this.pinPositions[14] = 4980736;
        this.pinPositions[15] = 3670016;
        this.pinPositions[16] = 6553600;
        this.pinPositions[17] = 3670016;
        this.pinPositions[18] = 8126464;
        this.pinPositions[19] = 3670016;
        // Motion is cleared for every pin, but the flags only when b2 is set.
        for (int i = 0; i < 10; ++i) {
            this.pinSpin[i] = 0;
            this.pinVelocities[i * 2 + 1] = 0;
            this.pinVelocities[i * 2] = 0;
            this.pinAngles[i] = 0;
            if (b2) {
                this.pinDown[i] = false;
                this.pinInPlay[i] = b;
            }
        }
        this.pinFrameOrigin[0] = 19;
        this.pinFrameOrigin[1] = 38;
        this.pinFrameOrigin[2] = 0;
        this.pinFrameOrigin[3] = 38;
        this.pinFrameOrigin[4] = 0;
        this.pinFrameOrigin[5] = 19;
        this.pinFrameOrigin[6] = 0;
        this.pinFrameOrigin[7] = 0;
        this.pinFrameOrigin[8] = 19;
        this.pinFrameOrigin[9] = 0;
        this.pinFrameOrigin[10] = 38;
        this.pinFrameOrigin[11] = 0;
        this.pinFrameOrigin[12] = 38;
        this.pinFrameOrigin[13] = 19;
        this.pinFrameOrigin[14] = 38;
        this.pinFrameOrigin[15] = 38;
        this.pinSpriteOffset[0] = 0;
        this.pinSpriteOffset[1] = -655360;
        this.pinSpriteOffset[2] = 655360;
        this.pinSpriteOffset[3] = -655360;
        this.pinSpriteOffset[4] = 655360;
        this.pinSpriteOffset[5] = 0;
        this.pinSpriteOffset[6] = 655360;
        this.pinSpriteOffset[7] = 655360;
        this.pinSpriteOffset[8] = 0;
        this.pinSpriteOffset[9] = 655360;
        this.pinSpriteOffset[10] = -655360;
        this.pinSpriteOffset[11] = 655360;
        this.pinSpriteOffset[12] = -655360;
        this.pinSpriteOffset[13] = 0;
        this.pinSpriteOffset[14] = -655360;
        this.pinSpriteOffset[15] = -655360;
    }

    /**
     * Turns the stopped meter into forward speed and adds aim error. Lower power is faster: (1.0 −
     * power + 30000)·4, times (throwPower + 20) / 2, divided by (ballWeight + 40) / 4, both
     * integer divisions, then negated, clamped to −380000..−150000 and cut to 60%, giving
     * −228000..−90000.
     */
    private void computeThrowSpeed() {
        // The error grows as accuracy falls below 9 and is five times larger unless the throw was
        // low (64); ballVelX moves by −1, 0 or +1 times it.
        int n = (9 - this.stats.accuracy) * (Math.abs(this.canvas.random.nextInt()) % 16384);
        if (this.powerResult != 64) {
            n *= 5;
        }
        this.ballVelX += (Math.abs(this.canvas.random.nextInt()) % 3 - 1) * n;
        // Example: power 20000, throwPower 5 and ballWeight 8 give 75536·4 = 302144, times 12 and
        // divided by 12, negated to −302144 inside the clamp, so ballVelZ ends at −181286.
        this.ballVelZ = 65536 - this.power;
        this.ballVelZ = (this.ballVelZ + 30000) * 4;
        this.ballVelZ *= (this.stats.throwPower + 20) / 2;
        this.ballVelZ /= (this.stats.ballWeight + 40) / 4;
        this.ballVelZ *= -1;
        if (this.ballVelZ > -150000) {
            this.ballVelZ = -150000;
        }
        if (this.ballVelZ < -380000) {
            this.ballVelZ = -380000;
        }
        this.ballVelZ = this.ballVelZ * 60 / 100;
    }

    /**
     * Must run before a human's key, update or scoring paths, which read stats.
     */
    public final void setStats(final SaveData stats) {
        this.stats = stats;
    }

    /**
     * Scoring used on canvas screen 38 instead of scoreThrow: it counts strikes and spares by
     * rollIndex parity alone, writes nothing into rolls, and always shows the plain count banner.
     * n is the number of pins left standing; 7 standing at the start with 3 left gives pinsKnocked
     * 4.
     */
    private void scoreFrame(final int n) {
        this.pinsKnocked = 0;
        this.resultKind = 5;
        if (n == 0) {
            if (this.rollIndex % 2 == 0) {
                ++this.strikeCount;
                ++this.stats.strikes;
                this.bonusCounter = 3;
            } else {
                ++this.spareCount;
                ++this.stats.spares;
                this.bonusCounter = 2;
            }
        } else if (n == this.pinsStanding || (this.pinDown[0] && n > 1)) {
            --this.bonusCounter;
        }
        if (this.bonusCounter < 0) {
            this.bonusCounter = 0;
        }
        this.resultTimer = 393216;
        if (this.tableState == 48 && !this.cpuControlled) {
            this.tableState = 16;
            this.tableProgress = 65536;
            if (220 - this.tableOffsetY < this.canvas.pinTableImage.getHeight()) {
                this.tableOffsetY = 220 - this.canvas.pinTableImage.getHeight();
            }
        }
        this.scoreBarSlide = 65536;
        this.waitTimer = 327680;
        this.state = 20;
        if (n != this.pinsStanding) {
            this.pinsKnocked = 10 - n - (10 - this.pinsStanding);
            this.canvas.markPinKey(this.pinsKnocked);
        } else {
            this.canvas.markPinKey(0);
        }
        boolean fullRack;
        // The next ball re-racks after ten knocked or after a second ball, and a first-ball ten
        // skips the second slot.
        if (this.pinsKnocked != 10 && this.rollIndex % 2 != 1) {
            fullRack = false;
        } else {
            if (this.pinsKnocked == 10 && this.rollIndex % 2 == 0) {
                ++this.rollIndex;
            }
            fullRack = true;
        }
        this.startTurn(fullRack, n);
    }

    /**
     * Scores one ball with n pins left standing: picks the banner, updates the strike, spare and
     * split counts, stores the pins in rolls, adds bonuses to earlier frames, and either sets up
     * the next ball through startTurn or ends the game.
     */
    private void scoreThrow(final int n) {
        this.pinsKnocked = 0;
        this.resultKind = 5;
        if (n == 0) {
            // Clearing the deck counts as a spare only on an odd index other than 20, and not on
            // 19 after a strike on 18, where the deck was re-racked; every other clear is a
            // strike.
            if (this.rollIndex % 2 != 0 && this.rollIndex != 20 && (this.rolls[this.rollIndex - 1] != 10 || this.rollIndex != 19)) {
                ++this.spareCount;
                ++this.stats.spares;
                if (!this.practiceMode) {
                    this.resultKind = 2;
                }
                this.bonusCounter = 2;
            } else {
                ++this.strikeCount;
                ++this.stats.strikes;
                if (!this.practiceMode) {
                    this.resultKind = 1;
                }
                this.bonusCounter = 3;
            }
        } else if (n == this.pinsStanding) {
            if (!this.practiceMode) {
                this.resultKind = 3;
            }
            --this.bonusCounter;
        } else if (this.pinDown[0] && n > 1) {
            boolean split = false;
            if ((this.pinDown[4] && !this.pinDown[3] && !this.pinDown[5]) || (this.pinDown[7] && !this.pinDown[6] && !this.pinDown[8]) || (this.pinDown[7] && !this.pinDown[6] && !this.pinDown[9]) || (this.pinDown[8] && !this.pinDown[6] && !this.pinDown[9]) || (this.pinDown[8] && !this.pinDown[7] && !this.pinDown[9])) {
                split = true;
            }
            if (split && this.rollIndex % 2 == 0) {
                ++this.splitCount;
                ++this.stats.splits;
                if (!this.practiceMode) {
                    this.resultKind = 4;
                }
            }
            --this.bonusCounter;
        }
        if (this.bonusCounter < 0) {
            this.bonusCounter = 0;
        }
        this.resultTimer = 393216;
        if (this.tableState == 48 && !this.cpuControlled) {
            this.tableState = 16;
            this.tableProgress = 65536;
            if (220 - this.tableOffsetY < this.canvas.pinTableImage.getHeight()) {
                this.tableOffsetY = 220 - this.canvas.pinTableImage.getHeight();
            }
        }
        this.scoreBarSlide = 65536;
        this.waitTimer = 327680;
        this.state = 20;
        if (n != this.pinsStanding) {
            this.pinsKnocked = 10 - n - (10 - this.pinsStanding);
            // Only a ball that knocks pins writes its slot; a miss leaves the 0 from resetGame.
            this.rolls[this.rollIndex] = this.pinsKnocked;
            this.canvas.markPinKey(this.pinsKnocked);
        } else {
            this.canvas.markPinKey(0);
        }
        // add bonus pins to earlier strikes and spares
        final int n2 = this.rollIndex / 2;
        // The third ball of the tenth frame adds no bonus.
        if (this.rollIndex != 20) {
            if (this.rollIndex % 2 == 1) {
                if (n2 > 0 && this.rolls[(n2 - 1) * 2] == 10) {
                    this.rolls[(n2 - 1) * 2 + 1] += this.pinsKnocked;
                }
            } else if (n2 > 0 && this.rolls[(n2 - 1) * 2] + this.rolls[(n2 - 1) * 2 + 1] >= 10) {
                this.rolls[(n2 - 1) * 2 + 1] += this.pinsKnocked;
                if (n2 > 1 && this.rolls[(n2 - 2) * 2] == 10 && this.rolls[(n2 - 1) * 2] == 10) {
                    this.rolls[(n2 - 2) * 2 + 1] += this.pinsKnocked;
                }
            }
        }
        if ((this.pinsKnocked == 10 || this.rollIndex % 2 == 1) && !this.practiceMode) {
            // Tenth frame: a strike on 18 or 19 re-racks. On 19, a spare or a strike plus more
            // earns ball 20, re-racked only when the two balls total exactly 10, and an open tenth
            // finishes the game.
            if (this.rollIndex == 18 || this.rollIndex == 19) {
                if (this.pinsKnocked == 10) {
                    this.startTurn(true, n);
                } else if (this.rollIndex == 19) {
                    if (this.pinsKnocked + this.rolls[this.rollIndex - 1] >= 10) {
                        this.startTurn(this.pinsKnocked + this.rolls[this.rollIndex - 1] == 10, n);
                    } else {
                        this.gameFinished = true;
                    }
                } else {
                    this.startTurn(false, n);
                }
            } else if (this.rollIndex == 20) {
                this.gameFinished = true;
            } else {
                // Frames 1..9: a first-ball strike skips the second index.
                if (this.pinsKnocked == 10 && this.rollIndex % 2 == 0) {
                    ++this.rollIndex;
                }
                this.startTurn(true, n);
            }
        } else if (this.rollIndex == 20) {
            this.gameFinished = true;
        } else {
            // After an open first ball, or any practice ball, the next ball faces the pins still
            // standing.
            this.startTurn(false, n);
        }
    }

    /**
     * Advances everything by step n: first the state's timers and controls, then the pin table
     * slide, then the ball in its current phase. Ball movement, settling and the result timers run
     * in the final ballPhase switch, not in the state switch.
     */
    public final void update(final int n) {
        // A low throw cannot curve, since curve is zeroed before each update.
        if (this.powerResult == 64) {
            this.curve = 0;
        }
        switch (this.state) {
            case 1: {
                // The intro sweeps cameraX from 60.0 to 0 over 1.0 of time, and state 2 then waits
                // half as long.
                this.introTimer -= n;
                this.cameraX = (this.canvas.ballMode ? 0 : (60 * this.introTimer));
                if (!this.scoreBarShown) {
                    this.cameraY = -25 * this.introTimer;
                }
                if (this.introTimer < 0) {
                    this.cameraX = 0;
                    if (!this.scoreBarShown) {
                        this.cameraY = 0;
                    }
                    this.state = 2;
                    this.introTimer = 65536;
                    if (this.tableState == 48 && !this.cpuControlled) {
                        this.tableState = 16;
                        this.tableProgress = 65536;
                    }
                }
                break;
            }
            case 2: {
                this.introTimer -= n << 1;
                if (this.introTimer < 0) {
                    // This happens only before the first roll. A human outside gameState 48 gets a
                    // random message (strings 191..198, or 101..103 plus 10 per opponent above 1) and
                    // the sliding panel; two-player games skip the panel.
                    if (this.rollIndex == 0 && this.canvas.gameState != 64) {
                        if (!this.cpuControlled && this.canvas.gameState != 48) {
                            if (this.rollIndex == 0) {
                                this.messageId = Math.abs(this.canvas.random.nextInt()) % 2;
                                if (this.messageId == 0) {
                                    this.messageId = Math.abs(this.canvas.random.nextInt()) % 8;
                                    this.messageId = this.messageId + 191;
                                } else {
                                    this.messageId = Math.abs(this.canvas.random.nextInt()) % 3;
                                    this.messageId = this.messageId + 101 + (this.canvas.bowlers[0].stats.opponent - 1) * 10;
                                }
                                this.message = this.canvas.getString(this.messageId);
                            }
                            // Canvas screen 29 shows the opponent card (state 7) first; others go
                            // straight to the message panel.
                            this.state = ((!this.cpuControlled && this.canvas.screenId == 29) ? 7 : 3);
                        } else {
                            this.state = (this.canvas.ballMode ? 8 : 5);
                        }
                        // With canvas.singleBowler false the panel slides in; with it true, the
                        // state chosen above is replaced by 8 or 5, and slideState 64 marks that
                        // no panel is shown.
                        if (!this.canvas.singleBowler) {
                            this.slideState = 16;
                            this.slideProgress = 65536;
                            break;
                        }
                        this.slideState = 64;
                        this.slideProgress = 0;
                        this.state = (this.canvas.ballMode ? 8 : 5);
                        break;
                    }
                    this.state = (this.canvas.ballMode ? 8 : 5);
                }
                break;
            }
            case 3: {
                // The panel slides in over 1.0 and rests until a key, or for the CPU another 1.0,
                // starts the slide out, which ends in state 5 or 8.
                this.slideProgress -= n;
                if (this.slideProgress < 0) {
                    if (this.slideState == 16) {
                        this.slideState = 48;
                        this.slideProgress = 65536;
                    }
                    if (this.slideState == 32) {
                        this.slideState = 64;
                        this.state = (this.canvas.ballMode ? 8 : 5);
                    }
                }
                if (this.cpuControlled && this.slideProgress < 0 && this.slideState == 48) {
                    this.slideProgress = 65536;
                    this.slideState = 32;
                }
                break;
            }
            case 4: {
                if (this.portraitState == 1) {
                    this.portraitProgress -= n;
                    if (this.portraitProgress < 0) {
                        this.portraitState = 2;
                        this.portraitProgress = 0;
                    }
                    break;
                }
                if (this.portraitState == 2) {
                    this.portraitProgress += n;
                    if (this.portraitProgress > 65536) {
                        this.portraitState = 0;
                        this.portraitProgress = 65536;
                        this.state = (this.canvas.ballMode ? 8 : 5);
                        if (!this.cpuControlled) {
                            this.tableState = 16;
                            this.tableProgress = 65536;
                        }
                    }
                }
                break;
            }
            case 5: {
                // At rollIndex 10 with halftimePending set, the mid-game message shows once in
                // state 25 before the wait. It is 104 when bowlers[0] trails, else 105, plus 10
                // per opponent above 1.
                if (this.rollIndex == 10 && this.halftimePending) {
                    if (this.rollIndex == 10) {
                        this.messageId = (this.canvas.bowlers[0].totalScore < this.canvas.bowlers[1].totalScore ? 104 : 105) + (this.canvas.bowlers[0].stats.opponent - 1) * 10;
                        this.message = this.canvas.getString(this.messageId);
                    } else if (this.rollIndex == 20) {
                        this.messageId = (this.canvas.bowlers[0].totalScore < this.canvas.bowlers[1].totalScore ? 106 : 107) + (this.canvas.bowlers[0].stats.opponent - 1) * 10;
                        this.message = this.canvas.getString(this.messageId);
                    }
                    this.halftimePending = false;
                    this.state = 25;
                    this.slideState = 16;
                    this.slideProgress = 65536;
                    break;
                }
                // The pre-throw wait runs down here, and handleKey can end it sooner.
                this.waitTimer -= n;
                if (this.waitTimer <= 0) {
                    this.state = 6;
                }
                break;
            }
            case 6: {
                // The score bar slides at 2n to 1.0, moving the board down off screen, before
                // placing starts.
                if (this.scoreBarSlide < 65536) {
                    this.scoreBarSlide += n << 1;
                    if (this.scoreBarSlide > 65536) {
                        this.scoreBarSlide = 65536;
                    }
                    break;
                }
                this.state = 8;
                break;
            }
            case 8: {
                // The prompt is on for 25000 of every 50000 of stateTimer. It stays off while
                // canvas.helpOn is set and menuPick is 0.
                this.blinkOn = ((int) this.canvas.stateTimer % 50000 < 25000);
                if (this.canvas.helpOn && this.canvas.menuPick == 0) {
                    this.blinkOn = false;
                }
                if (this.tableState == 48 && !this.cpuControlled) {
                    this.tableState = 16;
                    this.tableProgress = 65536;
                }
                // With the score bar hidden, the camera eases toward y −25.0 by n·4 of the gap per
                // update.
                if (!this.scoreBarShown && this.cameraY > -1638400) {
                    this.cameraY += FixedMath.mul(-1638400 - this.cameraY, n * 4);
                }
                if (this.cpuControlled) {
                    // The CPU's camera closes 15000/65536, about 23%, of the gap to cpuTargetX per
                    // update, with the ball kept at −cameraX; it throws once the gap is under
                    // 1000.
                    this.cameraX += FixedMath.mul(this.cpuTargetX - this.cameraX, 15000);
                    this.ballX = -this.cameraX;
                    if (Math.abs(this.cpuTargetX - this.cameraX) < 1000) {
                        this.launchBall();
                    }
                    break;
                }
                // Held keys move the camera 8.8 and the ball about 14.67 per update, in opposite
                // directions; the ±50.0 camera limit is checked before the step, so one step may
                // pass it.
                if (this.canvas.keyLeftHeld && this.cameraX < 3276800) {
                    this.cameraX += 576716;
                    this.ballX -= 961194;
                }
                if (this.canvas.keyRightHeld && this.cameraX > -3276800) {
                    this.cameraX -= 576716;
                    this.ballX += 961194;
                }
                break;
            }
            case 9: {
                // On fire, the stats reroll powerSpeed to 7..21 every fourth update. Otherwise it is 16
                // or 12.
                if (this.stats.onFire) {
                    --this.jitterTimer;
                    if (this.jitterTimer <= 0) {
                        this.jitterTimer = 4;
                        this.powerSpeed = Math.abs(this.canvas.random.nextInt() % 15) + 7;
                    }
                } else {
                    this.powerSpeed = ((this.stats.form > this.canvas.formBandMin) ? 16 : 12);
                }
                if (!this.scoreBarShown && this.cameraY > -1638400) {
                    this.cameraY += FixedMath.mul(-1638400 - this.cameraY, n * 4);
                }
                // aimPhase cycles through 0..196608 (3.0) at 2n per update. drawAimMarks lights
                // one of its three marks per third of the cycle.
                this.aimPhase += n << 1;
                if (this.aimPhase > 196608) {
                    this.aimPhase = 0;
                }
                // Only the size of drift counts, so being on fire and low form both add
                // 1.0·powerSpeed to the sweep rate, and good form adds nothing.
                final int drift = this.stats.onFire ? 32768 : this.stats.form > this.canvas.formBandMin ? 0 : -32768;
                // Sweep step: (10.0 + that)·n·12, reversing at ±130.0. Example for good form with
                // n 4096: 10.0·0.75 = 7.5 per update, about 35 updates from end to end.
                this.ballVelX += FixedMath.mul(this.aimDirection * ((Math.abs(drift) << 1) * this.powerSpeed + 655360), n * 12);
                if (this.ballVelX < -8519680) {
                    this.ballVelX = -8519680;
                    this.aimDirection *= -1;
                }
                if (this.ballVelX > 8519680) {
                    this.ballVelX = 8519680;
                    this.aimDirection *= -1;
                }
                break;
            }
            case 16: {
                // On fire, the stats reroll powerSpeed to 15..23 every second update. Otherwise it is 9
                // or 12, depending on form against canvas.formBandMin.
                if (this.stats.onFire) {
                    --this.jitterTimer;
                    if (this.jitterTimer <= 0) {
                        this.jitterTimer = 2;
                        this.powerSpeed = Math.abs(this.canvas.random.nextInt() % 9) + 15;
                    }
                } else {
                    this.powerSpeed = ((this.stats.form > this.canvas.formBandMin) ? 9 : 12);
                }
                // For the tutorial meter the step divisor is 12 at power 20480 and grows with
                // distance from it. The needle is fastest near 20480 and half as fast at the ends
                // (divisor 24 at 0 and at 65536). After two top bounces it stops, except at
                // screenState 80, where bounces are not counted.
                if (this.canvas.helpOn) {
                    if (this.powerCycles < 2) {
                        // Both steps can run in one update when the first one crosses 20480
                        // downward.
                        if (this.power > 20480) {
                            final int n2 = (this.power - 20480) / 3754 + 12;
                            this.power += this.powerDirection * n * this.powerSpeed / n2;
                        }
                        if (this.power <= 20480) {
                            final int n2 = (20480 - this.power) / 1706 + 12;
                            this.power += this.powerDirection * n * this.powerSpeed / n2;
                        }
                        if (this.power >= 65536) {
                            this.powerDirection *= -1;
                            this.power = 65536;
                            if (this.canvas.screenState != 80) {
                                ++this.powerCycles;
                            }
                        }
                        if (this.power <= 0) {
                            this.power = 0;
                            this.powerDirection *= -1;
                        }
                    }
                    break;
                }
                // Plain meter: power moves n·powerSpeed/20 per update and bounces between 0 and
                // 1.0; with speed 12 and n 4096 that is 2457.
                this.power += this.powerDirection * n * this.powerSpeed / 20;
                if (this.power >= 65536) {
                    this.power = 65536;
                    this.powerDirection *= -1;
                }
                if (this.power <= 0) {
                    this.power = 0;
                    this.powerDirection *= -1;
                }
                break;
            }
            case 18: {
                this.firstContact = true;
                // ballZ drops by n/2 per update, and 20000 below startDepth the roll starts with
                // ballPhase 32.
                this.ballZ -= n >> 1;
                if (this.ballZ < this.startDepth - 20000) {
                    this.state = 19;
                    this.ballPhase = 32;
                    // The CPU's speeds came from launchBall, so only a human throw goes through
                    // computeThrowSpeed here.
                    if (!this.cpuControlled) {
                        this.tableState = 32;
                        this.tableProgress = 65536;
                        this.computeThrowSpeed();
                    }
                    this.canvas.soundManager.play((byte) 1, 1);
                }
                break;
            }
            case 19: {
                this.blinkOn = ((int) this.canvas.stateTimer % 32000 < 22000);
                if (!this.scoreBarShown && this.cameraY > -1638400) {
                    this.cameraY += FixedMath.mul(-1638400 - this.cameraY, n * 4);
                }
                this.shakeX = 0;
                this.shakeY = 0;
                // Shake offsets the camera by shakeTime·32: 1.0 gives 32.0, falling to 0 as
                // shakeTime drains at 4n.
                if (this.shakeTime > 0) {
                    this.shakeTime -= 4 * n;
                    this.shakeX = this.shakeTime << 5;
                    this.shakeY = this.shakeTime << 5;
                }
                break;
            }
            case 25: {
                this.slideProgress -= n;
                if (this.slideProgress < 0) {
                    if (this.slideState == 16) {
                        this.slideState = 48;
                        this.slideProgress = 65536;
                        this.canvas.scrollOffset = 0;
                    }
                    if (this.slideState == 32) {
                        this.slideState = 64;
                        this.state = 5;
                    }
                }
                break;
            }
        }
        // Table slide: 16 ends shown (64) and 32 ends hidden (48), both at 2n.
        switch (this.tableState) {
            case 16: {
                this.tableProgress -= n * 2;
                if (this.tableProgress < 0) {
                    this.tableState = 64;
                }
                break;
            }
            case 32: {
                this.tableProgress -= n * 2;
                if (this.tableProgress < 0) {
                    this.tableState = 48;
                }
                break;
            }
        }
        switch (this.ballPhase) {
            case 32: {
                // The curve acts only on the last stretch of the lane, past ballZ 353894.
                if (this.ballZ > 353894) {
                    this.ballVelX += this.curve;
                }
                this.ballX += FixedMath.mul(this.ballVelX, n);
                this.ballZ -= FixedMath.mul(this.ballVelZ, n);
                // Past ±140.0 the curve is dropped; past ±160.0 the ball stops in the gutter.
                if (this.ballX < -9175040 && !this.inGutter) {
                    if (this.ballX < -10485760) {
                        this.inGutter = true;
                        this.ballX = -10485760;
                        this.ballVelX = 0;
                    }
                    this.curve = 0;
                }
                if (this.ballX > 9175040 && !this.inGutter) {
                    if (this.ballX > 10485760) {
                        this.inGutter = true;
                        this.ballX = 10485760;
                        this.ballVelX = 0;
                    }
                    this.curve = 0;
                }
                // ball reaches the pins: switch to the top view
                if (this.ballZ > 393216) {
                    this.viewMode = 32;
                    this.ballPhase = 48;
                    this.ballX = this.ballX * 40 / 100;
                    this.ballX += 5767168;
                    this.ballY = 14417920;
                    this.ballVelX = this.ballVelX * 100 / 100;
                    this.ballVelZ *= 40;
                    return;
                }
                break;
            }
            case 48: {
                switch (this.state) {
                    case 19: {
                        // Top-view walls at 21.0 and 155.0 stop the ball and mark it in the
                        // gutter.
                        if (this.ballX < 1376256) {
                            this.ballX = 1376256;
                            this.ballVelX = 0;
                            this.inGutter = true;
                            this.curve = 0;
                        }
                        if (this.ballX > 10158080) {
                            this.ballX = 10158080;
                            this.ballVelX = 0;
                            this.inGutter = true;
                            this.curve = 0;
                        }
                        this.stepPhysics(n);
                        if (this.ballY < -589824) {
                            // A pin counts as settled once either of its speeds is exactly 0;
                            // until every pin does, the update returns without scoring.
                            boolean settled = true;
                            int standing = 0;
                            for (int i = 0; i < 10; ++i) {
                                if (this.pinVelocities[i * 2] != 0 && this.pinVelocities[i * 2 + 1] != 0) {
                                    settled = false;
                                }
                                if (!this.pinDown[i]) {
                                    ++standing;
                                }
                            }
                            if (!settled) {
                                return;
                            }
                            this.canvas.soundManager.stopAll();
                            // Canvas screen 38 uses scoreFrame and others scoreThrow; both get the
                            // pins still standing.
                            if (this.canvas.screenId != 38) {
                                this.scoreThrow(standing);
                                return;
                            }
                            this.scoreFrame(standing);
                        }
                        return;
                    }
                    case 20: {
                        this.resultTimer -= n;
                        // When the result ends, gameState 64 shows the pin-key diagram. Ball 19 of
                        // an unfinished game and any even index below 20 continue through
                        // advanceTurn; the rest, a frame's second ball or a strike that already
                        // moved rollIndex to odd, go to state 22.
                        if (this.resultTimer < 0) {
                            if (this.canvas.gameState == 64) {
                                this.resultTimer = 393216;
                                this.state = 23;
                            } else if (this.rollIndex == 19 && !this.gameFinished) {
                                this.advanceTurn();
                            } else if (this.rollIndex != 20 && this.rollIndex % 2 == 0) {
                                this.advanceTurn();
                            } else {
                                this.state = 22;
                            }
                        }
                        // The score bar eases back from off screen to half shown.
                        if (this.scoreBarSlide > 0) {
                            this.scoreBarSlide -= n;
                            if (this.scoreBarSlide < 32768) {
                                this.scoreBarSlide = 32768;
                            }
                        }
                        return;
                    }
                    case 23: {
                        this.resultTimer -= n;
                        if (this.resultTimer < 0) {
                            // After the diagram, the canvas gets command 18 if it reports all keys
                            // pressed; otherwise the stored turn starts.
                            if (this.canvas.isAllKeysPressed()) {
                                this.canvas.onCommand((byte) 18);
                                return;
                            }
                            this.state = 19;
                            this.startTurn(this.pendingReset, this.pendingPins);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }
}
