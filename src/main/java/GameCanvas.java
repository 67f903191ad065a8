/*
 * Runs a bowling game on a fixed 176 × 220 MIDP canvas and drives everything from its own thread
 * in run(). keyPressed and keyReleased only queue events; each loop pass handles the queued
 * events, then queues one tick and one repaint, so game state changes on one thread while paint
 * and tick share the object lock. tick and handleKey branch on currentScreen, and screen 9 (a game
 * in progress) is split further by subScreen and advanced by updateGame, updateTurns and the two
 * BowlingGame objects. Most screen and sub-state switches are deferred through queueScreenArg and
 * queueCommand, so paint can show a loading line before the switch runs. Texts come from a
 * per-language resource, and saveGame writes settings and player progress in the same field order
 * that loadProgress reads them back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Four fields select behaviour and must be kept apart. currentScreen chooses what tick, handleKey
 * and paint do. screenId records the mode or menu a screen was entered from (27, 29, 30, 38 or 39
 * for the game modes, 8 for the menu). subScreen is the sub-state inside screen 9, and gameState
 * is the mode number passed to startGameMode. For example, handleMenuKey looks at screenId, not
 * currentScreen, to decide where confirm leads.
 */
final class GameCanvas extends Canvas implements Runnable {

    /**
     * drawScrollText indexes this by the low four bits of a layout line's flags to fill that
     * line's background. Entries 0 and 1 also give the box fill and border when drawBackground is
     * set. Those four flag bits may therefore only be 0, 1 or 2.
     */
    static final int[] LINE_COLORS = {16777214, 6052961, 14540253};
    /**
     * These are the characters at which layoutText may break a wrapped line; indexOfSeparator
     * searches for them. '_' is handled separately, as a break that disappears from the drawn
     * text.
     */
    static final char[] SEPARATORS = {' ', '-', '/'};
    /**
     * Four star animations around the menu. They are built from starSheet in resource group 4,
     * stepped by tick on screens 8 and 45, and drawn by drawMenuBackground.
     */
    Lane twinkleTopLeft;
    Lane twinkleBottomLeft;
    Lane twinkleTopRight;
    Lane twinkleBottomRight;
    /**
     * run() uses frameDeltaStart twice: first to hold the previous loop's start time, then as the
     * time the current pass took, which decides how long to sleep.
     */
    long frameDeltaStart;
    long lastFrameTime;
    BitmapFont font;
    SaveData player;
    /**
     * Index 0 is always the left or only bowler. Index 1 plays only when singleBowler is false,
     * and activeBowler selects whose turn it is.
     */
    BowlingGame[] bowlers;
    BitmapFont smallFont;
    MenuRoot menuRoot;
    MenuRoot mainMenu;
    /**
     * npc, dudeCharacter, bowlCharacter and rivalCharacter are stat templates that startGameMode
     * hands to BowlingGame.setStats. Only player is written to the record store.
     */
    SaveData npc;
    SaveData dudeCharacter;
    SaveData bowlCharacter;
    SaveData rivalCharacter;
    Random random;
    SaveStore saveStore;
    SoundManager soundManager;
    /**
     * Line table built by layoutText. Slot 0 is the write cursor during layout and the line count
     * afterwards. Line j occupies slots j*3+1 to j*3+3: start index, end index and flags, all
     * referring to lastTextKey. growFrameStack enlarges it.
     */
    int[] frameStack;
    /**
     * Row table built by layoutText. Slot 0 ends as the number of display rows, and slot r+1 holds
     * the index of the first line of row r. A line flagged 0x10000000 joins the current row
     * instead of opening a new one.
     */
    int[] frameIndex;
    /**
     * Holds texts with ids 200 and above, stored at index id − 200 by readStrings. Lower ids are
     * read from the resource on demand by getString.
     */
    String[] texts;
    boolean leaguePlay;
    boolean trainingHelpOn;
    boolean balanceDrifting;
    /**
     * Toggled by a digit sequence typed on the main menu. While it is set, '*' and '#' during a
     * game change scores and states directly, and paint marks the menu with a "C".
     */
    boolean cheatOn;
    /**
     * Stays true until setScreen(8) has built mainMenu once. After that the menu tree is kept and
     * only its labels change.
     */
    boolean buildMenu;
    boolean hardMode;
    boolean helpOn;
    boolean trainingHelpShown;
    boolean keyDownHeld;
    boolean keyLeftHeld;
    boolean keyRightHeld;
    boolean keyUpHeld;
    /**
     * repaintNeeded and awaitingPaint form the deferred-switch handshake. A queued switch sets
     * both; paint draws the loading line and clears awaitingPaint; the next tick clears
     * repaintNeeded and applies pendingScreen or pendingCommand.
     */
    boolean repaintNeeded;
    boolean selectSecond;
    boolean awaitingPaint;
    boolean singleBowler;
    boolean musicPending;
    boolean ballMode;
    /**
     * One flag per pinKeys slot, set by markPinKey. isAllKeysPressed reports when all 21 are set,
     * and startGameMode(64) clears them.
     */
    boolean[] pinKeyDown;
    /**
     * Training phase on screen 40: 0 before the slider, 1 slider running, 2 meter full with form
     * not yet applied, 3 result commentary shown, 4 the last confirm returns to play.
     */
    byte sliderMode;
    byte selectedIndex;
    byte screenId;
    byte subScreen;
    /**
     * Index 0–9 in the language menu's order. loadLanguage maps 1–9 to a resource and any other
     * value to English. pendingLang holds the menu choice until setScreen applies it when leaving
     * screen 7.
     */
    byte langIndex;
    byte currentScreen;
    /**
     * pendingCommand and pendingScreen hold a deferred switch, and 0 means none. Command 0 and
     * screen 0 therefore can never actually be deferred.
     */
    byte pendingCommand;
    byte pendingLang;
    byte pendingScreen;
    byte menuRow;
    byte soundChoice;
    /**
     * Text id of the training result or commentary line. setScreen(42) and the training block in
     * tick choose it.
     */
    int commentaryId;
    int driftTimer;
    /**
     * Digits typed on the main menu, kept as the last six digits multiplied by ten; handleKey
     * shows how it is updated.
     */
    int keyBuffer;
    int activeBowler;
    int lastTextIndex;
    /**
     * On the training screen aiHits and aiMisses are the two balance sides. Each is 1–5 while the
     * slider runs and 0 otherwise, and they also select the frames of the two weight sprites.
     */
    int aiMisses;
    int aiHits;
    /**
     * drawHelp adds this help-page offset to a base text id. On screen 40 it also records how far
     * the help pages have gone (0–5).
     */
    short menuPick;
    /**
     * Clip height from the last drawScrollText call. Scrolling code compares it with 16 px per row
     * to find the lowest allowed scroll offset.
     */
    int textClipHeight;
    int textBoxWidth;
    int tint;
    /**
     * The mode number passed to startGameMode: 16, 32, 48, 64 or 80.
     */
    int gameState;
    /**
     * Chooses the help text page in drawHelp. The value 80 hides help, and 49 freezes updateGame
     * while helpOn is set. setScreen(40) sets it to 64.
     */
    int screenState;
    /**
     * powerState and powerCounter drive the end-of-game sequence in updateGame (states 16 to 112)
     * and the credits scroll (state 128). powerCounter is in 16.16 units.
     */
    int powerState;
    int powerCounter;
    int lastOpponent;
    int[] lanePinOffsets;
    /**
     * Ball indices 0–9 chosen on screen 44. handleKey keeps the two values different.
     */
    int leftPick;
    int rightPick;
    int bowlerStatB;
    /**
     * bowlerStatA–D are the values being edited on the stats screen: ball weight, power, spin and
     * accuracy. savedStatA–C are the saved power, spin and accuracy, which B–D may not drop below.
     * The letters are offset by one, so savedStatA pairs with bowlerStatB.
     */
    int bowlerStatA;
    int savedStatA;
    int savedStatB;
    int savedStatC;
    int bowlerStatC;
    /**
     * Unspent skill points while editing on screen 33. The value is copied from player.skillPoints
     * on entry and written back on confirm.
     */
    int pointsLeft;
    int bowlerStatD;
    int pressedKey;
    /**
     * Vertical offset of the stats list; drawStats translates by its negation, and setScreen(33)
     * resets it to 0.
     */
    int translateY;
    /**
     * Scroll position in pixels of the current scrolling text. It is 0 at the top, negative when
     * scrolled down, and limited below by textClipHeight − 16 × rows.
     */
    int scrollOffset;
    /**
     * On each slider tick leftScore adds aiMisses and rightScore adds aiHits. Their ratio sets
     * tint, and at the end it sets the form gain.
     */
    int leftScore;
    int rightScore;
    int[] timings;
    int[] pinKeys;
    /**
     * Band of form values in 16.16 units, set by computeFormBand. Whether form is inside the band,
     * at or above its top, or at or below its bottom chooses the commentary, the decay rate and
     * onFire.
     */
    int formBandMax;
    int formBandMin;
    /**
     * Fill of the training meter in 16.16 units. Each slider tick adds 20000, and the value is
     * capped at 22 << 16, which is 22 px.
     */
    int trainingMeter;
    Image ballImage;
    Image topViewBall;
    Image backgroundImage;
    Image crossImage;
    Image dartImage;
    Image dartImage2;
    Image arrowImage;
    Image bandTopImage;
    Image bandBottomImage;
    Image meterBack;
    Image meterFill;
    Image pinStripImage;
    Image laneImage;
    Image headerImage;
    Image thirdSplash;
    Image pinTableImage;
    Image pinLightImage;
    Image laneBackground;
    Image lightImage;
    Image floorImage;
    Image splashImage;
    Image menuBottomImage;
    Image menuTopImage;
    Image secondSplash;
    Image[] ballImages;
    Image[] ballImagesSelected;
    Image pinImage;
    Image pinSelectedImage;
    Image pinSpotImage;
    Image pinSpotSelectedImage;
    Image playerIcon;
    Image powerMeterBack;
    Image powerMeterFill;
    Image powerMeterBest;
    Image keyDiagramImage;
    Image keyMarkImage;
    Image spareImage;
    Image splitImage;
    Image strikeImage;
    Image pointerImage;
    Image firstSplash;
    MenuItem optionsMenu;
    /**
     * stateTime counts time since the last onCommand. stateTimer counts time since the last
     * setScreen and drives the splash timeouts.
     */
    long stateTime;
    long stateTimer;
    /**
     * Scratch fields. drawScrollText uses firstVisible and lastVisible first as row indices and
     * then as line indices; layoutText uses them as character indices.
     */
    int firstVisible;
    int lineFlags;
    int lastVisible;
    /**
     * The text that frameStack and frameIndex currently describe. It is compared by reference, so
     * only the same String object skips a new layout.
     */
    String lastTextKey;
    SpriteSheet ballSheet;
    Sprite balanceSprite;
    SpriteSheet frameSheet;
    Sprite rightWeightSprite;
    Sprite leftWeightSprite;
    SpriteSheet pinSprite;
    SpriteSheet starSheet;
    /**
     * Result of the last getString lookup for an id below 200. It is reused while the same id is
     * asked for again.
     */
    String resolvedText;
    String leftName;
    String langMode;
    String langPath;
    String lineText;
    /**
     * Summary texts for the end-of-game screens. onCommand builds them with '^' between lines.
     */
    String leftScoreText;
    String rightScoreText;
    String rightName;
    /**
     * Events for run(): 16 repaint, 32 tick, 48 key press and 64 key release (both carrying an
     * Integer key code), 80 quit. keyPressed and keyReleased add to it from the platform's event
     * thread.
     */
    Vector eventQueue = new Vector(10, 2);
    final GameMIDlet midlet;

    /**
     * Sets the starting state. currentScreen 2 makes the first tick call initObjects, screenId is
     * 8 and both help flags are on. frameStack starts at 122 slots and frameIndex at 40, and both
     * grow later if a text needs more.
     */
    GameCanvas(final GameMIDlet midlet) {
        this.leftName = "";
        this.rightName = "";
        this.musicPending = false;
        this.soundChoice = 0;
        this.currentScreen = 2;
        this.screenId = 8;
        this.singleBowler = false;
        this.leaguePlay = false;
        this.subScreen = 0;
        this.repaintNeeded = false;
        this.pendingScreen = 0;
        this.pendingCommand = 0;
        this.texts = new String[0];
        this.langMode = "";
        this.lastTextIndex = -1;
        this.buildMenu = true;
        this.pointsLeft = 8;
        this.bowlers = new BowlingGame[2];
        this.ballImages = new Image[10];
        this.ballImagesSelected = new Image[10];
        this.timings = new int[20];
        this.lanePinOffsets = new int[10];
        this.screenState = 16;
        this.helpOn = true;
        this.trainingHelpOn = true;
        this.trainingHelpShown = true;
        this.hardMode = false;
        this.lastOpponent = 9;
        this.pinKeys = new int[21];
        this.pinKeyDown = new boolean[21];
        this.balanceDrifting = false;
        this.ballMode = false;
        this.selectSecond = false;
        this.pressedKey = 0;
        this.leftPick = 0;
        this.rightPick = 1;
        this.frameStack = new int[122];
        this.frameIndex = new int[40];
        this.lineFlags = 0;
        this.firstVisible = 0;
        this.lastVisible = 0;
        this.midlet = midlet;
        setFullScreenMode(true);

        // A missing first splash is tolerated: the image stays null and paint skips it.
        try {
            this.firstSplash = Image.createImage("/p/u");
        } catch (Exception ex) {
        }

        this.buildMenu = true;
        // Nothing is pending, so the first tick only clears this flag and then goes on to run
        // initObjects.
        this.repaintNeeded = true;
    }

    /**
     * Creates the default characters, then loadProgress may replace player and the settings.
     * rivalCharacter depends on the loaded hardMode, so it is built afterwards. SaveData takes:
     * name, four stats, five counters, skillPoints, form, ballIndex, opponent, experience, onFire.
     */
    private void initObjects() {
        // Form 10000 is the lowest form that updateTurns and tick allow. The player starts with 8
        // skill points, the same 8 that pointsLeft starts at.
        this.player = new SaveData("Dude", 5, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10000, 0, 1, 0, false);
        this.dudeCharacter = new SaveData("Dude", 4, 8, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        this.bowlCharacter = new SaveData("Bowl", 4, 8, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        this.npc = new SaveData("NPC", 4, 4, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 1, 1, 0, false);

        // loadProgress may set langIndex, pendingLang, the help flags and hardMode, and may
        // replace player. If no valid record exists, the defaults above stay.
        this.saveStore = new SaveStore("Lebowski");
        this.loadProgress();

        // hardMode changes only the rival's form: 32768, which is 0.5 in 16.16, instead of 10000.
        // handleKey's option 23 changes the same field when the setting is toggled later.
        if (this.hardMode) {
            this.rivalCharacter = new SaveData("Dude", 4, 4, 9, 7, 0, 0, 0, 0, 0, 0, 32768, 0, 1, 0, false);
        } else {
            this.rivalCharacter = new SaveData("Dude", 4, 4, 9, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        }

        // Uses the langIndex just loaded from the record, so strings appear in the saved language
        // from the start.
        this.loadLanguage();

        try {
            // The character string is handed to BitmapFont together with the glyph image and data
            // file. If loading throws, the constructor never returns and font stays null.
            this.font = new BitmapFont(Image.createImage("/font/0.png"), "/font/0.dat",
                    "\"!#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df[\\]^_`abcdefghijklmnopqrstuvwxyz\u00a9~{}\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u0105\u00e1\u00e0\u00e2\u00e3\u00e7\u010d\u0107\u010c\u00c7\u00e9\u00e8\u00ea\u011b\u0119\u010f|\u0142\u00a1\u00ed\u00ec\u0130\u0131\u00f1\u00f3\u00f5\u0159\u015b\u0161\u015f\u00da\u00f9\u016f\u00fa\u00fb\u00fd\u017e\u017c\u011f\u00f4\u00ee\u00bf\u00c9\u00c1\u0148\u017a\u0144\u017a\u015e\u00f2\u00c8",
                    (byte) (4));
        } catch (IOException ex) {
        }

        try {
            this.smallFont = new BitmapFont(Image.createImage("/font/1.png"), "/font/1.dat", "0123456789X/.-", (byte) (4));
        } catch (IOException ex) {
        }

        // Builds the language menu for screen 7. Each child's id (0–9) is the langIndex it
        // selects, and the labels are fixed, not translated.
        this.menuRoot = new MenuRoot(this);

        MenuItem item = this.menuRoot.root;

        item.label = getString(225);
        item.addChild(0, 100, "English");
        item.addChild(1, 100, "Deutsch");
        item.addChild(2, 100, "Fran\u00e7ais");
        item.addChild(3, 100, "Espa\u00f1ol");
        item.addChild(4, 100, "Portugu\u00eas");
        item.addChild(5, 100, "Italiano");
        item.addChild(6, 100, "Nederlands");
        item.addChild(7, 100, "\u010ce\u0161tina");
        item.addChild(8, 100, "Polski");
        item.addChild(9, 100, "T\u00fcrk\u00e7e");

        // Starts the cursor on the saved language. elementAt requires langIndex to be within 0–9.
        this.menuRoot.current = (MenuItem) (item.children.elementAt(this.langIndex));
        try {
            this.pointerImage = Image.createImage("/p/ms");
        } catch (Exception ex) {
        }
    }

    /**
     * Must run after initObjects, since computeFormBand reads player. setScreen later relies on
     * soundManager.
     */
    private void initGame() {
        // hideNotify checks soundManager for null because it can be called before this line runs.
        this.soundManager = new SoundManager((byte) (3), (byte) (3));
        // soundChoice is the answer to the sound question (screen 43), either 0 or 3.
        this.soundManager.mode = this.soundChoice;
        // Needs the player from initObjects, because the band depends on player.opponent and
        // player.experience.
        this.computeFormBand();

        this.random = new Random();
        this.random.setSeed(System.currentTimeMillis());
        // Entries 4, 14, 16 and 18 are derived from earlier ones: 18 + 10 = 28, 8 + 10 = 18, then
        // 28 and 38.
        this.timings[0] = 23;
        this.timings[1] = 37;
        this.timings[2] = 18;
        this.timings[3] = 27;
        this.timings[4] = this.timings[2] + 10;
        this.timings[5] = 27;
        this.timings[6] = 13;
        this.timings[7] = 17;
        this.timings[8] = 23;
        this.timings[9] = 17;
        this.timings[10] = 33;
        this.timings[11] = 17;
        this.timings[12] = 8;
        this.timings[13] = 7;
        this.timings[14] = this.timings[12] + 10;
        this.timings[15] = 7;
        this.timings[16] = this.timings[14] + 10;
        this.timings[17] = 7;
        this.timings[18] = this.timings[16] + 10;
        this.timings[19] = 7;

        this.lanePinOffsets[0] = -2;
        this.lanePinOffsets[1] = -5;
        this.lanePinOffsets[2] = 2;
        this.lanePinOffsets[3] = -8;
        // lanePinOffsets[4], [7] and [8] repeat -2, -5 and 2.
        this.lanePinOffsets[4] = this.lanePinOffsets[0];
        this.lanePinOffsets[5] = 5;
        this.lanePinOffsets[6] = -11;
        this.lanePinOffsets[7] = this.lanePinOffsets[1];
        this.lanePinOffsets[8] = this.lanePinOffsets[2];
        this.lanePinOffsets[9] = 8;

        // Both bowlers exist from here on; startGameMode only reconfigures them.
        this.bowlers[0] = new BowlingGame(this);

        this.bowlers[1] = new BowlingGame(this);

        // Makes the first visit to the main menu start the music.
        this.musicPending = true;
        // Each resource group loads in its own call, so a failure in one group leaves only that
        // group's remaining fields null.
        this.loadResources(2);
        this.loadResources(3);
        this.loadResources(4);

        this.loadResources(6);
        this.loadResources(5);
    }

    /**
     * Checks the slots in order and stops at the first one not pressed.
     */
    public final boolean isAllKeysPressed() {
        for (int i = 0; i < 21; i++) {
            if (!this.pinKeyDown[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * name picks a resource group. Any exception silently ends the rest of that group and leaves
     * its remaining fields null.
     */
    private void loadResources(final int name) {
        try {
            switch (name) {
                case 2:
                    this.soundManager.load((byte) 0, "/sfx/music.mid", "audio/midi", (byte) (3));
                    this.soundManager.load((byte) 1, "/sfx/rolling.amr", "audio/amr", (byte) (1));
                    this.soundManager.load((byte) 2, "/sfx/strike.amr", "audio/amr", (byte) (1));
                    laneImage = Image.createImage("/p/hb");
                    ballImage = Image.createImage("/p/a");
                    return;
                case 3:
                    secondSplash = Image.createImage("/p/o");
                    thirdSplash = Image.createImage("/p/i");
                    return;
                case 4:
                    menuTopImage = Image.createImage("/p/mt");
                    menuBottomImage = Image.createImage("/p/mb");
                    // pointerImage may already have been loaded by initObjects; it is loaded again
                    // here.
                    pointerImage = Image.createImage("/p/ms");
                    playerIcon = Image.createImage("/p/1s");
                    starSheet = new SpriteSheet(Image.createImage("/sp/stars.png"), "sp/stars.fss", false);
                    twinkleTopLeft = new Lane(0, 3, 0, 1, starSheet);
                    twinkleBottomLeft = new Lane(8, 11, 9, 2, starSheet);
                    twinkleTopRight = new Lane(4, 7, 6, 3, starSheet);
                    twinkleBottomRight = new Lane(0, 3, 3, 4, starSheet);
                    return;
                case 5:
                    strikeImage = Image.createImage("/p/str");
                    spareImage = Image.createImage("/p/spa");
                    splitImage = Image.createImage("/p/spl");
                    keyDiagramImage = Image.createImage("/p/pyb");
                    keyMarkImage = Image.createImage("/p/pyc");
                    laneBackground = Image.createImage("/p/lbg");
                    floorImage = Image.createImage("/p/ll2");
                    lightImage = Image.createImage("/p/ll");
                    ballSheet = new SpriteSheet(Image.createImage("/sp/b"), "/sp/bf", false);
                    frameSheet = new SpriteSheet(Image.createImage("/sp/n"), "/sp/nf", false);
                    pinSprite = new SpriteSheet(Image.createImage("/sp/p"), "/sp/pf", false);
                    topViewBall = Image.createImage("/p/bt");
                    pinImage = Image.createImage("/p/p");
                    pinSelectedImage = Image.createImage("/p/pi");
                    pinSpotImage = Image.createImage("/p/pp");
                    pinSpotSelectedImage = Image.createImage("/p/ps");
                    headerImage = Image.createImage("/p/ht");
                    pinTableImage = Image.createImage("/p/l");
                    pinStripImage = Image.createImage("/p/e");
                    powerMeterBack = Image.createImage("/p/pb");
                    powerMeterFill = Image.createImage("/p/pb2");
                    dartImage = Image.createImage("/p/da");
                    dartImage2 = Image.createImage("/p/da2");
                    pinLightImage = Image.createImage("/p/ls");
                    powerMeterBest = Image.createImage("/p/pbg");

                    // Ball i is stored at index i but read from file i + 1, so ballImages[0] comes
                    // from "/p/1". The highlighted version adds "s" to the name and is used on the
                    // ball-pick and score screens.
                    for (int i = 0; i < 10; i++) {
                        this.ballImages[i] = Image.createImage("/p/" + (i + 1));
                        this.ballImagesSelected[i] = Image.createImage("/p/" + (i + 1) + "s");
                    }

                    return;
                case 6:
                    backgroundImage = Image.createImage("/p/bb");
                    meterBack = Image.createImage("/p/dm");
                    meterFill = Image.createImage("/p/dp");
                    arrowImage = Image.createImage("/p/ba");
                    bandTopImage = Image.createImage("/p/db1");
                    bandBottomImage = Image.createImage("/p/db2");
                    crossImage = Image.createImage("/p/be");
                    leftWeightSprite = new Sprite(Image.createImage("/p/bm"), 2, 3);
                    rightWeightSprite = new Sprite(Image.createImage("/p/bk"), 2, 3);
                    // drawTraining draws frames 0, 1 and 2 of balanceSprite at the same spot.
                    balanceSprite = new Sprite(Image.createImage("/p/bg"), 3, 1);
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Indices 1–9 follow the language menu order. 0 and every other value fall back to English.
     */
    private void loadLanguage() {
        if (this.langIndex == 1) {
            this.langPath = "/lng/de";
        } else if (this.langIndex == 2) {
            this.langPath = "/lng/fr";
        } else if (this.langIndex == 3) {
            this.langPath = "/lng/es";
        } else if (this.langIndex == 4) {
            this.langPath = "/lng/pt";
        } else if (this.langIndex == 5) {
            this.langPath = "/lng/it";
        } else if (this.langIndex == 6) {
            this.langPath = "/lng/nl";
        } else if (this.langIndex == 7) {
            this.langPath = "/lng/cz";
        } else if (this.langIndex == 8) {
            this.langPath = "/lng/pl";
        } else if (this.langIndex == 9) {
            this.langPath = "/lng/tr";
        } else {
            this.langPath = "/lng/en";
        }

        // Replaces the texts entries for ids 200 and up. getString later reads lower ids from
        // langPath, so langPath must be set before any low-id lookup.
        this.readStrings(new DataInputStream(this.getClass().getResourceAsStream(this.langPath)));
        // langMode replaces the "$LANGUAGE$" token in getString.
        this.langMode = "multi";
    }

    /**
     * Always returns true, and loadSave ignores the result.
     */
    private boolean setPlayer(final String name, final int statA, final int statB, final int statC, final int statD, final int extraStat1, final int extraStat2, final int extraStat3, final int extraStat4, final int extraStat5, final int skillPoints, final int form, final int ballIndex, final int opponent, final int experience, final boolean onFire) {
        this.player = new SaveData(name, statA, statB, statC, statD, extraStat1, extraStat2, extraStat3, extraStat4, extraStat5, skillPoints, form, ballIndex, opponent, experience, onFire);

        return true;
    }

    /**
     * Sets the sub-state of screen 9 (kept in subScreen) and restarts stateTime. Commands 16
     * and 18 first build summary text, using '^' as the line break for drawScrollText.
     */
    final void onCommand(final byte name) {
        switch (name) {
            case 3:
                // Pausing stops the sound and leaves the bowler's state as it is.
                this.soundManager.stop();

                break;
            case 16:
                // With singleBowler only bowlers[0] has a game, so only the left text is built.
                if (this.singleBowler) {
                    this.leftScoreText = getString(241) + " " + this.bowlers[0].totalScore + "^" + getString(244) + " " + this.bowlers[0].strikeCount + "^" + getString(245) + " " + this.bowlers[0].spareCount + "^" + getString(246) + " " + this.bowlers[0].splitCount;
                } else {
                    this.leftScoreText = getString(241) + " " + this.bowlers[0].totalScore + "^" + getString(244) + " " + this.bowlers[0].strikeCount + "^" + getString(245) + " " + this.bowlers[0].spareCount + "^" + getString(246) + " " + this.bowlers[0].splitCount;
                    this.rightScoreText = getString(241) + " " + this.bowlers[1].totalScore + "^" + getString(244) + " " + this.bowlers[1].strikeCount + "^" + getString(245) + " " + this.bowlers[1].spareCount + "^" + getString(246) + " " + this.bowlers[1].splitCount;
                }

                break;
            case 18:
                // For the screen-38 mode the summary shows rollIndex, strikes and spares, instead
                // of total score and splits.
                this.leftScoreText = getString(269) + ": " + this.bowlers[0].rollIndex + "^" + getString(244) + " " + this.bowlers[0].strikeCount + "^" + getString(245) + " " + this.bowlers[0].spareCount;

                break;
            default:
                break;
        }

        // Any byte is accepted here. paint, handleKey and updateGame react only to the values they
        // list, so any other value leaves screen 9 cleared and ignoring keys.
        this.subScreen = name;
        this.stateTime = 0;
    }

    /**
     * With r true the command is only recorded: repaintNeeded and awaitingPaint make paint show
     * the loading line, and the tick after that calls back here with r false. With r false the
     * command runs now and any pending command is dropped. Example: queueCommand(16, true) leads
     * to paint, then tick, then queueCommand(16, false), which calls onCommand(16).
     */
    private void queueCommand(final byte b, final boolean r) {
        if (r) {
            this.pendingCommand = b;
            this.repaintNeeded = true;
            this.awaitingPaint = true;
        } else {
            this.pendingCommand = 0;
            this.repaintNeeded = false;
            this.onCommand(b);
        }
    }

    /**
     * Always sets repaintNeeded. When nothing is pending, the next tick merely clears it, but a
     * paint that comes before that tick draws the loading line instead of the new screen.
     */
    final void setScreen(final byte name) {
        this.repaintNeeded = true;

        switch (name) {
            case 8:
                this.screenId = 8;

                // The tree is built once, in the language current at that moment.
                // refreshMenuLabels later updates only the options labels.
                if (this.buildMenu) {
                    this.mainMenu = new MenuRoot(this);

                    MenuItem root = this.mainMenu.root;

                    root.label = getString(200);

                    // The first value is the item id that handleKey compares with
                    // mainMenu.current.id. The second value is passed through to MenuItem
                    // unchanged.
                    root.addChild(10, 1, getString(201));
                    root.addChild(12, 1, getString(253));
                    root.addChild(13, 1, getString(204));
                    root.addChild(19, 19, getString(205));
                    root.addChild(24, 1, getString(206));

                    this.mainMenu.current = root.getChild(10);

                    MenuItem element = root.getChild(10);

                    element.addChild(27, 27, getString(230));
                    element.addChild(29, 29, getString(232));
                    element.addChild(28, 1, getString(231));
                    element.addChild(44, 44, getString(233));

                    final MenuItem menuItem = root.getChild(12);

                    // Exactly one of the three sound labels is added, matching the mode.
                    // handleKey's cycling never leaves the mode at 2.
                    if (this.soundManager.mode == 0) {
                        menuItem.addChild(21, 21, getString(207));
                    }
                    if (this.soundManager.mode == 1) {
                        menuItem.addChild(21, 21, getString(208));
                    }
                    if (this.soundManager.mode == 3) {
                        menuItem.addChild(21, 21, getString(209));
                    }

                    if (this.helpOn == false) {
                        menuItem.addChild(22, 22, getString(254));
                    }
                    if (this.helpOn == true) {
                        menuItem.addChild(22, 22, getString(255));
                    }

                    if (this.hardMode == false) {
                        menuItem.addChild(23, 23, getString(259));
                    }
                    if (this.hardMode == true) {
                        menuItem.addChild(23, 23, getString(260));
                    }

                    // Entry 47 is a submenu holding 46 (edit stats) and 45 (reset progress).
                    menuItem.addChild(47, 1, getString(232));

                    this.optionsMenu = menuItem;

                    final MenuItem menuItem1 = this.optionsMenu.getChild(47);

                    menuItem1.addChild(46, 46, getString(268));
                    menuItem1.addChild(45, 45, getString(267));

                    final MenuItem menuItem2 = root.getChild(13);

                    menuItem2.addChild(14, 14, getString(248));
                    menuItem2.addChild(15, 15, getString(231));
                    menuItem2.addChild(16, 16, getString(216));
                    menuItem2.addChild(17, 17, getString(268));
                    menuItem2.addChild(18, 18, getString(253));

                    final MenuItem menuItem3 = element.getChild(28);

                    menuItem3.addChild(38, 38, getString(214));
                    menuItem3.addChild(39, 39, getString(215));

                    final MenuItem menuItem4 = root.getChild(24);

                    menuItem4.addChild(25, 24, getString(210));
                    menuItem4.addChild(26, -1, getString(211));
                    this.buildMenu = false;
                }

                // Music starts once per request. setScreen(9) raises the request again when a game
                // is started from one of the listed screens.
                if (this.musicPending) {
                    this.soundManager.play((byte) 0, 1);

                    this.musicPending = false;
                }

                // Drops the splash references so the images can be collected. Screens 2–6 draw
                // them only when they are not null.
                this.splashImage = null;
                this.firstSplash = null;
                this.secondSplash = null;
                this.thirdSplash = null;

                break;
            case 9:
                // Music stops only when screen 9 is entered from the menu, the stats screen, pin
                // setup or screen 30. musicPending then restarts it on the next return to screen
                // 8.
                if (this.currentScreen == 8 || this.currentScreen == 33 || this.currentScreen == 39 || this.currentScreen == 30) {
                    this.soundManager.stop();
                    this.musicPending = true;
                }

                // Starts at sub-state 1, which paint turns into 2 (play) on its first draw.
                this.queueCommand((byte) 1, false);

                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Text screens always open at the top.
                scrollOffset = 0;

                break;
            case 30:
                // The switch to screen 9 waits for a paint, but startGameMode runs right now, so
                // the bowlers are set up before screen 9 appears.
                queueScreenArg((byte) 9, true);
                startGameMode(48);

                break;
            case 33:
                // Copies the saved stats into the editing fields. The saved values become the
                // lower limits in handleMenuKey, so only points spent during this visit can be
                // taken back.
                translateY = 0;
                menuRow = 1;
                pointsLeft = player.skillPoints;
                bowlerStatA = player.ballWeight;
                bowlerStatB = player.throwPower;
                bowlerStatC = player.spin;
                bowlerStatD = player.accuracy;
                savedStatA = player.throwPower;
                savedStatB = player.spin;
                savedStatC = player.accuracy;

                break;
            case 40:
                this.balanceDrifting = true;
                this.screenState = 64;
                // Each visit adds 100 experience before computeFormBand, so the band is already
                // narrower for this round.
                this.player.experience += 100;
                this.trainingMeter = 0;
                this.tint = 0;
                this.rightScore = 0;
                this.leftScore = 0;
                this.menuPick = 0;

                // trainingHelpOn decides whether help pages (drawHelp) come first. Without it, the slider
                // phase starts at once with both sides at 1.
                if (this.trainingHelpOn) {
                    this.sliderMode = 0;
                    this.aiHits = 0;
                    this.aiMisses = 0;
                    this.trainingHelpShown = true;
                } else {
                    this.sliderMode = 1;
                    this.aiHits = 1;
                    this.aiMisses = 1;
                    this.trainingHelpShown = false;
                }

                // Runs after the experience increase, and saveGame stores the new experience.
                this.computeFormBand();
                this.saveGame();

                break;
            case 42:
                // Three outcomes. When on fire, one of five texts 68–72; with form above the
                // band's bottom, one of 73–74; otherwise 264.
                if (this.player.onFire) {
                    this.commentaryId = 68 + Math.abs(this.random.nextInt()) % 5;
                } else if (this.player.form > this.formBandMin) {
                    this.commentaryId = 73 + Math.abs(this.random.nextInt()) % 2;
                } else {
                    this.commentaryId = 264;
                }

                break;
            default:
                break;
        }

        // Leaving the language menu with a changed choice copies pendingLang into langIndex,
        // saves, and reloads the texts. This runs before currentScreen is replaced, so it still
        // sees the screen being left.
        if (this.currentScreen == 7 && this.pendingLang != this.langIndex) {
            this.langIndex = this.pendingLang;
            this.saveGame();
            this.loadLanguage();
        }

        currentScreen = name;
        stateTimer = 0;
    }

    /**
     * Same handshake as queueCommand, but for a whole screen. tick checks pendingScreen first, so
     * when both are queued the screen switch runs and the command is applied on a following tick.
     */
    private void queueScreenArg(final byte b, final boolean r) {
        if (r) {
            this.pendingScreen = b;
            this.repaintNeeded = true;
            this.awaitingPaint = true;
        } else {
            this.pendingScreen = 0;
            this.repaintNeeded = false;
            this.setScreen(b);
        }
    }

    private void updateTurns() {
        // humanControlled is the inverse of cpuControlled and is refreshed on every update.
        this.bowlers[this.activeBowler].humanControlled = !this.bowlers[this.activeBowler].cpuControlled;

        // Only game modes 16, 32 and 48 have turn logic here; modes 64 and 80 fall through to
        // nothing.
        switch (this.gameState) {
            case 16:
            case 32:
            case 48:
                // With singleBowler only bowlers[0] is set up (see startGameMode). Its finish ends
                // the round, and the active bowler never changes.
                if (this.singleBowler) {
                    if (this.bowlers[0].gameFinished) {
                        this.endRound();
                    } else if (this.bowlers[this.activeBowler].state == 22) {
                        this.bowlers[this.activeBowler].advanceTurn();
                    }
                } else if (this.bowlers[0].gameFinished && this.bowlers[1].gameFinished) {
                    this.endRound();
                } else if (this.bowlers[this.activeBowler].state == 22) {
                    this.bowlers[this.activeBowler].advanceTurn();

                    // A human bowler's progress is saved when that bowler's turn ends, before play
                    // passes on.
                    if (this.bowlers[this.activeBowler].cpuControlled == false) {
                        this.saveGame();
                    }

                    // Turns alternate 0, 1, 0, … for two bowlers.
                    this.activeBowler = (this.activeBowler + 1) % 2;

                    if (!this.bowlers[this.activeBowler].cpuControlled && this.leaguePlay && this.bowlers[this.activeBowler].rollIndex < 20) {
                        // Form decays each time play returns to the human. It keeps 70 % when on
                        // fire, 80 % inside the band, 90 % at or below formBandMin, and stays
                        // unchanged above formBandMax without fire.
                        int percent = 100;

                        if (this.player.onFire) {
                            percent = 70;
                        } else if (this.player.form < this.formBandMax && this.player.form > this.formBandMin) {
                            percent = 80;
                        }

                        // This check comes after the on-fire one, so at or below formBandMin the
                        // rate is 90 % even when on fire.
                        if (this.player.form <= this.formBandMin) {
                            percent = 90;
                        }

                        // Example: form 40000 inside the band 20316–45219 keeps 80 %. 65536 × 80 /
                        // 100 = 52428, and 40000 scaled by 52428 / 65536 gives about 32000.
                        this.player.form = FixedMath.mul(this.player.form, 65536 * percent / 100);

                        // Dropping to formBandMin or below ends the on-fire state.
                        if (this.player.form <= this.formBandMin) {
                            this.player.onFire = false;
                        }

                        // Form never ends below 10000 here.
                        if (this.player.form < 10000) {
                            this.player.form = 10000;
                        }

                        // Experience shrinks by a fifth, so 500 becomes 400. This widens the band
                        // the next time computeFormBand runs.
                        this.player.experience = this.player.experience * 80 / 100;

                        // The bowler waits in state 24 while screen 41 shows the scores.
                        // Confirming there sets state 5 and returns to play.
                        this.bowlers[this.activeBowler].state = 24;
                        setScreen((byte) 41);
                    }
                }
            default:
                break;
        }
    }

    /**
     * Grows when fewer than three slots remain after the cursor in slot 0, which is checked before
     * each triple is written. 30 ints (ten lines) are added, and the old contents, cursor
     * included, are kept.
     */
    private void growFrameStack() {
        if (this.frameStack.length < this.frameStack[0] + 3) {
            final int[] copy = new int[this.frameStack.length];

            System.arraycopy(this.frameStack, 0, copy, 0, this.frameStack.length);
            this.frameStack = new int[this.frameStack.length + 10 * 3];
            System.arraycopy(copy, 0, this.frameStack, 0, copy.length);
            System.gc();
        }
    }

    /**
     * Same rule for the row table, adding 30 entries. Only one entry is written after each check.
     */
    private void growWidthStack() {
        if (this.frameIndex.length < this.frameIndex[0] + 3) {
            final int[] copy = new int[this.frameIndex.length];
            System.arraycopy(this.frameIndex, 0, copy, 0, this.frameIndex.length);
            this.frameIndex = new int[this.frameIndex.length + 30];
            System.arraycopy(copy, 0, this.frameIndex, 0, copy.length);
            System.gc();
        }
    }

    /**
     * Acts only when screenId is 38. pressedKey becomes the slot marked, or −1 when the key is not
     * positive, matches no slot, or every matching slot is already down. Slots are searched in
     * order, so a value listed twice in pinKeys needs two presses, and the first press marks the
     * earlier slot.
     */
    public final void markPinKey(final int keyCode) {
        if (this.screenId == 38) {
            this.pressedKey = -1;
            if (keyCode > 0) {
                for (int i = 0; i < 21; i++) {
                    if (this.pinKeys[i] == keyCode && this.pinKeyDown[i] == false) {
                        this.pinKeyDown[i] = true;
                        this.pressedKey = i;

                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes every occurrence of c. The search restarts at the removal index because the next
     * character has moved there. Example: "a__b" with '_' gives "ab".
     */
    private static String stripChar(String s, final char c) {
        int from = 0;
        int index;

        while ((index = s.indexOf(c, from)) >= 0) {
            s = s.substring(0, index) + s.substring(index + 1);
            from = index;
        }

        return s;
    }

    /**
     * Draws the training screen: background, form meter on the left and balance in the middle.
     * Screens 40 and 42 both use it.
     */
    private void drawTraining(final Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.backgroundImage, 0, 0, 20);

        // crossImage shows before the slider (phase 0) and after the result (phases 3 and 4), but
        // not during phases 1 and 2.
        if (this.sliderMode == 0 || this.sliderMode > 2) {
            g.drawImage(this.crossImage, 77, 53, 20);
        }

        g.drawImage(this.meterBack, 1, 30, 20);

        // Meter rows are scaled from 16.16 values. The fill runs from formBandMax at the top down to
        // formBandMin, and the arrow below marks player.form.
        final int y = 31 + (this.meterBack.getHeight() - 2) * ((65536 - this.formBandMax) * 100 >> 16) / 100;
        final int h = (this.meterBack.getHeight() - 2) * (this.formBandMax - this.formBandMin) >> 16;

        g.setClip(1, y, this.meterBack.getWidth(), h);
        g.drawImage(this.meterFill, 1, 30, 20);
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.bandTopImage, 1 + (this.meterBack.getWidth() >> 1), y, 3);
        g.drawImage(this.bandBottomImage, 1 + (this.meterBack.getWidth() >> 1), y + h, 3);

        // Higher form gives a higher arrow. With the same 102 px meter, form 10000 gives 100 ×
        // 10000 >> 16 = 15, so ph = 30 + 101 − 15 = 116; form 65536 gives 131 − 100 = 31.
        final int ph = 30 + (this.meterBack.getHeight() - 1) - ((this.meterBack.getHeight() - 2) * this.player.form >> 16);

        g.drawImage(this.arrowImage, 1 + (this.meterBack.getWidth() >> 1), ph, 3);
        g.setClip(0, 0, 176, 220);

        this.balanceSprite.drawFrame(g, 88, 133, 0, 17);
        // The weight sprite frames follow the balance sides aiHits and aiMisses, which range 0–5.
        this.leftWeightSprite.drawFrame(g, 83, 133, this.aiHits, 40);
        this.rightWeightSprite.drawFrame(g, 93, 133, this.aiMisses, 36);

        if (this.sliderMode == 1) {
            this.balanceSprite.drawFrame(g, 88, 133, 1, 17);
        }

        // After tick's clamping tint is 0–195, so the colour runs from (60, 50, 40) up to (255,
        // 245, 235).
        g.setColor(60 + this.tint, 50 + this.tint, 40 + this.tint);

        // The fill rises from the icon's bottom by trainingMeter >> 16 px (22 at most), in the tinted
        // colour.
        g.fillRect(88 - (this.balanceSprite.getFrameWidth() >> 1) + 3, 133 + this.balanceSprite.getFrameHeight() - 3 - (this.trainingMeter >> 16), this.balanceSprite.getFrameWidth() - 6, this.trainingMeter >> 16);
        this.balanceSprite.drawFrame(g, 88, 133, 2, 17);
    }

    /**
     * Text ids are a base chosen by screenState plus menuPick: 16 → 5, 17 → 10, 32 → 8, 48 → 11,
     * 49 → 21, 64 → 81. On screen 40 menuPick runs 0–5, giving ids 81–86. Any other state draws an
     * empty text box.
     */
    private void drawHelp(final Graphics g) {
        if (this.screenState == 80) {
            return;
        }

        g.setClip(0, 0, 176, 220);

        // The ball icon is left out on the training screen.
        if (this.ballImages[0] != null && this.currentScreen != 40) {
            g.drawImage(this.ballImages[0], 17, 164, 36);
        }

        String text = "";

        switch (this.screenState) {
            case 16:
                text = getString(5 + this.menuPick);
                break;
            case 17:
                text = getString(10 + this.menuPick);
                break;
            case 32:
                text = getString(8 + this.menuPick);
                break;
            case 48:
                text = getString(11 + this.menuPick);
                break;
            case 49:
                text = getString(21 + this.menuPick);
                break;
            case 64:
                text = getString(81 + this.menuPick);
                break;
            default:
                break;
        }

        this.drawBars(g, text, getString(220), "");
    }

    /**
     * Draws a 32 px bottom strip with a 1 px top edge in another colour. The text is centred at y
     * 205 with anchor 3, which is Graphics HCENTER | VCENTER.
     */
    private void drawLoading(final Graphics g, final String text) {
        g.setClip(0, 0, 176, 220);
        g.setColor(268435454);
        g.fillRect(0, 188, 176, 32);
        g.setColor(1);
        g.fillRect(0, 189, 176, 30);
        this.drawTextLine(g, text, 88, 205, 3);
    }

    /**
     * Centres the menu top and bottom images horizontally and paints the four star lanes at the
     * sides.
     */
    private void drawMenuBackground(final Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.menuTopImage, 88, 5, 17);
        g.drawImage(this.menuBottomImage, 88, 220, 33);
        this.twinkleTopLeft.paint(g, 15, 74);
        this.twinkleBottomLeft.paint(g, 15, 125);
        this.twinkleTopRight.paint(g, 163, 74);
        this.twinkleBottomRight.paint(g, 163, 125);
    }

    /**
     * Draws s word-wrapped inside the current clip, scrolled by translateY (0 or negative). The
     * layout is cached by reference in lastTextKey, so a new String object resets scrollOffset and
     * is laid out again. scrollBar reserves 13 px on the right when the text is taller than the
     * clip. Returns true when at least one line was drawn.
     */
    public final boolean drawScrollText(final Graphics g, final String s, final int translateY, final int anchor, final boolean drawBackground, boolean scrollBar) {
        final int color = g.getColor();

        boolean drawn = false;
        // The clip height is kept in textClipHeight. Key handlers and clampScroll use it for the
        // scroll limit: clip height minus 16 × rows.
        this.textClipHeight = g.getClipHeight();

        if (this.lastTextKey != s) {
            this.scrollOffset = 0;
            this.layoutText(g, s, scrollBar);
        }

        this.lineFlags = 0;
        this.firstVisible = 0;
        this.lastVisible = 0;

        // Rows are 16 px high. When all rows fit in the clip, no bar is drawn and the full width
        // is used; for example, a 32 px clip holds two rows.
        if (16 * this.frameIndex[0] <= this.textClipHeight) {
            scrollBar = false;
        }

        final int leftAx = g.getClipX();
        final int rightAx = g.getClipX() + g.getClipWidth() - (scrollBar ? 13 : 0);
        final int centerTmp = g.getClipWidth() - (scrollBar ? 13 : 0);
        // An odd width is rounded up before halving, so a width of 145 px puts the centre 73 px
        // from the left.
        final int centerAx = g.getClipX() + (((centerTmp & 1) == 1 ? centerTmp + 1 : centerTmp) >> 1);
        // Anchor bits follow Graphics: RIGHT (8) uses the right edge, HCENTER (1) the centre, and
        // anything else the left edge. baseAnchor adds TOP (16).
        final int startAx = ((anchor & 0x8) == 8) ? rightAx : (((anchor & 0x1) == 1) ? centerAx : leftAx);

        int ax = startAx;
        int a = anchor;
        int y = translateY + g.getClipY();
        final int baseAnchor = anchor | 0x10;

        if (drawBackground) {
            g.setColor(LINE_COLORS[0]);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(LINE_COLORS[1]);
            g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(color);
        }

        if (scrollBar) {
            g.setColor(15196826);
            g.drawRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY(), 4, g.getClipHeight() - 1);
            // The thumb height is the clip height squared divided by the content height, and its
            // offset follows the scroll. Example: a 32 px clip with 5 rows (80 px) gives a 12 px
            // thumb, and translateY −16 places it 6 px down.
            final int barHeight = g.getClipHeight() * g.getClipHeight() / (16 * this.frameIndex[0]);
            final int barY = -translateY * g.getClipHeight() / (this.frameIndex[0] * 16);

            g.fillRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY() + barY, 4, Math.max(3, barHeight + 1));
        }

        this.lineFlags = 0;
        // firstVisible becomes the top row and then the line index where that row starts.
        // lastVisible becomes the line index to stop before, one row past the clip, or the total
        // line count when that row does not exist.
        this.firstVisible = Math.abs(translateY / 16);

        if (translateY > 0) {
            this.firstVisible = 0;
        }

        // Starting one row above the first visible row keeps y in step, because each row adds 16
        // before it is drawn.
        if (this.firstVisible > 0) {
            y += 16 * (this.firstVisible - 1);
        }

        this.lastVisible = this.firstVisible + g.getClipHeight() / 16 + 1;
        this.lastVisible = (this.lastVisible <= this.frameIndex[0] && this.lastVisible + 1 <= this.frameIndex[0]) ? this.frameIndex[this.lastVisible + 1] : this.frameStack[0];
        this.firstVisible = this.frameIndex[this.firstVisible + 1];

        for (int i = this.firstVisible; i < this.lastVisible; i++) {
            this.lineFlags = this.frameStack[i * 3 + 3];

            // lines flagged 0x10000000 continue on the previous row
            if ((this.lineFlags & 0x10000000) == 0) {
                y += 16;
            }

            // Positive flags include continuation lines, since 0x10000000 is positive in an int.
            if (this.lineFlags > 0) {
                if ((this.lineFlags & 0xF) > 0) {
                    g.setColor(LINE_COLORS[this.lineFlags & 0xF]);
                    g.fillRect(g.getClipX(), y, g.getClipWidth() - (scrollBar ? 13 : 0), 16);
                }

                // Bits 12–15 set the alignment: 1 left (indented 9 px when flag 0x400000 is set),
                // 2 centre, 3 right. Value 0 uses left alignment only when the base anchor is
                // LEFT; otherwise the previous line's position and anchor carry over.
                switch ((this.lineFlags & 0xF000) >> 12) {
                    case 0:
                        if ((baseAnchor & 0x4) != 4) {
                            break;
                        }
                        // falls through to left alignment
                    case 1:
                        ax = g.getClipX();
                        a = 0x14;

                        if ((this.lineFlags & 0x400000) == 4194304) {
                            ax += 9;
                        }

                        break;
                    case 2:
                        ax = centerAx;
                        a = 0x11;

                        break;
                    case 3:
                        ax = rightAx;
                        a = 0x18;

                        break;
                    default:
                        break;
                }
            } else if (this.lineFlags == 0) {
                a = baseAnchor;
                ax = startAx;
            }

            // The line's text is cut from lastTextKey by its start and end, with '_' markers
            // removed. A line broken at '_' carries flag 0x200000 and gets a '-' appended below.
            this.lineText = stripChar(this.lastTextKey.substring(this.frameStack[i * 3 + 1], this.frameStack[i * 3 + 2]), '_');

            if ((this.lineFlags & 0x200000) == 2097152) {
                this.lineText = this.lineText + '-';
            }

            this.drawTextLine(g, this.lineText, ax, y, a);
            drawn = true;
        }

        g.setColor(color);

        return drawn;
    }

    /**
     * Draws the bottom panel: two lane strips, a two-row text box (158 × 32 at 9, 164) centred
     * with anchor 17 and scrolled by scrollOffset, and soft-key labels on the left and right.
     * Labels are compared by reference, so they are skipped only when the literal "" is passed.
     */
    final void drawBars(final Graphics g, final String textCentered, final String textLeft, final String textRight) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.laneImage, 0, 220 - this.laneImage.getHeight(), 0);
        g.drawImage(this.laneImage, 0, 220 - this.laneImage.getHeight() - 16, 0);
        g.setClip(9, 164, 158, 32);
        this.drawScrollText(g, textCentered, this.scrollOffset, 17, false, true);
        g.setClip(0, 0, 176, 220);

        if (textLeft != "") {
            this.drawTextLine(g, textLeft, 11, 210, 6);
        }

        if (textRight != "") {
            this.drawTextLine(g, textRight, 165, 210, 10);
        }
    }

    /**
     * Draws the stats screen: points left at the bottom, then the name, the icon and four rows
     * inside a 140 px clip shifted up by translateY. The pointer marks menuRow 1–4, with rows 20
     * px apart.
     */
    private void drawStats(final Graphics g) {
        g.setClip(0, 0, 176, 220);
        this.drawTextLine(g, getString(241), 17, 170, 20);
        this.drawTextLine(g, "" + this.pointsLeft, 140, 170, 20);

        g.setClip(0, 30, 176, 140);
        g.translate(0, -this.translateY);

        this.drawTextLine(g, this.player.name, 17, 40, 20);
        g.drawImage(this.playerIcon, 140, 30, 17);

        if (this.menuRow == 1) {
            g.drawImage(this.pointerImage, 15, 71, 24);
        }

        this.drawTextLine(g, getString(237), 17, 70, 20);
        // Ball weight is shown 7 higher than stored, so 0–9 appears as 7–16.
        this.drawTextLine(g, "" + (this.bowlerStatA + 7), 140, 70, 20);

        if (this.menuRow == 2) {
            g.drawImage(this.pointerImage, 15, 91, 24);
        }

        this.drawTextLine(g, getString(238), 17, 90, 20);
        this.drawTextLine(g, "" + this.bowlerStatB, 140, 90, 20);

        if (this.menuRow == 3) {
            g.drawImage(this.pointerImage, 15, 111, 24);
        }

        this.drawTextLine(g, getString(239), 17, 110, 20);
        this.drawTextLine(g, "" + this.bowlerStatC, 140, 110, 20);

        if (this.menuRow == 4) {
            g.drawImage(this.pointerImage, 15, 131, 24);
        }

        this.drawTextLine(g, getString(240), 17, 130, 20);
        this.drawTextLine(g, "" + this.bowlerStatD, 140, 130, 20);
        g.translate(0, this.translateY);
    }

    /**
     * A label of " " makes that side show nothing; otherwise leftName or rightName is put in front
     * of it. Anchors 6 and 10 are LEFT or RIGHT combined with VCENTER.
     */
    private void drawFooter(final Graphics g, final String b, final String c) {
        String s_10 = "";
        String s_11 = "";

        if (!b.equals(" ")) {
            s_10 = leftName;
        }
        if (!c.equals(" ")) {
            s_11 = rightName;
        }

        g.setClip(0, 0, 176, 220);
        this.drawTextLine(g, s_10 + b, 2, 211, 6);
        this.drawTextLine(g, s_11 + c, 174, 211, 10);
    }

    /**
     * Uses the same lane image as drawBars but 22 px lower (242 instead of 220), and draws only
     * the labels.
     */
    final void drawBottomBar(final Graphics g, final String textLeft, final String textRight) {
        g.drawImage(this.laneImage, 0, 242 - this.laneImage.getHeight(), 0);
        g.setClip(0, 0, 176, 220);

        if (textLeft != "") {
            this.drawTextLine(g, textLeft, 11, 210, 6);
        }

        if (textRight != "") {
            this.drawTextLine(g, textRight, 165, 210, 10);
        }
    }

    /**
     * All large text goes through font, with the extra arguments fixed at 0.
     */
    final void drawTextLine(final Graphics graphics, final String string, final int x, final int y, final int anchor) {
        this.font.drawString(graphics, string, x, y, anchor, 0, (byte) (0));
    }

    private void endRound() {
        // finishGame runs for each bowler that played.
        this.bowlers[0].finishGame();

        if (!this.singleBowler) {
            this.bowlers[1].finishGame();
        }

        // subScreen 7 shows the league result and 8 the plain score. powerState 16 with 65536
        // primes the sequence that updateGame runs under command 16.
        this.subScreen = this.screenId == 29 ? (byte) 7 : (byte) 8;
        this.powerState = 16;
        this.powerCounter = 65536;
        this.bowlers[0].rollIndex = 0;
    }

    final String getString(final int number) {
        try {
            if (number >= 200) {
                return this.texts[number - 200];
            }

            if (number != this.lastTextIndex) {
                // The resource is read as: an entry count, one more int that is skipped, then
                // pairs of id and UTF string.
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.langPath));

                // An id that is not found leaves the text "null" and lastTextIndex −1, so the next
                // call searches again.
                this.resolvedText = "null";
                this.lastTextIndex = -1;

                int count = dataInputStream.readInt();

                dataInputStream.readInt();

                int i = 0;

                while (i < count) {
                    final int id = dataInputStream.readInt();
                    String string = dataInputStream.readUTF();

                    if (id != number) {
                        i++;

                        continue;
                    }

                    // replaceText changes only the first occurrence of each token.
                    string = replaceText(string, "$VERSION$", this.midlet.getAppProperty("MIDlet-Version"));
                    string = replaceText(string, "$NAME$", this.midlet.getAppProperty("MIDlet-Name"));
                    string = replaceText(string, "$TYPE$", "K700");
                    string = replaceText(string, "$LANGUAGE$", this.langMode);
                    string = replaceText(string, "$CUSTOMKEY_ACTION$", "'5'");
                    string = replaceText(string, "$CUSTOMKEY_RIGHT$", "'6'");
                    string = replaceText(string, "$CUSTOMKEY_LEFT$", "'4'");

                    int tokenIndex = string.indexOf("@@");

                    if (tokenIndex >= 0) {
                        // "@@nn" embeds the text with id nn
                        do {
                            // Each "@@" must be followed by exactly two digits; "x@@05y" becomes
                            // "x" + getString(5) + "y". The nested call overwrites resolvedText
                            // and lastTextIndex, which is why both are set again from the outer
                            // result afterwards.
                            this.resolvedText = string.substring(0, tokenIndex) + this.getString(Integer.parseInt(string.substring(tokenIndex + 2, tokenIndex + 4))) + string.substring(tokenIndex + 4);
                            string = this.resolvedText;
                            tokenIndex = string.indexOf("@@", tokenIndex + 4);
                        } while (tokenIndex >= 0);
                    } else {
                        this.resolvedText = string;
                    }

                    this.lastTextIndex = number;

                    break;
                }

                dataInputStream.close();
            }
        } catch (Exception ex) {
        }

        return this.resolvedText;
    }

    /**
     * Width in pixels of string in the large font.
     */
    final int measureText(final String string) {
        return this.font.stringWidth(string, 0);
    }

    /**
     * Splits the text into wrapped lines; frameStack holds (start, end, flags) triples.
     */
    private void layoutText(final Graphics g, final String s, final boolean b) {
        // The same String object as last time means the tables are still valid.
        if (this.lastTextKey == s) {
            return;
        }

        this.frameStack[0] = 1;
        this.frameIndex[0] = 2;
        this.frameIndex[1] = 0;
        // Width available for text, 13 px less when a scroll bar may be drawn.
        this.textBoxWidth = g.getClipWidth() - (b ? 13 : 0);
        this.lineFlags = 0;

        int prevFlags = 0;

        this.firstVisible = 0;
        this.lastVisible = 0;

        int lineIndex = 0;
        int i = 0;
        int textWidth = 0;
        // Segments end at '^' or at the end of the string, and each becomes one or more lines.
        int endIndex = s.indexOf('^', 0);

        if (endIndex < 0) {
            endIndex = s.length();
        }

        while (i <= endIndex) {
            int indent = 0;
            final int ii = s.indexOf('|', i + 1);

            // A segment may start with hex flags followed by '|'; for example "2000|Title" centres
            // the segment (alignment 2 in bits 12–15). The '|' counts only if it comes before the
            // segment's end.
            if (ii >= 0 && ii <= endIndex) {
                this.lineFlags = Integer.parseInt(s.substring(i, ii), 16);

                // The first segment never opens a new row, because row 0 is already recorded in
                // frameIndex[1].
                if (i <= 1) {
                    this.lineFlags |= 0x10000000;
                }

                i = ii + 1;
            } else {
                this.lineFlags = 0;

                if (i <= 1) {
                    this.lineFlags |= 0x10000000;
                }
            }

            // Width of the whole segment as drawn, without its '_' markers.
            int lineWidth = this.font.stringWidth(stripChar(s.substring(i, endIndex), '_'), 0);

            // A continuation segment that no longer fits beside the previous segment's width
            // becomes its own row and keeps the previous background colour bits.
            if ((this.lineFlags & 0x10000000) == 268435456 && textWidth > 0 && lineWidth + textWidth > this.textBoxWidth) {
                if ((prevFlags & 0xF) > 0) {
                    this.lineFlags |= prevFlags & 0xF;
                }

                this.lineFlags &= 0xEFFFFFFF;
            }

            // A segment that is too wide is broken at separators and '_' positions. firstVisible
            // is the start of the line being built, lastVisible the next break point, and cursor
            // the position after the last break tried.
            if (lineWidth > this.textBoxWidth) {
                this.firstVisible = i;

                int cursor = this.firstVisible;

                this.lineFlags &= ~0x200000;

                // When a segment starts with '-', its wrapped lines get a 9 px indent through flag
                // 0x400000.
                final int hyphenStart = s.charAt(i) == '-' ? 1 : 0;

                while (cursor <= endIndex) {
                    this.lastVisible = indexOfSeparator(s, cursor, endIndex);

                    final int underscoreIndex = s.indexOf('_', cursor);

                    if (underscoreIndex >= 0 && (underscoreIndex < this.lastVisible || this.lastVisible < 0)) {
                        this.lastVisible = underscoreIndex;
                    }
                    if (this.lastVisible < 0 || this.lastVisible > endIndex) {
                        this.lastVisible = endIndex;
                    }

                    this.lineText = stripChar(s.substring(this.firstVisible, this.lastVisible), '_');

                    // Once the text up to the next break no longer fits, the line ends at cursor
                    // (the previous break), dropping a space just before it, and a new line starts
                    // at cursor. Example: if "aaa bbb ccc" is too wide but "aaa bbb" fits, the
                    // first line is "aaa bbb" and "ccc" starts the next.
                    if ((lineWidth = this.font.stringWidth(this.lineText, 0) + indent) > this.textBoxWidth) {
                        this.growFrameStack();

                        if ((this.lineFlags & 0x10000000) == 0) {
                            this.growWidthStack();
                            this.frameIndex[this.frameIndex[0]++] = lineIndex;
                        }

                        lineIndex++;
                        this.frameStack[this.frameStack[0]++] = this.firstVisible;
                        this.frameStack[this.frameStack[0]++] = cursor - (s.charAt(cursor - 1) == ' ' ? 1 : 0);
                        this.frameStack[this.frameStack[0]++] = this.lineFlags;
                        // Wrapped lines after the first never carry the continuation flag, so each
                        // one opens a new row.
                        this.lineFlags &= 0xEFFFFFFF;
                        this.firstVisible = cursor;

                        if (hyphenStart != 0) {
                            this.lineFlags |= 0x400000;
                            indent = 9;
                        } else {
                            this.lineFlags &= ~0x400000;
                            indent = 0;
                        }
                    }

                    cursor = this.lastVisible + 1;

                    // A break taken at '_' sets flag 0x200000, so the line that ends there is
                    // drawn with a trailing '-'.
                    if (underscoreIndex == this.lastVisible) {
                        this.lineFlags |= 0x200000;
                    } else {
                        this.lineFlags &= ~0x200000;
                    }
                }

                // The rest of the segment, from the last break to its end, becomes the final line.
                this.growFrameStack();

                if ((this.lineFlags & 0x10000000) == 0) {
                    this.growWidthStack();
                    this.frameIndex[this.frameIndex[0]++] = lineIndex;
                }

                lineIndex++;
                this.frameStack[this.frameStack[0]++] = this.firstVisible;
                this.frameStack[this.frameStack[0]++] = endIndex;
                this.frameStack[this.frameStack[0]++] = this.lineFlags;
            } else if (i != endIndex) {
                this.growFrameStack();

                if ((this.lineFlags & 0x10000000) == 0) {
                    this.growWidthStack();
                    this.frameIndex[this.frameIndex[0]++] = lineIndex;
                }

                lineIndex++;
                this.frameStack[this.frameStack[0]++] = i;
                this.frameStack[this.frameStack[0]++] = endIndex;
                this.frameStack[this.frameStack[0]++] = this.lineFlags;
            }

            // Kept for the continuation check on the next segment.
            textWidth = lineWidth;
            i = endIndex + 1;
            endIndex = s.indexOf('^', i);

            if (endIndex < 0) {
                endIndex = s.length();
            }

            prevFlags = this.lineFlags;
        }

        // Turns the cursors into counts: frameStack[0] becomes the number of lines and
        // frameIndex[0] the number of rows. For one short segment, frameStack[0] goes 1 → 4 → 1
        // line and frameIndex[0] goes 2 → 1 row.
        this.frameStack[0] = (this.frameStack[0] - 1) / 3;
        this.frameIndex[0]--;
        this.lastTextKey = s;
        System.gc();
    }

    /**
     * Applies one key code to the current screen. In this code −7 acts as back; −6, −5 and '5'
     * (53) as confirm; −1/'2' and −2/'8' as up and down; −3/'4' and −4/'6' as left and right. The
     * held-direction flags at the end are set unless a branch returned early.
     */
    private void handleKey(final int keyCode) {
        switch (this.currentScreen) {
            // Any key skips the current splash.
            case 4:
                queueScreenArg((byte) 5, true);
                break;
            case 5:
                queueScreenArg((byte) 6, true);
                break;
            case 6:
                queueScreenArg((byte) 8, true);
                break;
            case 7:
                switch (keyCode) {
                    case -2:
                    case 56:
                        this.menuRoot.navigate(0);
                        break;
                    case -1:
                    case 50:
                        this.menuRoot.navigate(1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The chosen language is applied when setScreen leaves screen 7, and the
                        // sound question (screen 43) comes next.
                        this.pendingLang = (byte) this.menuRoot.current.id;
                        queueScreenArg((byte) 43, true);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                int selected = 0;

                // Digit keys 48–57 add a digit to a buffer that was multiplied by ten after the
                // previous digit, so the buffer reads as the recent digits. Reducing modulo 1 000
                // 000 keeps the last six. Matching the fixed six-digit value toggles cheatOn and
                // restarts the buffer. Example: '1' gives 1, stored as 10; '2' then gives 12,
                // stored as 120.
                if (keyCode >= 48 && keyCode <= 57) {
                    this.keyBuffer += keyCode - 48;

                    if (this.keyBuffer > 999999) {
                        this.keyBuffer -= (this.keyBuffer / 1000000) * 1000000;
                    }

                    if (this.keyBuffer == 643810) {
                        this.cheatOn = !this.cheatOn;
                        this.keyBuffer = 0;
                    }

                    this.keyBuffer *= 10;
                }

                // On the options menu the labels are refreshed before the key is handled, so they
                // follow the current language and settings.
                if (this.mainMenu.current.id == 12) {
                    this.refreshMenuLabels();
                }

                switch (keyCode) {
                    case -7:
                        // Back moves to the parent entry. At the top level it moves the cursor to
                        // the first entry under exit instead.
                        if (this.mainMenu.current.parent.parent != null) {
                            this.mainMenu.current = this.mainMenu.current.parent;
                        } else {
                            this.mainMenu.current = this.mainMenu.root.getChild(24);
                            this.mainMenu.current = (MenuItem) this.mainMenu.current.children.elementAt(0);
                        }

                        break;
                    case -6:
                    case -5:
                    case 53:
                        selected = this.mainMenu.navigate(2);

                        break;
                    case -2:
                    case 56:
                        selected = this.mainMenu.navigate(0);

                        break;
                    case -1:
                    case 50:
                        selected = this.mainMenu.navigate(1);

                        break;
                    default:
                        break;
                }

                // selected is what navigate returned; 0 leaves nothing to act on.
                switch (selected) {
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        this.queueScreenArg((byte) selected, true);
                        break;
                    case 21:
                        // Cycles the mode 0 → 1 → 3 → 0, skipping 2. Mode 3 restarts the music, 0
                        // and 1 stop it, and the label changes in place.
                        this.soundManager.mode++;

                        if (this.soundManager.mode == 2) {
                            this.soundManager.mode++;
                        }

                        if (this.soundManager.mode > 3) {
                            this.soundManager.mode = 0;
                        }

                        if (this.soundManager.mode == 0) {
                            this.mainMenu.current.label = getString(207);
                            this.soundManager.stop();
                        }

                        if (this.soundManager.mode == 1) {
                            this.mainMenu.current.label = getString(208);
                            this.soundManager.stop();
                        }

                        if (this.soundManager.mode == 3) {
                            this.soundManager.play((byte) 0, 1);
                            this.mainMenu.current.label = getString(209);
                        }

                        this.saveGame();
                        break;
                    case 22:
                        // This entry switches helpOn and trainingHelpOn together.
                        if (this.helpOn) {
                            this.helpOn = false;
                            this.trainingHelpOn = false;
                            this.mainMenu.current.label = getString(254);
                        } else {
                            this.helpOn = true;
                            this.trainingHelpOn = true;
                            this.mainMenu.current.label = getString(255);
                        }

                        this.saveGame();
                        break;
                    // Also changes rivalCharacter.form at once, so the next game against the rival
                    // uses the new value without a restart.
                    case 23:
                        if (this.hardMode) {
                            this.hardMode = false;
                            this.mainMenu.current.label = getString(259);
                            this.rivalCharacter.form = 10000;
                        } else {
                            this.hardMode = true;
                            this.mainMenu.current.label = getString(260);
                            this.rivalCharacter.form = 32768;
                        }

                        this.saveGame();
                        break;
                    // Quits through run(), which stops the sound and calls midlet.quit.
                    case 24:
                        this.eventQueue.addElement(new GameEvent(80, null));
                        break;
                    case 27:
                        this.queueScreenArg((byte) 9, true);
                        this.startGameMode(16);
                        break;
                    // With skill points to spend, the stats screen opens first, and screenId 29
                    // makes its confirm start the league. Otherwise the league starts directly.
                    case 29:
                        if (this.player.skillPoints > 0) {
                            this.screenId = 29;
                            this.setScreen((byte) 33);
                        } else {
                            this.queueScreenArg((byte) 9, true);
                            this.startGameMode(32);
                        }

                        break;
                    case 33:
                        this.queueScreenArg((byte) 33, true);
                        break;
                    case 38:
                        this.queueScreenArg((byte) 9, true);
                        this.startGameMode(64);
                        break;
                    case 39:
                        this.queueScreenArg((byte) 39, true);
                        this.startGameMode(80);
                        break;
                    case 40:
                        this.queueScreenArg((byte) 40, true);
                        break;
                    // screenId 30 marks the two-player pick; its confirm goes through screen 30,
                    // which starts mode 48. The switch is applied immediately, not deferred.
                    case 44:
                        this.screenId = 30;
                        this.queueScreenArg((byte) 44, false);
                        break;
                    case 45:
                        this.queueScreenArg((byte) 45, false);
                        break;
                    // screenId 8 makes the stats screen's confirm return to the menu instead of
                    // starting a league game.
                    case 46:
                        this.screenId = 8;
                        this.queueScreenArg((byte) 33, false);
                        break;
                    default:
                        break;
                }

                break;
            case 9:
                // When cheatOn is set, '#' (35) and '*' (42) are handled here and never reach the
                // sub-state handling below. '*' in the normal modes ends the game with 100 added
                // for bowler 0 (and 0 for bowler 1 in two-bowler modes). In modes 38 and 39 it
                // shows the summary or the pin setup instead.
                if (this.cheatOn && (keyCode == 35 || keyCode == 42)) {
                    if (keyCode == 42) {
                        if (this.screenId == 38) {
                            this.onCommand((byte) 18);
                        } else if (this.screenId == 39) {
                            this.queueScreenArg((byte) 39, false);
                        } else {
                            this.bowlers[0].totalScore += 100;
                            this.bowlers[0].finishGame();

                            if (this.screenId == 29 || this.screenId == 30) {
                                this.bowlers[1].totalScore = 0;
                                this.bowlers[1].finishGame();
                            }

                            // Jumps straight to the plain score view and primes the end sequence
                            // in the same way endRound does.
                            this.subScreen = 8;
                            this.bowlers[0].ballPhase = 32;
                            this.powerState = 16;
                            this.bowlers[0].state = 1;
                            this.powerCounter = 65536;
                            this.bowlers[0].rollIndex = 9;
                        }
                    }

                    // In mode 38, '#' adds a roll. In the normal modes it adds 100 and ends the
                    // active bowler's turn through state 22, which updateTurns then picks up.
                    if (keyCode == 35) {
                        if (this.screenId == 38 || this.screenId == 39) {
                            if (this.screenId == 38) {
                                this.bowlers[this.activeBowler].rollIndex++;
                            }
                        } else {
                            if (this.bowlers[this.activeBowler].rollIndex < 20) {
                                this.bowlers[0].totalScore += 100;

                                if (this.screenId == 29 || this.screenId == 30) {
                                    this.bowlers[1].totalScore = 0;
                                }

                                this.bowlers[this.activeBowler].state = 22;
                            }

                            return;
                        }
                    }

                    return;
                }

                switch (this.subScreen) {
                    case 2:
                        // Back pauses at once (sub-state 3), and the key is still passed to the
                        // bowler.
                        if (keyCode == -7) {
                            this.queueCommand((byte) 3, false);
                        }

                        this.bowlers[this.activeBowler].handleKey(keyCode);
                        break;
                    case 3:
                        // Confirm resumes play; back moves on to sub-state 4.
                        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                            this.queueCommand((byte) 2, false);
                        }

                        if (keyCode == -7) {
                            this.queueCommand((byte) 4, false);
                        }

                        break;
                    case 4:
                        // −6 leaves to the menu through a deferred switch; back returns to the
                        // pause state.
                        if (keyCode == -6) {
                            this.queueCommand((byte) 0, true);
                            this.queueScreenArg((byte) 8, true);
                        }

                        if (keyCode == -7) {
                            this.queueCommand((byte) 3, false);
                        }

                        break;
                    case 6:
                        if (keyCode == -6 || keyCode == -5 || keyCode == -7) {
                            this.queueCommand((byte) 0, true);
                            this.queueScreenArg((byte) 8, true);
                        }

                        break;
                    case 7:
                        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                            // Confirm pages through the text 16 px at a time until its bottom
                            // shows, and only then moves to the score view (8). Example: a 32 px
                            // clip with 4 rows gives a limit of −32, so the offset goes 0 → −16 →
                            // −32, and the next confirm sets −32 and moves on.
                            int dd = this.textClipHeight - this.frameIndex[0] * 16;

                            if (dd < 0) {
                                if (this.scrollOffset > dd) {
                                    this.scrollOffset -= 16;

                                    return;
                                }
                                this.scrollOffset = dd;
                            }

                            this.queueCommand((byte) 8, false);
                        }

                        break;
                    case 8:
                        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                            // A finished season and the two practice modes return to the menu;
                            // other games go to the summary (16).
                            if (this.powerState == 128 || this.gameState == 80 || this.gameState == 64) {
                                this.queueScreenArg((byte) 8, true);
                            } else {
                                this.queueCommand((byte) 16, false);
                            }
                        }

                        break;
                    case 9:
                        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                            this.queueCommand((byte) 16, false);
                        }

                        if (keyCode == -7) {
                            this.queueCommand((byte) 8, false);
                        }

                        break;
                    case 16:
                        if (keyCode == -7) {
                            this.queueCommand((byte) 8, false);
                        }

                        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                            // In league play (screenId 29) a win moves to the next opponent and
                            // saves. Past lastOpponent (9) the season ends: credits run (powerState
                            // 128), 2 skill points are added and the player's progress resets. A
                            // loss replays the same opponent.
                            if (this.screenId == 29 && this.powerState != 128) {
                                if (this.bowlers[0].totalScore > this.bowlers[1].totalScore) {
                                    this.player.opponent++;
                                    this.saveGame();
                                }

                                if (this.player.opponent > this.lastOpponent) {
                                    this.powerState = 128;
                                    this.powerCounter = 0;
                                    this.bowlers[0].stats.skillPoints += 2;
                                    this.bowlers[0].stats.opponent = 1;
                                    this.bowlers[1].stats.opponent = 1;
                                    this.player.opponent = 1;
                                    this.player.experience = 0;
                                    this.player.form = 10000;
                                    this.player.onFire = false;
                                    this.saveGame();
                                } else {
                                    this.queueScreenArg((byte) 9, true);
                                    this.startGameMode(32);
                                }
                            } else {
                                // While the credits run, confirm first scrolls to the end of the
                                // text, then returns to the menu.
                                if (this.powerState == 128) {
                                    final int pdd = this.textClipHeight - this.frameIndex[0] * 16;

                                    if (pdd < 0) {
                                        if (this.scrollOffset > pdd) {
                                            this.scrollOffset -= 16;
                                        } else {
                                            this.scrollOffset = pdd;
                                            this.queueScreenArg((byte) 8, true);
                                        }
                                    } else {
                                        this.queueScreenArg((byte) 8, true);
                                    }
                                } else {
                                    this.queueScreenArg((byte) 8, true);
                                }
                            }
                        }

                        break;
                    case 18:
                        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                            this.queueScreenArg((byte) 8, true);
                        }

                        break;
                    default:
                        break;
                }

                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Confirm or back leaves the text screens.
                if (keyCode == -7 || keyCode == -5 || keyCode == 53) {
                    queueScreenArg((byte) 8, true);
                }

                break;
            case 33:
                this.handleMenuKey(keyCode);

                break;
            case 39:
                switch (keyCode) {
                    case -7:
                        this.queueScreenArg((byte) 8, true);
                        break;
                    case -6:
                        // −6 starts practice with the pins as set up.
                        this.bowlers[0].startPracticeMode();
                        this.queueScreenArg((byte) 9, true);
                        break;
                    case -5:
                    case 53:
                        this.bowlers[this.activeBowler].pinInPlay[this.selectedIndex] = !this.bowlers[this.activeBowler].pinInPlay[this.selectedIndex];
                        break;
                    case -1:
                        // Up and down jump between indices 0, 1, 3 and 6; left and right step by
                        // one within 0–9.
                        if (this.selectedIndex < 1) {
                            this.selectedIndex = 1;
                        } else if (this.selectedIndex < 3) {
                            this.selectedIndex = 3;
                        } else if (this.selectedIndex < 6) {
                            this.selectedIndex = 6;
                        }

                        break;
                    case -2:
                        if (this.selectedIndex > 5) {
                            this.selectedIndex = 3;
                        } else if (this.selectedIndex > 2) {
                            this.selectedIndex = 1;
                        } else if (this.selectedIndex > 0) {
                            this.selectedIndex = 0;
                        }

                        break;
                    case -3:
                        this.selectedIndex--;

                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                        }

                        break;
                    case -4:
                        this.selectedIndex++;

                        if (this.selectedIndex > 9) {
                            this.selectedIndex = 9;
                        }

                        break;
                    default:
                        break;
                }

                break;
            case 40:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Confirm through '5' or −5 first scrolls through long help text; −6 skips
                        // the scrolling.
                        if (keyCode == 53 || keyCode == -5) {
                            final int dddd = this.textClipHeight - this.frameIndex[0] * 16;

                            if (dddd < 0) {
                                if (this.scrollOffset > dddd) {
                                    this.scrollOffset -= 16;

                                    return;
                                }
                                this.scrollOffset = dddd;
                            }
                        }

                        if (this.trainingHelpShown) {
                            // Help pages go 0→1→2 in phase 0, 2→3→4 in phase 1 and 4→5 in phase 2.
                            // Clearing trainingHelpShown returns control to the slider.
                            if (this.sliderMode == 0 && this.menuPick == 0) {
                                this.menuPick = 1;
                            } else if (this.sliderMode == 0 && this.menuPick == 1) {
                                this.trainingHelpShown = false;
                                this.menuPick = 2;
                            } else if (this.sliderMode == 1 && this.menuPick == 2) {
                                this.menuPick = 3;
                            } else if (this.sliderMode == 1 && this.menuPick == 3) {
                                this.trainingHelpShown = false;
                                this.menuPick = 4;
                            } else if (this.sliderMode == 2 && this.menuPick == 4) {
                                this.trainingHelpShown = false;
                                this.menuPick = 5;
                            }
                        } else {

                            // Phases go 0, then 1 (slider), then 2 (tick computes form and moves
                            // to 3), then 4, then back to play. Confirming in phase 3 turns the
                            // help off for later visits by clearing and saving trainingHelpOn.
                            if (this.sliderMode == 0) {
                                this.sliderMode = 1;
                                this.aiHits = 1;
                                this.aiMisses = 1;

                                if (this.trainingHelpOn) {
                                    this.trainingHelpShown = true;
                                }
                            } else if (this.sliderMode == 1) {
                                this.sliderMode = 2;
                                this.aiHits = 0;
                                this.aiMisses = 0;

                                if (this.trainingHelpOn) {
                                    this.trainingHelpShown = true;
                                }
                            } else if (this.sliderMode == 3) {

                                if (this.trainingHelpOn) {
                                    this.trainingHelpOn = false;
                                    this.trainingHelpShown = false;
                                    this.saveGame();
                                }
                                this.sliderMode = 4;
                            } else if (this.sliderMode == 4) {
                                // State 5 resumes the bowler on screen 9.
                                this.bowlers[this.activeBowler].state = 5;
                                this.queueScreenArg((byte) 9, true);
                            }
                        }

                        break;
                    case -4:
                    case 54:
                        // Right tips the balance: if the hit side is already 1, the miss side
                        // grows instead, capped at 5. The first press also stops the random moves
                        // by clearing balanceDrifting.
                        if (this.sliderMode == 1) {
                            this.balanceDrifting = false;

                            if (this.aiHits == 1) {
                                this.aiMisses++;
                            }

                            this.aiHits = 1;

                            if (this.aiMisses > 5) {
                                this.aiMisses = 5;
                            }
                        }

                        break;
                    case -3:
                    case 52:
                        if (this.sliderMode == 1) {
                            this.balanceDrifting = false;

                            if (this.aiMisses == 1) {
                                this.aiHits++;
                            }

                            this.aiMisses = 1;

                            if (this.aiHits > 5) {
                                this.aiHits = 5;
                            }
                        }

                        break;
                    default:
                        break;
                }

                break;
            case 41:
                // Confirm leaves the score screen. '5' and −5 scroll first as on screen 40, then
                // the turn resumes with state 5.
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    if (keyCode == 53 || keyCode == -5) {
                        final int ddddd = this.textClipHeight - this.frameIndex[0] * 16;

                        if (ddddd < 0) {
                            if (this.scrollOffset > ddddd) {
                                this.scrollOffset -= 16;

                                return;
                            }
                            this.scrollOffset = ddddd;
                        }

                    }

                    this.queueScreenArg((byte) 9, false);
                    this.bowlers[this.activeBowler].state = 5;
                } else if (keyCode == -7) {
                    // Back shows the commentary when form is above the band's bottom or help is
                    // off. Otherwise the training screen opens with its help shown.
                    if (this.player.form > this.formBandMin || !this.trainingHelpOn) {
                        this.queueScreenArg((byte) 42, true);
                    } else {
                        this.trainingHelpShown = true;
                        this.queueScreenArg((byte) 40, true);
                    }
                }

                break;
            case 42:
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    if (keyCode == 53 || keyCode == -5) {
                        final int dddddd = this.textClipHeight - this.frameIndex[0] * 16;

                        if (dddddd < 0) {
                            if (this.scrollOffset > dddddd) {
                                this.scrollOffset -= 16;

                                return;
                            }
                            this.scrollOffset = dddddd;
                        }

                    }

                    // Above the band's bottom, play resumes; otherwise training follows at once,
                    // without deferral.
                    if (this.player.form > this.formBandMin) {
                        this.queueScreenArg((byte) 9, true);
                        this.bowlers[this.activeBowler].state = 5;
                    } else {
                        this.queueScreenArg((byte) 40, false);
                    }
                }

                break;
            case 43:
                switch (keyCode) {
                    case -7:
                        // The choice is kept in soundChoice, and initGame copies it into
                        // soundManager.mode: back gives 0, confirm gives 3.
                        this.soundChoice = 0;
                        // Saved before screen 3, whose tick runs initGame and reads soundChoice.
                        this.saveGame();
                        this.queueScreenArg((byte) 3, true);

                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.soundChoice = 3;
                        this.saveGame();
                        this.queueScreenArg((byte) 3, true);

                        break;
                    default:
                        break;
                }

                break;
            case 44:
                switch (keyCode) {
                    case -7:
                        this.setScreen((byte) 8);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.queueScreenArg((byte) 30, true);
                        break;
                    case -1:
                    case -2:
                    case 50:
                    case 56:
                        // Up or down switches which pick is being changed.
                        this.selectSecond = !this.selectSecond;
                        break;
                    // Moving the left pick onto the right one moves the right one the other way,
                    // so the two swap: left 2 and right 1 become left 1 and right 2 after a left
                    // key. Moving the right pick onto the left one steps it once more in the same
                    // direction, skipping over it.
                    case -3:
                    case 52:
                        if (this.selectSecond == false) {
                            this.leftPick--;

                            if (this.leftPick < 0) {
                                this.leftPick = 9;
                            }

                            if (this.leftPick == this.rightPick) {
                                this.rightPick++;

                                if (this.rightPick > 9) {
                                    this.rightPick = 0;
                                }
                            }
                        } else {
                            this.rightPick--;

                            if (this.rightPick < 0) {
                                this.rightPick = 9;
                            }

                            if (this.leftPick == this.rightPick) {
                                this.rightPick--;

                                if (this.rightPick < 0) {
                                    this.rightPick = 9;
                                }
                            }
                        }

                        break;
                    case -4:
                    case 54:
                        if (this.selectSecond == false) {
                            this.leftPick++;

                            if (this.leftPick > 9) {
                                this.leftPick = 0;
                            }

                            if (this.leftPick == this.rightPick) {
                                this.rightPick--;

                                if (this.rightPick < 0) {
                                    this.rightPick = 9;
                                }
                            }
                        } else {
                            this.rightPick++;

                            if (this.rightPick > 9) {
                                this.rightPick = 0;
                            }

                            if (this.leftPick == this.rightPick) {
                                this.rightPick++;

                                if (this.rightPick > 9) {
                                    this.rightPick = 0;
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }

                break;
            case 45:
                // Confirm resets and saves the player. Any key then returns to the parent entry
                // and the menu, applied at once.
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    this.player.reset();
                    this.saveGame();
                }

                this.mainMenu.current = this.mainMenu.current.parent;
                this.queueScreenArg((byte) 8, false);

                break;
            default:
                break;
        }

        // These held-direction flags drive clampScroll. releaseKey clears them again on
        // release.
        if (keyCode == -3 || keyCode == 52) {
            this.keyLeftHeld = true;
        }

        if (keyCode == -4 || keyCode == 54) {
            this.keyRightHeld = true;
        }

        if (keyCode == -1 || keyCode == 50) {
            this.keyUpHeld = true;
        }

        if (keyCode == -2 || keyCode == 56) {
            this.keyDownHeld = true;
        }
    }

    /**
     * Clears the held flags that handleKey sets at its end.
     */
    private void releaseKey(final int keyCode) {
        if (keyCode == -3 || keyCode == 52) {
            this.keyLeftHeld = false;
        }

        if (keyCode == -4 || keyCode == 54) {
            this.keyRightHeld = false;
        }

        if (keyCode == -1 || keyCode == 50) {
            this.keyUpHeld = false;
        }

        if (keyCode == -2 || keyCode == 56) {
            this.keyDownHeld = false;
        }
    }

    /**
     * Called by the platform when the canvas is hidden: play pauses (sub-state 3) and the sound
     * stops. soundManager is null until initGame has run.
     */
    public final void hideNotify() {
        if (this.subScreen == 2) {
            this.queueCommand((byte) 3, false);
        }

        if (this.soundManager != null) {
            this.soundManager.stop();
        }
    }

    /**
     * Returns the first index in [from, to) holding a separator, or −1 if there is none. The
     * character at to is not checked.
     */
    private static int indexOfSeparator(final String s, final int from, final int to) {
        for (int i = from; i < to; i++) {

            for (byte b = 0; b < SEPARATORS.length; b++) {
                if (SEPARATORS[b] == s.charAt(i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only queues the key; run() handles it on the game thread during its next pass.
     */
    public final void keyPressed(final int keyCode) {
        this.eventQueue.addElement(new GameEvent(48, new Integer(keyCode)));
    }

    public final void keyReleased(final int keyCode) {
        this.eventQueue.addElement(new GameEvent(64, new Integer(keyCode)));
    }

    /**
     * Handles the stats screen. Up and down move between rows 1–4, back leaves without saving, and
     * confirm stores the edited stats and saves.
     */
    private void handleMenuKey(final int keyCode) {
        switch (keyCode) {
            case -2:
            case 56:
                ++this.menuRow;

                if (this.menuRow > 4) {
                    this.menuRow = 4;
                }
                break;
            case -1:
            case 50:
                --this.menuRow;

                if (this.menuRow < 1) {
                    this.menuRow = 1;
                }
                break;
            case -7:
                this.setScreen((byte) 8);

                break;
            case -6:
            case -5:
            case 53:
                this.setBowlerStats(this.bowlerStatA, this.bowlerStatB, this.bowlerStatC, this.bowlerStatD, this.pointsLeft);
                this.saveGame();

                // Entered from options (screenId 8), confirm returns to the menu; entered from the
                // league entry, it starts the league game.
                if (this.screenId == 8) {
                    this.setScreen((byte) 8);
                } else {
                    this.queueScreenArg((byte) 9, true);
                    this.startGameMode(32);
                }

                break;
            default:
                switch (this.menuRow) {
                    case 1:
                        // Ball weight changes freely between 0 and 9 and costs no points.
                        if ((keyCode == -3 || keyCode == 52) && this.bowlerStatA > 0) {
                            --this.bowlerStatA;
                        }

                        if ((keyCode == -4 || keyCode == 54) && this.bowlerStatA < 9) {
                            ++this.bowlerStatA;
                        }

                        break;
                    case 2:
                        // Power, spin and accuracy cost one point per step up to 9, and can be
                        // lowered only down to their value on entry. Example: saved power 4 with 2
                        // points: right gives 5 and 1 point, left gives 4 and 2 points, and
                        // another left is refused because 4 is not above 4. The pointsLeft < 8
                        // test also caps refunds at 8.
                        if ((keyCode == -3 || keyCode == 52) && this.pointsLeft < 8 && this.bowlerStatB > this.savedStatA) {
                            --this.bowlerStatB;
                            ++this.pointsLeft;
                        }

                        if ((keyCode == -4 || keyCode == 54) && this.pointsLeft > 0 && this.bowlerStatB < 9) {
                            ++this.bowlerStatB;
                            --this.pointsLeft;
                        }

                        break;
                    case 3:
                        if ((keyCode == -3 || keyCode == 52) && this.pointsLeft < 8 && this.bowlerStatC > this.savedStatB) {
                            --this.bowlerStatC;
                            ++this.pointsLeft;
                        }

                        if ((keyCode == -4 || keyCode == 54) && this.pointsLeft > 0 && this.bowlerStatC < 9) {
                            ++this.bowlerStatC;
                            --this.pointsLeft;
                        }

                        break;
                    case 4:
                        if ((keyCode == -3 || keyCode == 52) && this.pointsLeft < 8 && this.bowlerStatD > this.savedStatC) {
                            --this.bowlerStatD;
                            ++this.pointsLeft;
                        }

                        if ((keyCode == -4 || keyCode == 54) && this.pointsLeft > 0 && this.bowlerStatD < 9) {
                            ++this.bowlerStatD;
                            --this.pointsLeft;
                        }

                        break;
                    default:
                        break;
                }
        }

    }

    /**
     * Reads the player record in writeSave order. The last three values are read inside the
     * argument list, and Java evaluates arguments left to right, so form is read before experience
     * and onFire, as they were written.
     */
    private void loadSave(final SaveStore store) {
        final String name = store.readString(store.readInt());
        final int statA = store.readInt();
        final int statB = store.readInt();
        final int statC = store.readInt();
        final int statD = store.readInt();
        final int extraStat1 = store.readInt();
        final int extraStat2 = store.readInt();
        final int extraStat3 = store.readInt();
        final int extraStat4 = store.readInt();
        final int extraStat5 = store.readInt();
        final int skillPoints = store.readInt();
        final int ballIndex = store.readInt();
        final int opponent = store.readInt();

        // writeSave always stores 10000 as form, so a loaded player starts at that form.
        this.setPlayer(name, statA, statB, statC, statD, extraStat1, extraStat2, extraStat3, extraStat4, extraStat5, skillPoints, store.readInt(), ballIndex, opponent, store.readInt(), store.readBoolean());
    }

    /**
     * Reads the settings header. A record whose first byte is not 75 is ignored and the defaults
     * stay. The read order must match saveGame.
     */
    private void loadProgress() {
        if (this.saveStore.open() > 0) {
            if (75 != this.saveStore.readByte()) {
                this.saveStore.close();
                return;
            }

            // pendingLang is set to the same value, so leaving screen 7 without a change does not
            // reload the texts.
            this.langIndex = this.saveStore.readByte();
            this.pendingLang = this.langIndex;
            this.helpOn = this.saveStore.readBoolean();
            this.trainingHelpOn = this.saveStore.readBoolean();
            this.hardMode = this.saveStore.readBoolean();

            this.loadSave(this.saveStore);
        }

        this.saveStore.close();
    }

    /**
     * Reads the count and the highest id, grows texts to hold ids up to that id while keeping
     * older entries, then stores each id of 200 or more at id − 200. Example: highest id 271 needs
     * 72 slots. Any error silently stops the reading.
     */
    private void readStrings(final DataInputStream stream) {
        try {
            int count = stream.readInt();
            int maxId = stream.readInt();

            // The array only grows, so entries the new language lacks keep the previous language's
            // text.
            if (maxId - 200 + 1 > this.texts.length) {
                final String[] oldTexts = this.texts;

                this.texts = new String[maxId - 200 + 1];
                System.arraycopy(oldTexts, 0, this.texts, 0, oldTexts.length);
            }
            for (int i = 0; i < count; i++) {
                final int id = stream.readInt();
                String string2 = stream.readUTF();
                // Only $CUSTOMKEY_ACTION$ is replaced in cached texts; the other tokens are
                // handled only by getString for ids below 200.
                string2 = replaceText(string2, "$CUSTOMKEY_ACTION$", "'5'");

                if (id >= 200) {
                    this.texts[id - 200] = string2;
                }

                System.gc();
            }

            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the edited stats into player and returns true, which handleMenuKey ignores.
     */
    private boolean setBowlerStats(final int statA, final int statB, final int statC, final int statD, final int skillPoints) {
        this.player.ballWeight = statA;
        this.player.throwPower = statB;
        this.player.spin = statC;
        this.player.accuracy = statD;
        this.player.skillPoints = skillPoints;

        return true;
    }

    /**
     * Sets up the bowlers for a mode. 16, 64 and 80 use only bowlers[0] (singleBowler true). 32 is
     * league play against the computer. 48 gives both bowlers human control with the balls from
     * the pick screen.
     */
    private void startGameMode(final int bm) {
        this.gameState = bm;

        switch (this.gameState) {
            case 16:
                this.screenId = 27;
                this.singleBowler = true;
                this.leaguePlay = false;
                this.ballMode = false;
                this.activeBowler = 0;
                this.leftPick = 0;
                this.bowlers[0].cpuControlled = false;
                this.bowlers[0].setStats(this.dudeCharacter);
                this.bowlers[0].stats.ballIndex = 0;
                this.bowlers[0].resetGame();

                return;
            case 32:
                this.screenId = 29;
                this.singleBowler = false;
                this.leaguePlay = true;
                this.ballMode = false;
                this.activeBowler = 0;
                this.leftPick = 0;
                this.bowlers[0].cpuControlled = false;
                this.bowlers[0].setStats(this.player);
                this.bowlers[0].stats.ballIndex = 0;
                // The league opponent number also serves as the computer bowler's ball index and
                // picks its images on the result screens.
                this.rightPick = this.bowlers[0].stats.opponent;
                this.bowlers[0].stats.form = 10000;
                this.bowlers[0].resetGame();
                // Bowler 1 is computer-controlled and uses the npc stats.
                this.bowlers[1].cpuControlled = true;
                this.bowlers[1].setStats(this.npc);
                this.bowlers[1].stats.ballIndex = this.rightPick;
                this.bowlers[1].resetGame();

                return;
            case 48:
                this.screenId = 30;
                this.singleBowler = false;
                this.leaguePlay = false;
                this.ballMode = false;
                this.activeBowler = 0;
                this.bowlers[0].cpuControlled = false;
                this.bowlers[0].setStats(this.dudeCharacter);
                this.bowlers[0].stats.ballIndex = this.leftPick;
                this.bowlers[0].resetGame();
                this.bowlers[1].cpuControlled = false;
                this.bowlers[1].setStats(this.bowlCharacter);
                this.bowlers[1].stats.ballIndex = this.rightPick;
                this.bowlers[1].resetGame();

                return;
            case 64:
                this.screenId = 38;
                this.singleBowler = true;
                this.leaguePlay = false;
                this.ballMode = true;
                this.activeBowler = 0;
                this.leftPick = 0;
                this.bowlers[0].cpuControlled = false;
                this.bowlers[0].setStats(this.rivalCharacter);
                this.bowlers[0].stats.ballIndex = 0;
                this.bowlers[0].resetGame();

                // All 21 slots start released.
                for (int i = 0; i < 21; i++) {
                    this.pinKeyDown[i] = false;
                }

                // markPinKey compares incoming key codes against these values in slot order.
                this.pinKeys[0] = 10;
                this.pinKeys[1] = 9;
                this.pinKeys[2] = 9;
                this.pinKeys[3] = 8;
                this.pinKeys[4] = 7;
                this.pinKeys[5] = 8;
                this.pinKeys[6] = 7;
                this.pinKeys[7] = 6;
                this.pinKeys[8] = 6;
                this.pinKeys[9] = 7;
                this.pinKeys[10] = 5;
                this.pinKeys[11] = 4;
                this.pinKeys[12] = 6;
                this.pinKeys[13] = 4;
                this.pinKeys[14] = 5;
                this.pinKeys[15] = 3;
                this.pinKeys[16] = 2;
                this.pinKeys[17] = 1;
                this.pinKeys[18] = 1;
                this.pinKeys[19] = 2;
                this.pinKeys[20] = 3;

                return;
            case 80:
                this.screenId = 39;
                this.singleBowler = true;
                this.leaguePlay = false;
                this.ballMode = true;
                this.activeBowler = 0;
                this.leftPick = 0;
                this.bowlers[0].cpuControlled = false;
                this.bowlers[0].setStats(this.rivalCharacter);
                this.bowlers[0].stats.ballIndex = 0;
                // Practice starts with all ten pins up and the first pin selected.
                this.bowlers[0].practiceMode = true;
                this.bowlers[0].pinsStanding = 10;
                this.selectedIndex = 0;
                this.bowlers[0].resetGame();
                this.bowlers[0].resetRound(false, false);

                break;
            default:
                break;
        }
    }

    /**
     * All layout is fixed to a 176 × 220 screen. While repaintNeeded is set, only a loading screen
     * is drawn, and clearing awaitingPaint lets the next tick apply the queued switch.
     */
    public final synchronized void paint(final Graphics g) {
        if (this.repaintNeeded) {
            // Chosen by pendingLang, which equals langIndex except while a new language choice is
            // waiting to be applied.
            final String text = this.pendingLang == 1 ? "l\u00e4dt..." : this.pendingLang == 2 ? "chargement..." : this.pendingLang == 3 ? "cargando..." : this.pendingLang == 4 ? "a carregar..." : this.pendingLang == 5 ? "caricamento in corso..." : this.pendingLang == 6 ? "bezig met laden..." : this.pendingLang == 7 ? "na\u010d\u00edt\u00e1n\u00ed..." : this.pendingLang == 8 ? "\u0142adowanie..." : this.pendingLang == 9 ? "y\u00fckleniyor..." : "loading...";
            // Screen 2 shows the filled screen with splashImage if set; screen 3 fills the screen
            // and then falls through to the loading line. Other screens draw the loading line over
            // the last frame.
            switch (this.currentScreen) {
                case 2:
                    g.setClip(0, 0, 176, 220);
                    g.setColor(1);
                    g.fillRect(0, 0, 176, 220);

                    if (this.splashImage != null) {
                        g.drawImage(this.splashImage, 88, 110, 3);
                    }

                    break;
                case 3:
                    g.setClip(0, 0, 176, 220);
                    g.setColor(1);
                    g.fillRect(0, 0, 176, 220);
                    // falls through to the loading text
                default:
                    this.drawLoading(g, text);

                    break;
            }

            // Lets the next tick apply the pending switch.
            this.awaitingPaint = false;

            return;
        }

        // During play the screen is not cleared, so drawActiveBowler draws over the previous
        // frame.
        if (this.subScreen != 2) {
            g.setClip(0, 0, 176, 220);
            g.setColor(1);
            g.fillRect(0, 0, 176, 220);
        }

        switch (this.currentScreen) {
            case 2:
                if (this.splashImage != null) {
                    g.drawImage(this.splashImage, 88, 110, 3);
                }

                this.drawFooter(g, " ", " ");

                break;
            case 3:
                this.drawTextLine(g, getString(223), 3, 204, 20);
                this.drawFooter(g, " ", " ");

                break;
            case 4:
                if (this.firstSplash != null) {
                    g.drawImage(this.firstSplash, 88, 110, 3);
                }

                this.drawFooter(g, " ", " ");

                break;
            case 5:
                if (this.secondSplash != null) {
                    g.drawImage(this.secondSplash, 88, 110, 3);
                }

                this.drawFooter(g, " ", " ");

                break;
            case 6:
                if (this.thirdSplash != null) {
                    g.drawImage(this.thirdSplash, 88, 110, 3);
                }

                this.drawFooter(g, " ", " ");

                break;
            case 7:
                this.menuRoot.paint(g, true);

                if (this.menuRoot.current.parent.parent != null) {
                    this.drawFooter(g, getString(229), " ");
                } else {
                    this.drawFooter(g, getString(229), " ");
                }

                break;
            case 8:
                this.drawMenuBackground(g);
                g.setClip(0, 0, 176, 220);

                if (this.cheatOn) {
                    this.drawTextLine(g, "C", 176, 0, 24);
                }

                this.mainMenu.paint(g, false);

                // In a submenu the right label is text 213; at the top level it is text 206.
                if (this.mainMenu.current.parent.parent != null) {
                    this.drawFooter(g, getString(229), getString(213));
                } else {
                    this.drawFooter(g, getString(229), getString(206));
                }

                break;
            case 9:

                // Ball indices for the result boxes; with one bowler the second is 0.
                final int setStat = this.bowlers[0].stats.ballIndex;
                final int socketPt = this.singleBowler ? 0 : this.bowlers[1].stats.ballIndex;

                switch (this.subScreen) {
                    // Sub-state 1 moves to play (2) from inside paint, so play begins after the
                    // first drawn frame.
                    case 1:
                        this.drawActiveBowler(g);
                        this.queueCommand((byte) 2, false);

                        break;
                    case 2:
                        this.drawActiveBowler(g);
                        break;
                    case 3:
                        this.drawActiveBowler(g);
                        g.setClip(0, 0, 176, 220);
                        this.drawBars(g, getString(212), getString(220), getString(270));

                        break;
                    case 4:
                        this.drawActiveBowler(g);
                        g.setClip(0, 0, 176, 220);
                        this.drawBars(g, getString(218), getString(210), getString(211));

                        break;
                    case 6:
                        this.drawActiveBowler(g);
                        this.drawTextLine(g, getString(224), 88, 110, 17);
                        this.drawFooter(g, getString(220), " ");

                        break;
                    case 7:
                        this.bowlers[1].paint(g);

                        // The league opponent number picks both the ball image and the result
                        // text: id 106 + 10 × (opponent − 1) when bowler 0 scored less, one higher
                        // otherwise. Opponent 3 gives 126 or 127.
                        final int s = this.bowlers[0].stats.opponent;

                        if (this.ballImages[s] != null) {
                            g.setClip(0, 0, 176, 220);
                            g.drawImage(this.ballImages[s], 88, 204 - this.laneImage.getHeight(), 36);
                        }

                        if (this.bowlers[0].totalScore < this.bowlers[1].totalScore) {
                            this.drawBars(g, getString(106 + (this.bowlers[0].stats.opponent - 1) * 10), getString(220), "");
                        } else {
                            this.drawBars(g, getString(107 + (this.bowlers[0].stats.opponent - 1) * 10), getString(220), "");
                        }

                        break;
                    case 8:
                        this.bowlers[0].paint(g);
                        g.setClip(0, 0, 176, 220);
                        g.drawImage(this.laneImage, 0, 220 - this.laneImage.getHeight(), 20);

                        // rollIndex is set to 20 and then 9 before each drawScoreBoard call, and
                        // is left at 9. The translations add up to zero (−24 − 40 + 64), so later
                        // drawing is not shifted; any change must keep that sum.
                        if (this.singleBowler) {
                            g.translate(0, -24);
                            this.bowlers[0].rollIndex = 20;
                            this.bowlers[0].drawScoreBoard(g, 0, false);
                            g.translate(0, -40);
                            this.bowlers[0].rollIndex = 9;
                            this.bowlers[0].drawScoreBoard(g, 0, true);
                            g.translate(0, 64);
                        } else {
                            // Same pattern for two bowlers, with bowler 1 lower on screen: −24 −
                            // 40 − 40 − 40 + 144 = 0.
                            g.translate(0, -24);
                            this.bowlers[1].rollIndex = 20;
                            this.bowlers[1].drawScoreBoard(g, 0, false);
                            g.translate(0, -40);
                            this.bowlers[1].rollIndex = 9;
                            this.bowlers[1].drawScoreBoard(g, 0, true);
                            g.translate(0, -40);
                            this.bowlers[0].rollIndex = 20;
                            this.bowlers[0].drawScoreBoard(g, 0, false);
                            g.translate(0, -40);
                            this.bowlers[0].rollIndex = 9;
                            this.bowlers[0].drawScoreBoard(g, 0, true);
                            g.translate(0, 144);
                        }

                        g.setClip(0, 0, 176, 220);
                        this.drawTextLine(g, getString(220), 11, 204, 20);

                        break;
                    case 9:
                        this.bowlers[0].paint(g);
                        g.setClip(0, 0, 176, 220);
                        g.drawImage(this.laneImage, 0, 220 - this.laneImage.getHeight(), 20);
                        g.translate(0, -24);
                        this.bowlers[1].rollIndex = 20;
                        this.bowlers[1].drawScoreBoard(g, 0, false);
                        g.translate(0, -40);
                        this.bowlers[1].rollIndex = 9;
                        this.bowlers[1].drawScoreBoard(g, 0, true);
                        g.translate(0, 64);

                        g.setClip(0, 0, 176, 220);

                        this.drawTextLine(g, getString(220), 11, 204, 20);
                        this.drawTextLine(g, getString(213), 165, 204, 24);

                        break;
                    case 16:
                        this.bowlers[0].paint(g);

                        // Credits: the three images scroll upward as powerCounter grows, spaced by
                        // twice their heights. They are not drawn when text 258 equals "cz" or
                        // "es".
                        if (this.powerState == 128) {
                            if (!getString(258).equals("cz") && !getString(258).equals("es")) {
                                g.drawImage(this.splitImage, 88, 220 - (this.powerCounter >> 16), 17);
                                g.drawImage(this.spareImage, 88, 220 + this.spareImage.getHeight() * 2 - (this.powerCounter >> 16), 17);
                                g.drawImage(this.strikeImage, 88, 220 + this.spareImage.getHeight() * 2 + this.strikeImage.getHeight() * 2 - (this.powerCounter >> 16), 17);
                            }
                            this.drawBars(g, getString(15), getString(220), "");
                        } else {
                            g.setClip(0, 0, 176, 220);
                            g.drawImage(this.laneImage, 0, 220 - this.laneImage.getHeight(), 20);
                            g.setColor(5335418);

                            // With one bowler there is one ball box and one summary. With two,
                            // bowler 0 sits higher at 90 and bowler 1 at 170, both scrolled by the
                            // same scrollOffset.
                            if (this.singleBowler) {
                                g.drawImage(this.laneImage, 0, 196 - this.laneImage.getHeight(), 20);
                                g.drawImage(this.laneImage, 0, 156 - this.laneImage.getHeight(), 20);

                                if (this.ballImagesSelected[setStat] != null) {
                                    g.drawImage(this.ballImagesSelected[setStat], 10, 170 - this.laneImage.getHeight(), 0);
                                }
                                g.setColor(15133420);
                                g.drawRect(10, 170 - this.laneImage.getHeight(), 30, 30);
                                g.setClip(47, 170 - this.laneImage.getHeight(), 118, 80);
                                this.drawScrollText(g, this.leftScoreText, this.scrollOffset, 20, false, true);

                            } else {
                                g.drawImage(this.laneImage, 0, 196 - this.laneImage.getHeight(), 20);
                                g.drawImage(this.laneImage, 0, 156 - this.laneImage.getHeight(), 20);
                                g.drawImage(this.laneImage, 0, 116 - this.laneImage.getHeight(), 20);
                                g.drawImage(this.laneImage, 0, 76 - this.laneImage.getHeight(), 20);

                                if (this.ballImagesSelected[setStat] != null) {
                                    g.drawImage(this.ballImagesSelected[setStat], 10, 90 - this.laneImage.getHeight(), 20);
                                }
                                if (this.ballImagesSelected[socketPt] != null) {
                                    g.drawImage(this.ballImagesSelected[socketPt], 10, 170 - this.laneImage.getHeight(), 20);
                                }
                                g.setColor(15133420);
                                g.drawRect(10, 90 - this.laneImage.getHeight(), 30, 30);
                                g.drawRect(10, 170 - this.laneImage.getHeight(), 30, 30);
                                g.setClip(47, 90 - this.laneImage.getHeight(), 118, 80);
                                this.drawScrollText(g, this.leftScoreText, this.scrollOffset, 20, false, true);

                                g.setClip(47, 170 - this.laneImage.getHeight(), 118, 80);
                                this.drawScrollText(g, this.rightScoreText, this.scrollOffset, 20, false, true);
                            }

                            g.setClip(0, 0, 176, 220);

                            this.drawTextLine(g, getString(220), 11, 204, 20);
                            this.drawTextLine(g, getString(213), 165, 204, 24);
                        }

                        break;
                    case 17:
                        this.bowlers[0].paint(g);

                        if (this.powerState == 128) {
                            if (!getString(258).equals("cz") && !getString(258).equals("es")) {
                                g.drawImage(this.splitImage, 88, 220 - (this.powerCounter >> 16), 17);
                                g.drawImage(this.spareImage, 88, 220 + this.spareImage.getHeight() * 2 - (this.powerCounter >> 16), 17);
                                g.drawImage(this.strikeImage, 88, 220 + this.spareImage.getHeight() * 2 + this.strikeImage.getHeight() * 2 - (this.powerCounter >> 16), 17);
                            }
                            this.drawBars(g, getString(15), getString(220), "");
                        } else {
                            g.setClip(0, 0, 176, 220);
                            g.drawImage(this.laneImage, 0, 220 - this.laneImage.getHeight(), 20);
                            g.setColor(5335418);
                            g.drawImage(this.laneImage, 0, 196 - this.laneImage.getHeight(), 20);
                            g.drawImage(this.laneImage, 0, 156 - this.laneImage.getHeight(), 20);
                            if (this.ballImagesSelected[socketPt] != null) {
                                g.drawImage(this.ballImagesSelected[socketPt], 10, 170 - this.laneImage.getHeight(), 20);
                            }
                            g.setColor(15133420);
                            g.drawRect(10, 170 - this.laneImage.getHeight(), 30, 30);
                            g.setClip(47, 170 - this.laneImage.getHeight(), 118, 80);
                            this.drawScrollText(g, this.rightScoreText, this.scrollOffset, 20, false, true);

                            g.setClip(0, 0, 176, 220);
                            this.drawTextLine(g, getString(220), 11, 204, 20);
                            this.drawTextLine(g, getString(213), 165, 204, 24);
                        }

                        break;
                    case 18:
                        this.bowlers[0].paint(g);

                        g.setClip(0, 0, 176, 220);
                        g.drawImage(this.laneImage, 0, 220 - this.laneImage.getHeight(), 0);
                        g.drawImage(this.laneImage, 0, 186 - this.laneImage.getHeight(), 20);

                        g.setClip(14, 148, 162, 48);

                        this.drawScrollText(g, this.leftScoreText, this.scrollOffset, 20, false, true);

                        g.setClip(0, 0, 176, 220);

                        this.drawTextLine(g, getString(220), 11, 204, 20);

                        break;
                    default:
                        break;
                }

                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                g.setClip(0, 0, 176, 220);
                g.drawImage(this.menuTopImage, 88, 5, 17);

                g.setClip(5, 66, 166, 128);

                // Screens 14–18 show texts 0–3 and 22 with anchor 20 (left); screen 19 below shows
                // text 4 with anchor 17 (centred).
                if (this.currentScreen == 14) {
                    this.drawScrollText(g, getString(0), this.scrollOffset, 20, false, true);
                }

                if (this.currentScreen == 15) {
                    this.drawScrollText(g, getString(1), this.scrollOffset, 20, false, true);
                }

                if (this.currentScreen == 16) {
                    this.drawScrollText(g, getString(2), this.scrollOffset, 20, false, true);
                }

                if (this.currentScreen == 17) {
                    this.drawScrollText(g, getString(3), this.scrollOffset, 20, false, true);
                }

                if (this.currentScreen == 18) {
                    this.drawScrollText(g, getString(22), this.scrollOffset, 20, false, true);
                }

                this.drawFooter(g, " ", getString(213));

                break;
            case 19:
                g.setClip(0, 0, 176, 220);
                g.drawImage(this.menuTopImage, 88, 5, 17);

                g.setClip(5, 66, 166, 128);

                this.drawScrollText(g, getString(4), this.scrollOffset, 17, false, true);

                this.drawFooter(g, " ", getString(213));

                break;
            case 33:
                this.drawStats(g);
                this.drawFooter(g, getString(219), getString(213));

                break;
            case 39:
                g.setClip(0, 0, 176, 220);

                // Tiles the floor image down the whole 220 px height.
                for (int i = 0; i < (220 / this.floorImage.getHeight()) + 1; i++) {
                    g.drawImage(this.floorImage, 0, i * this.floorImage.getHeight(), 20);
                }

                for (int ll = 0; ll < 10; ll++) {
                    // Draws each pin at its 16.16 position from pinPositions (x, y pairs), as a
                    // standing pin or an empty spot, with the selected one highlighted.
                    if (this.bowlers[this.activeBowler].pinInPlay[ll]) {
                        if (this.selectedIndex == ll) {
                            g.drawImage(this.pinSelectedImage, this.bowlers[this.activeBowler].pinPositions[ll * 2] >> 16, this.bowlers[this.activeBowler].pinPositions[ll * 2 + 1] >> 16, 3);
                        } else {
                            g.drawImage(this.pinImage, this.bowlers[this.activeBowler].pinPositions[ll * 2] >> 16, this.bowlers[this.activeBowler].pinPositions[ll * 2 + 1] >> 16, 3);
                        }
                    } else {
                        if (this.selectedIndex == ll) {
                            g.drawImage(this.pinSpotSelectedImage, this.bowlers[this.activeBowler].pinPositions[ll * 2] >> 16, this.bowlers[this.activeBowler].pinPositions[ll * 2 + 1] >> 16, 3);
                        } else {
                            g.drawImage(this.pinSpotImage, this.bowlers[this.activeBowler].pinPositions[ll * 2] >> 16, this.bowlers[this.activeBowler].pinPositions[ll * 2 + 1] >> 16, 3);
                        }
                    }
                }

                this.drawFooter(g, getString(219), getString(213));

                break;
            case 40:
                this.drawTraining(g);

                // While help pages are shown they cover the bottom. Otherwise phase 3 shows the
                // commentary and other phases show only the soft-key label.
                if (this.trainingHelpOn && this.trainingHelpShown) {
                    this.drawHelp(g);
                } else {
                    if (this.sliderMode == 3) {
                        this.drawBars(g, getString(this.commentaryId), getString(220), "");
                    } else {
                        this.drawBottomBar(g, getString(220), "");
                    }
                }

                break;
            case 41:
                this.drawActiveBowler(g);

                final int[] jb = {0, 0};
                String scr = "";
                final String[][] jbb = {{"", ""}, {"", ""}};

                g.setClip(0, 0, 176, 220);
                g.drawImage(this.laneImage, 0, 220 - this.laneImage.getHeight(), 0);
                g.drawImage(this.laneImage, 0, 201 - this.laneImage.getHeight(), 20);

                this.drawTextLine(g, getString(220), 11, 204, 20);
                this.drawTextLine(g, getString(216), 165, 204, 24);

                // For each bowler, jb sums the pins of all its rolls without strike or spare
                // bonuses. jbb keeps the marks of the latest frame's two balls: "X" for a strike
                // on a frame's first ball, "/" for a spare, "-" for zero, the count otherwise.
                // From index 18 on, any 10 is "X".
                for (int i = 0; i < 2; i++) {
                    for (int mn = 0; mn < this.bowlers[i].rollIndex; mn++) {
                        jb[i] += this.bowlers[i].rolls[mn];

                        if (this.bowlers[i].rolls[mn] == 10 && mn % 2 == 0) {
                            scr = "X";
                        } else if (mn % 2 == 1 && this.bowlers[i].rolls[mn] + this.bowlers[i].rolls[mn - 1] >= 10 && this.bowlers[i].rolls[mn - 1] < 10) {
                            scr = "/";
                        } else if ((mn == 0 & this.bowlers[i].rolls[mn] == 0) || (mn > 0 && this.bowlers[i].rolls[mn] == 0 && (this.bowlers[i].rolls[mn - 1] != 10 || (mn - 1) % 2 != 0))) {
                            scr = "-";
                        } else if (mn > 0) {
                            // A ball right after a strike leaves scr as the literal "X", so the
                            // second box is cleared. Example: rolls 10 and 0 give "X" and "".
                            if (this.bowlers[i].rolls[mn - 1] != 10 || (mn - 1) % 2 != 0) {
                                scr = this.bowlers[i].rolls[mn] + "";
                            }
                        } else {
                            scr = this.bowlers[i].rolls[mn] + "";
                        }

                        if (mn >= 18 && this.bowlers[i].rolls[mn] == 10) {
                            scr = "X";
                        }

                        if (mn % 2 == 0) {
                            jbb[i][0] = scr;
                        } else if (scr == "X") {
                            jbb[i][1] = "";
                        } else {
                            jbb[i][1] = scr;
                        }
                    }
                }

                g.setClip(0, 0, 176, 220);
                this.drawTextLine(g, getString(265), 88, 196, 33);
                // Draws frame rollIndex / 2 of frameSheet, advancing one step per two rolls.
                this.frameSheet.drawFrame(g, this.bowlers[0].rollIndex / 2, 55, 166);
                this.frameSheet.drawFrame(g, this.bowlers[1].rollIndex / 2, 119, 166);

                g.setClip(0, 0, 176, 220);
                g.setColor(15133420);
                // The left box shows ball 0 and the right box the league opponent's ball.
                g.drawImage(ballImagesSelected[0], 10, 166, 20);
                g.drawRect(10, 166, 30, 30);

                g.drawRect(43, 174, 22, 22);
                g.drawLine(43 + 11, 174, 43 + 11, 174 + 11);
                g.drawLine(43 + 11, 174 + 11, 54 + 11, 174 + 11);

                this.smallFont.drawString(g, jbb[0][0], 48, 180, 3, 1, (byte) (0));
                this.smallFont.drawString(g, jbb[0][1], 48 + 11, 180, 3, 1, (byte) (0));
                this.smallFont.drawString(g, "" + jb[0], 48 + 6, 180 + 11, 3, 1, (byte) (0));

                g.setClip(0, 0, 176, 220);
                g.setColor(15133420);
                g.drawImage(ballImagesSelected[this.bowlers[0].stats.opponent], 135, 166, 20);
                g.drawRect(135, 166, 30, 30);

                g.drawRect(110, 174, 22, 22);
                g.drawLine(110 + 11, 174, 110 + 11, 174 + 11);
                g.drawLine(110 + 11, 174 + 11, 121 + 11, 174 + 11);

                this.smallFont.drawString(g, jbb[1][0], 110 + 6, 180, 3, 1, (byte) (0));
                this.smallFont.drawString(g, jbb[1][1], 110 + 6 + 11, 180, 3, 1, (byte) (0));
                this.smallFont.drawString(g, "" + jb[1], 110 + 6 + 5, 180 + 11, 3, 1, (byte) (0));

                g.setClip(0, 0, 176, 220);

                break;
            case 42:
                this.drawTraining(g);
                this.drawBars(g, getString(this.commentaryId), getString(220), "");

                break;
            case 43:
                g.setClip(5, 92, 166, 54);

                this.drawScrollText(g, getString(203), this.scrollOffset, 17, false, true);
                this.drawFooter(g, getString(210), getString(211));

                break;
            case 44:
                // Both picks are drawn with a frame, and the pick being changed gets a second,
                // wider frame.
                final Image left = this.ballImagesSelected[this.leftPick];
                final Image right = this.ballImagesSelected[this.rightPick];

                g.setClip(0, 0, 176, 220);
                this.drawTextLine(g, getString(271) + " 1", 88, 35, 3);
                g.drawImage(left, 88, 68, 3);
                g.setColor(268435454);
                g.drawRect(88 - (left.getWidth() >> 1) - 1, 68 - (left.getHeight() >> 1) - 1, left.getWidth() + 1, left.getHeight() + 1);

                if (this.selectSecond == false) {
                    g.setColor(16711169);
                    g.drawRect(88 - (left.getWidth() >> 1) - 2, 68 - (left.getHeight() >> 1) - 2, left.getWidth() + 3, left.getHeight() + 3);
                }

                // Clipping ballImage to half its width shows its left half centred at 68 and its
                // right half starting at 108, so the two halves flank the pick.
                g.setClip(68 - (ballImage.getWidth() >> 1), 68 - (ballImage.getHeight() >> 1), ballImage.getWidth() >> 1, ballImage.getHeight());
                g.drawImage(ballImage, 68, 68, 3);

                g.setClip(108, 68 - (ballImage.getHeight() >> 1), ballImage.getWidth() >> 1, ballImage.getHeight());
                g.drawImage(ballImage, 108, 68, 3);

                g.setClip(0, 0, 176, 220);
                this.drawTextLine(g, getString(271) + " 2", 88, 123, 3);
                g.drawImage(right, 88, 156, 3);
                g.setColor(268435454);
                g.drawRect(88 - (right.getWidth() >> 1) - 1, 156 - (right.getHeight() >> 1) - 1, right.getWidth() + 1, right.getHeight() + 1);

                if (this.selectSecond == true) {
                    g.setColor(16711169);
                    g.drawRect(88 - (right.getWidth() >> 1) - 2, 156 - (right.getHeight() >> 1) - 2, right.getWidth() + 3, right.getHeight() + 3);
                }

                g.setClip(68 - (ballImage.getWidth() >> 1), 156 - (ballImage.getHeight() >> 1), ballImage.getWidth() >> 1, ballImage.getHeight());
                g.drawImage(ballImage, 68, 156, 3);

                g.setClip(108, 156 - (ballImage.getHeight() >> 1), ballImage.getWidth() >> 1, ballImage.getHeight());
                g.drawImage(ballImage, 108, 156, 3);

                g.setClip(0, 0, 176, 220);

                this.drawFooter(g, getString(220), getString(213));

                break;
            case 45:
                this.drawMenuBackground(g);

                g.setClip(5, 77, 166, 125);
                this.drawScrollText(g, getString(262), this.scrollOffset, 17, false, true);
                this.drawFooter(g, getString(210), getString(211));

                break;
            default:
                break;
        }
    }

    /**
     * Draws the bowler whose turn it is. When helpOn is set and that bowler's state is 8 or more,
     * it also draws the help bar, except under the pause or quit question.
     */
    private void drawActiveBowler(final Graphics g) {
        g.setClip(0, 0, 176, 220);
        this.bowlers[this.activeBowler].paint(g);

        if (this.bowlers[this.activeBowler].state >= 8 && this.subScreen != 3 && this.subScreen != 4 && this.helpOn) {
            this.drawHelp(g);
        }
    }

    /**
     * Sets the options labels again from the current sound mode and flags, using the current
     * language's texts.
     */
    private void refreshMenuLabels() {

        for (final Enumeration i = this.optionsMenu.children.elements(); i.hasMoreElements();) {
            final MenuItem element = (MenuItem) i.nextElement();

            if (element.id == 21 && this.soundManager.mode == 0) {
                element.label = this.getString(207);
            }

            if (element.id == 21 && this.soundManager.mode == 1) {
                element.label = this.getString(208);
            }

            if (element.id == 21 && this.soundManager.mode == 3) {
                element.label = this.getString(209);
            }

            if (element.id == 22 && this.helpOn == false) {
                element.label = this.getString(254);
            }

            if (element.id == 22 && this.helpOn == true) {
                element.label = this.getString(255);
            }

            if (element.id == 23 && this.hardMode == false) {
                element.label = this.getString(259);
            }

            if (element.id == 23 && this.hardMode == true) {
                element.label = this.getString(260);
            }

            if (element.id == 45) {
                element.label = this.getString(232);
            }
        }

    }

    /**
     * Replaces only the first occurrence of token: replaceText("a$X$b$X$", "$X$", "1") gives
     * "a1b$X$".
     */
    private static String replaceText(final String string, final String token, final String replacement) {
        final int index = string.indexOf(token);

        return index < 0 ? string : string.substring(0, index) + replacement + string.substring(index + token.length());
    }

    /**
     * Game loop. Each pass handles the queued events from the front, then removes as many as it
     * handled. Quit (80) returns at once, so the notify and destroy calls below run only when
     * midlet.running turns false.
     */
    public final void run() {
        while (this.midlet.running) {
            this.frameDeltaStart = this.lastFrameTime;
            this.lastFrameTime = System.currentTimeMillis();

            int handled = 0;
            for (final Enumeration i = this.eventQueue.elements(); i.hasMoreElements(); ++handled) {
                final GameEvent element = (GameEvent) i.nextElement();

                switch (element.type) {
                    case 16:
                        this.repaint();
                        this.serviceRepaints();

                        break;
                    case 32:
                        // Every tick gets 3276, about 0.05 in 16.16 units, the same amount each
                        // pass however much time really passed.
                        this.tick(3276);

                        break;
                    case 48:
                        this.handleKey(((Integer) element.data).intValue());

                        break;
                    case 64:
                        this.releaseKey(((Integer) element.data).intValue());

                        break;
                    case 80:
                        this.soundManager.stop();
                        this.midlet.quit();

                        return;
                    default:
                        break;
                }
            }

            // The events handled are removed; a key that arrived after the loop waits for the next
            // one. The tick (32) is queued before the repaint (16), so each loop updates, then
            // paints, then handles the key events that arrived during the sleep.
            while (handled-- > 0) {
                this.eventQueue.removeElementAt(0);
            }
            this.eventQueue.addElement(new GameEvent(32, null));
            this.eventQueue.addElement(new GameEvent(16, null));

            // keep each frame at roughly 50 ms
            try {
                this.frameDeltaStart = System.currentTimeMillis() - this.lastFrameTime;

                // If the clock went backwards, or the pass took 50 ms or more, there is no sleep.
                // Example: 12 ms of work is followed by a 38 ms sleep.
                if (this.frameDeltaStart >= 0 && this.frameDeltaStart < 50) {
                    Thread.sleep(50 - this.frameDeltaStart);
                }

            } catch (Exception ex) {
            }
        }

        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
    }

    /**
     * Writes the player record: name length and name, four stats, five counters, skill points,
     * ball, opponent, form (always 10000), experience and onFire. loadSave reads the same order.
     */
    private void writeSave(final SaveStore saveStore) {
        saveStore.writeInt(this.player.name.length());
        saveStore.writeString(this.player.name, this.player.name.length());
        saveStore.writeInt(this.player.ballWeight);
        saveStore.writeInt(this.player.throwPower);
        saveStore.writeInt(this.player.spin);
        saveStore.writeInt(this.player.accuracy);
        saveStore.writeInt(this.player.highScore);
        saveStore.writeInt(this.player.gamesPlayed);
        saveStore.writeInt(this.player.strikes);
        saveStore.writeInt(this.player.spares);
        saveStore.writeInt(this.player.splits);
        saveStore.writeInt(this.player.skillPoints);
        saveStore.writeInt(this.player.ballIndex);
        saveStore.writeInt(this.player.opponent);
        saveStore.writeInt(10000);
        saveStore.writeInt(this.player.experience);
        saveStore.writeBoolean(this.player.onFire);
    }

    /**
     * Record layout: marker byte 75, language, helpOn, trainingHelpOn, hardMode, then the player record.
     * loadProgress and loadSave read it back in exactly this order, so both sides must change
     * together.
     */
    final void saveGame() {
        this.saveStore.startWrite();
        // loadProgress rejects any record whose first byte is not this marker.
        this.saveStore.writeByte((byte) 75);
        this.saveStore.writeByte(this.langIndex);
        this.saveStore.writeBoolean(this.helpOn);
        this.saveStore.writeBoolean(this.trainingHelpOn);
        this.saveStore.writeBoolean(this.hardMode);
        this.writeSave(this.saveStore);
        this.saveStore.close();
    }

    /**
     * While up or down is held, moves the text 8 px per tick, but only when it is taller than the
     * clip. The offset stays between textClipHeight − 16 × rows and 0. Example: a 128 px clip with
     * 10 rows gives a limit of −32, reached after four ticks of holding down.
     */
    private void clampScroll() {
        if (this.textClipHeight < this.frameIndex[0] * 16) {
            if (this.keyUpHeld) {
                if (this.scrollOffset < 0) {
                    this.scrollOffset += 8;
                }

                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
            }

            if (this.keyDownHeld) {
                final int pdd = this.textClipHeight - this.frameIndex[0] * 16;

                if (this.scrollOffset > pdd) {
                    this.scrollOffset -= 8;
                }

                if (this.scrollOffset < pdd) {
                    this.scrollOffset = pdd;
                }
            }
        }
    }

    /**
     * Sets the target band for form in 16.16 units. Its width is percentage % of 1.0, centred on
     * 0.5. It narrows by 2 per opponent step and by 1 per 50 experience, kept within 8-40.
     * Opponent 1 with experience 0 gives 38 %, so formBandMin is 20316 and formBandMax 45219. At 8 % the
     * band is 30146 to 35388.
     */
    private void computeFormBand() {
        int percentage = 40 - this.player.opponent * 2 - this.player.experience / 50;

        if (percentage < 8) {
            percentage = 8;
        }

        if (percentage > 40) {
            percentage = 40;
        }

        // A second example: opponent 5 with experience 300 gives 40 − 10 − 6 = 24 %, so
        // formBandMin = 65536 × 76 / 200 = 24903 and formBandMax = 15728 + 24903 = 40631.
        this.formBandMin = 65536 * (100 - percentage) / 200;
        this.formBandMax = 65536 * percentage / 100 + this.formBandMin;
    }

    private synchronized void tick(final int elapsedMillis) {
        // While a queued switch is waiting, tick does nothing until paint has run once and cleared
        // awaitingPaint. This guarantees the loading text is on screen before the switch and its slow
        // loading work run.
        if (this.awaitingPaint) {
            return;
        }

        // The queued switch runs on the tick after that paint. pendingScreen wins over
        // pendingCommand, and only one is applied per tick. When neither is set, the flag is just
        // cleared and the tick goes on normally.
        if (this.repaintNeeded) {
            this.repaintNeeded = false;

            if (this.pendingScreen > 0) {
                this.queueScreenArg(this.pendingScreen, false);
                return;
            }

            if (this.pendingCommand > 0) {
                this.queueCommand(this.pendingCommand, false);
                return;
            }
        }

        // elapsedMillis is in 16.16 units here (run passes 3276 each pass), so 65536 is about one
        // second of 50 ms ticks.
        this.stateTimer += elapsedMillis;

        switch (this.currentScreen) {
            // Startup chain: screen 2 loads the objects and opens the language menu; screen 3,
            // reached after the sound question, loads the game and the first splash.
            case 2:
                this.initObjects();
                this.queueScreenArg((byte) 7, true);
                break;
            case 3:
                this.initGame();
                this.queueScreenArg((byte) 4, true);
                break;
            case 4:
                // 196608 is 3 × 65536. At 3276 per tick the splash moves on after 61 ticks, about
                // three seconds.
                if (this.stateTimer > 196608L) {
                    this.queueScreenArg((byte) 5, true);
                }
                break;
            case 5:
                if (this.stateTimer > 196608L) {
                    this.queueScreenArg((byte) 6, true);
                }
                break;
            case 6:
                if (this.stateTimer > 196608L) {
                    this.queueScreenArg((byte) 8, true);
                }

                break;
            case 8:
            case 45:
                this.twinkleTopLeft.update(elapsedMillis);
                this.twinkleBottomLeft.update(elapsedMillis);
                this.twinkleTopRight.update(elapsedMillis);
                this.twinkleBottomRight.update(elapsedMillis);

                break;
            case 9:
                this.updateGame(elapsedMillis);
                this.clampScroll();

                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                this.clampScroll();

                break;
            case 40:
                this.clampScroll();

                // The slider phase advances only while no help text is showing (trainingHelpShown false).
                if (this.sliderMode == 1 && this.trainingHelpShown == false) {
                    // driftTimer counts down in the same units as elapsedMillis.
                    this.driftTimer -= elapsedMillis;

                    if (this.driftTimer <= 0 && this.balanceDrifting) {
                        // Roughly every 8000 units (three ticks, since 8000 / 3276 ≈ 2.4) the
                        // balance moves one step to a random side. This happens only while balanceDrifting
                        // is set, which the first left or right press clears. Each side stays
                        // within 1-5.
                        this.driftTimer = 8000;

                        switch (Math.abs(this.random.nextInt() % 2)) {
                            case 0:
                                if (this.aiMisses == 1) {
                                    this.aiHits++;
                                }

                                this.aiMisses--;

                                if (this.aiMisses < 1) {
                                    this.aiMisses = 1;
                                }

                                if (this.aiHits > 5) {
                                    this.aiHits = 5;
                                }

                                break;
                            case 1:
                                if (this.aiHits == 1) {
                                    this.aiMisses++;
                                }

                                this.aiHits--;

                                if (this.aiHits < 1) {
                                    this.aiHits = 1;
                                }

                                if (this.aiMisses > 5) {
                                    this.aiMisses = 5;
                                }

                                break;
                            default:
                                break;
                        }
                    }

                    // Example for tint: leftScore 30 and rightScore 10 give 10 × 200 / 40 = 50.
                    // The ratio is at most 200, so the first upper clamp caps tint at 195.
                    this.leftScore += this.aiMisses;
                    this.rightScore += this.aiHits;
                    this.tint = this.rightScore * 200 / (this.leftScore + this.rightScore);

                    if (60 + this.tint > 255) {
                        this.tint = 195;
                    }
                    if (50 + this.tint > 255) {
                        this.tint = 205;
                    }
                    if (40 + this.tint > 255) {
                        this.tint = 215;
                    }

                    if (60 + this.tint < 0) {
                        this.tint = -60;
                    }
                    if (50 + this.tint < 0) {
                        this.tint = -50;
                    }
                    if (40 + this.tint < 0) {
                        this.tint = -40;
                    }

                    // The meter gains 20000 per tick. Passing 22 << 16 takes 76 ticks (76 × 20000
                    // = 1520000 ≥ 23 × 65536). The meter is then pinned at 22 << 16, and phase 2
                    // begins with both sides reset to 0.
                    this.trainingMeter += 20000;
                    if (this.trainingMeter >> 16 > 22) {
                        this.trainingMeter = 1441792;

                        this.aiHits = 0;
                        this.aiMisses = 0;
                        this.sliderMode = 2;
                    }
                }

                if (this.sliderMode == 2 && this.menuPick == 4 && this.trainingHelpOn) {
                    this.trainingHelpShown = true;
                }

                if (this.sliderMode == 2 && this.trainingHelpShown == false) {
                    if (this.leftScore + this.rightScore > 0) {
                        // With the meter pinned at 22 << 16, meterShare is 65536, so the gain is
                        // about 0.8 × leftShare. Example: leftScore 300 and rightScore 100 give
                        // leftShare 49152 and a gain near 39321, so form 10000 rises to about
                        // 49321 before the 10000–65536 clamp.
                        final int meterShare = this.trainingMeter / 22;
                        final int leftShare = (this.leftScore << 16) / (this.leftScore + this.rightScore);
                        final int gain = FixedMath.mul(meterShare, leftShare) * 8 / 10;

                        this.player.form += gain;

                        if (this.player.form > 65536) {
                            this.player.form = 65536;
                        }

                        if (this.player.form < 10000) {
                            this.player.form = 10000;
                        }

                        // Phase 3 is set only when the scores sum to more than 0; otherwise this
                        // block repeats on every tick while the phase stays 2.
                        this.sliderMode = 3;
                    }

                    // Commentary id is the band's base plus 0 or 1. 75/76 at or above formBandMax
                    // (which also sets onFire), 77/78 inside the band, 79/80 at or below formBandMin.
                    this.commentaryId = Math.abs(this.random.nextInt()) % 2;

                    if (this.player.form >= this.formBandMax) {
                        this.commentaryId += 75;
                        this.player.onFire = true;
                    }

                    if (this.player.form < this.formBandMax && this.player.form > this.formBandMin) {
                        this.commentaryId += 77;
                    }

                    if (this.player.form <= this.formBandMin) {
                        this.commentaryId += 79;
                    }

                    // Stores the new form and onFire together with the settings.
                    this.saveGame();
                }

                break;
            case 41:
            case 42:
                this.clampScroll();

                break;
            default:
                break;
        }
    }

    /**
     * Advances screen 9. In play it updates the active bowler and the turn logic; in the summary
     * sub-state it runs the powerState sequence. stateTime grows afterwards in every case.
     */
    private void updateGame(final int elapsedMillis) {

        // Nothing advances while helpOn is set and screenState is 49.
        if (this.helpOn == true && this.screenState == 49) {
            return;
        }

        switch (this.subScreen) {
            case 2:
                this.bowlers[this.activeBowler].update(elapsedMillis);
                this.updateTurns();

                break;
            case 16:
                switch (this.powerState) {
                    // Timing at 3276 per tick: state 16 counts 65536 down (21 ticks), 32 counts up
                    // to 327680 (101 ticks), and 48 counts up to 65536 (21 ticks) and sets
                    // rollIndex 11. States 64, 80 and 96 repeat the same pattern, and state 112
                    // stops.
                    case 16:
                        this.powerCounter -= elapsedMillis;
                        if (this.powerCounter <= 0) {
                            this.powerCounter = 0;
                            this.powerState = 32;
                        }
                        break;
                    case 32:
                        this.powerCounter += elapsedMillis;
                        if (this.powerCounter >= 327680) {
                            this.powerCounter = 0;
                            this.powerState = 48;
                        }
                        break;
                    case 48:
                        this.powerCounter += elapsedMillis;
                        if (this.powerCounter >= 65536) {
                            this.powerCounter = 65536;
                            this.powerState = 64;
                            this.bowlers[0].rollIndex = 11;
                        }
                        break;
                    case 64:
                        this.powerCounter -= elapsedMillis;
                        if (this.powerCounter <= 0) {
                            this.powerCounter = 0;
                            this.powerState = 80;
                        }
                        break;
                    case 80:
                        this.powerCounter += elapsedMillis;
                        if (this.powerCounter >= 327680) {
                            this.powerCounter = 0;
                            this.powerState = 96;
                        }
                        break;
                    case 96:
                        this.powerCounter += elapsedMillis;
                        if (this.powerCounter >= 65536) {
                            this.powerCounter = 65536;
                            this.powerState = 112;
                        }
                        break;
                    case 128:
                        // Credits scroll 35 times faster: 114660 per tick, about 1.75 px. They
                        // start again from 0 once the last image has passed 220 plus five image
                        // heights.
                        this.powerCounter += elapsedMillis * 35;
                        if (this.powerCounter >> 16 > 220 + this.strikeImage.getHeight() * 5) {
                            this.powerCounter = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.stateTime += elapsedMillis;
    }
}
