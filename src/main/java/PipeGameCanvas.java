/*
 * Runs a pipe-laying puzzle on a 176x208 full-screen canvas: the player drops pieces from a
 * three-piece deck onto a bordered grid while water, once a fuel gauge fills, creeps cell by cell
 * out of a 3x3 source. run() is a loop re-queued through Display.callSerially; when unpaused in
 * GAME it raises fuel, advances the water and rewrites its cell, then repaints. keyPressed moves
 * the cursor, places pieces and answers prompts, and paint draws everything from the same fields.
 * buildLevel generates a level into grid and levelTemplate, resetBoard restores it for each
 * attempt, and SaveData carries progress between sessions.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid cells are ints: the high nibble (value / 0x10) is the pipe shape, 0 for none, and the low
 * nibble is 0 for empty, 1 to 9 for a tile image, 0x0A or 0x0B for a water start cell, 0x0E or
 * 0x0F for the source, or, in a pipe cell, 1 for dry and 2 to 8 for fill frames. Shape 1 is a
 * horizontal straight, 2 a vertical one, 3 to 6 are elbows, and 8 and up is a crossing whose
 * horizontal fill is kept in the high nibble as 7 plus a frame column, so 0x81 is a dry crossing.
 */
final class PipeGameCanvas

        extends FullCanvas

        implements Runnable {

    // canvas states (for method run())

    private static final byte GAME = 0;

    /**
     * Level intro state; run() moves nothing outside GAME, and key 0 in any non-GAME state returns
     * to GAME.
     */
    private static final byte LEVELINIT = 1;

    private static final byte LEVELFAILED = 2;

    /**
     * Entered from loseLife when lives drops to 0 or below.
     */
    private static final byte GAMEOVER = 4;

    /**
     * Set only when level 15 is completed; paint reacts to it by saving and leaving the canvas.
     */
    private static final byte LEVELCLEARED = 3;

    // coordinates constants

    private static final int TOP_H_SEPARATOR_Y = 3;

    /**
     * Used as the x of the single lives-left digit in the top bar.
     */
    private static final int LEVEL_X = 36;

    /**
     * x of the four score digits in the top bar.
     */
    private static final int SCORE_X = 47;

    /**
     * PROGRESSBAR_X/Y place the percentage digits and the text cell shown instead of them; the bar
     * image itself is placed by PROGRESSTEXT_X/Y.
     */
    private static final int PROGRESSBAR_X = 76;

    private static final int PROGRESSBAR_Y = 4;

    private static final int PROGRESSTEXT_X = 37;

    private static final int PROGRESSTEXT_Y = 12;

    /**
     * One of the five state constants; only GAME lets run() move the water and lets the direction
     * and fire keys act.
     */
    private byte state;

// main data (persistent)

    private int level;

    /**
     * Starts at 3 for a new game; the top bar shows lives - 1.
     */
    private int lives;

    /**
     * Running score; during fast flow points collect in bonus instead and are added when the level
     * is won.
     */
    private int score;

    /**
     * Score copied at each resetBoard; saveState writes this rather than the live score, so a
     * resumed game starts from the score the current board began with.
     */
    private int checkpointScore;

// level data

    private int pipesPlaced;

    /**
     * pipesPlaced counts cells the water has moved into since resetBoard, not pieces dropped; when
     * it equals pipesToFull, fast flow starts.
     */
    private int pipesToFull;

// view port parameters

    private int viewCols;

    /**
     * viewCols and viewRows are the cells that fit across the screen and down below the top bar,
     * minus one; moveCursor scrolls when the cursor reaches them.
     */
    private int viewRows;

    /**
     * scrollX/scrollY is the grid cell drawn at the left and top edge of the play area.
     */
    private int scrollX;

    private int scrollY;

    /**
     * Indexed [x][y], (side + 2) square: a ring of tile values surrounds the playfield and blocks
     * both cursor and water.
     */
    private int[][] grid;

    /**
     * Cursor cell; moveCursor keeps it inside the border ring.
     */
    private int cursorX;

    private int cursorY;

    /**
     * sourceX/sourceY is the top-left cell of the 3x3 source block.
     */
    private int sourceX;

    private int sourceY;

// flow data

    private int flowX;

    /**
     * flowX/flowY is the cell the water front is currently in.
     */
    private int flowY;

    /**
     * Fill phase 1 to 5 of the current cell; on a tick at 5 the water tries to move on, and a
     * successful move sets it back to 2.
     */
    private byte flowStep;

    /**
     * 0 starts the water leftward from the source's middle-left cell, 1 rightward from its
     * middle-right cell.
     */
    private byte startSide;

    /**
     * Frame 0 to 4 of the start-cell water strip, following flowStep while the water is still in
     * the start cell.
     */
    private byte waterOffset;

    /**
     * 1 left, 2 right, 3 up, 4 down, as the x/y steps in run() show; after a move it holds the
     * direction the water will leave the current cell.
     */
    private byte flowDirection;

    /**
     * Copy of the freshly generated grid, restored by resetBoard on every attempt.
     */
    private int[][] levelTemplate;

    /**
     * Only written together with startSide in buildLevel, so resetBoard's copy from it keeps the
     * same side for retries.
     */
    private byte nextStartSide;

    /**
     * Index 0 is the empty tile; obstacle values 1 and up index the rest.
     */
    private Image[] tileImages;

    private Image sourceImage;

    /**
     * Two strips, for the 0x0A and 0x0B start cells.
     */
    private Image[] waterImages;

    /**
     * Deck of upcoming pieces; entry 0 is placed next and the others move up.
     */
    private byte[] nextTiles = new byte[3];

    /**
     * Gauge from -1 to 10; the water only moves once it has reached 10.
     */
    private int fuel;

    /**
     * Set once pipesToFull cells are filled: flow ticks get shorter, points go to bonus, and a
     * dead end wins the level instead of costing a life.
     */
    private boolean fastFlow;

    /**
     * Points earned during fast flow; reset by resetBoard, shown added to score, and added for
     * real only on a win.
     */
    private int bonus;

// timing parameters

    private long lastFillTime;

    /**
     * lastFillTime and lastFlowTime are clock readings of the last fuel and flow ticks; resetBoard
     * sets both to 0.
     */
    private long lastFlowTime;

// misc

    private static Image background = null;

    static {

        try {

            // Top-bar image, loaded once for the class; its height also sets viewRows in
            // buildLevel.
            background = Image.createImage("/t.png");

        } catch (Throwable e) {

            background = null;
        }
    }

    /**
     * Set when the canvas hands the display to another screen; run() then stops re-queuing itself.
     */
    private boolean exiting;

    private Font bigFont;

    private Font smallFont;

    /**
     * Package-visible; starts true and is set again whenever the canvas is shown or hidden, so
     * play resumes only on a key press.
     */
    boolean paused;

    /**
     * Creates a paused canvas with no level; grid stays null until restoreState builds one, and
     * paint skips the board while it is null.
     */
    public PipeGameCanvas() {

        paused = true;
        exiting = false;

        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    }

    /**
     * Sleeps the rest of a 20 ms frame budget, then queues run() again; a frame that took 7 ms
     * sleeps 13 ms, one over 20 ms is queued at once. A zero difference skips the sleep, which is
     * how showNotify's (0, 0) call restarts the loop without waiting.
     */
    private void scheduleFrame(long start, long end) {
        long elapsed = end - start;
        if (elapsed != 0) {
            if (elapsed < 20) {
                try {
                    Thread.sleep(20 - elapsed);
                } catch (Exception e) {
                    // keep rendering if sleep is interrupted
                }
            }
        }

        // Per MIDP, callSerially runs run() on the event thread after pending repaints are
        // serviced, so each tick follows the previous frame's paint.
        Display.getDisplay(GameApp.midlet).callSerially(this);
    }

    /**
     * Each frame: stop if leaving or off screen; otherwise apply the fuel and flow timers when
     * unpaused in GAME, then repaint and schedule the next frame.
     */
    public final void run() {

        // Returning without scheduling ends the loop; showNotify starts it again.
        if (exiting || Display.getDisplay(GameApp.midlet).getCurrent() != this)
            return;

        long start;

        start = System.currentTimeMillis();

        // game engine

        if (!paused) {

            switch (state) {
                case GAME:
                    // fuel management
                    int fillInterval = 1500 - 30 * level;
                    // Fuel rises by one per fillInterval, 1500 - 30 * level ms (1470 on level 1),
                    // until 10. It starts at -1 with lastFillTime 0, so the first rise is
                    // immediate and ten more intervals pass before the water moves, about 14.7 s
                    // on level 1.
                    if (fuel < 10
                            && (System.currentTimeMillis() - lastFillTime) > fillInterval) {
                        fuel++;
                        lastFillTime = System.currentTimeMillis();
                    }
                    // flow management
                    int flowInterval;
                    // Flow tick length is 1000 - 20 * level ms normally (980 on level 1) and 320 -
                    // 10 * level in fast flow (310 on level 1).
                    if (fastFlow) {
                        flowInterval = 320 - 10 * level;
                    } else {
                        flowInterval = 1000 - 20 * level;
                    }
                    // One flow tick: flowStep walks 1 to 5 through the current cell, and at 5 the
                    // water tries to enter the neighbour in flowDirection; after the flowStep
                    // switch the tick scores a point and rewrites the current cell's fill.
                    // Breaking out of the flow block skips both but still stamps lastFlowTime.
                    if (fuel > 9
                            && ((System.currentTimeMillis() - lastFlowTime) > flowInterval)) {
                        flow: {
                            switch (flowStep) {
                                // Steps 1 to 4 only advance the phase; the cell picture is updated
                                // after the switch.
                                case 1: {
                                    flowStep = 2;
                                    break;
                                }
                                case 2: {
                                    flowStep = 3;
                                    break;
                                }
                                case 3: {
                                    flowStep = 4;
                                    break;
                                }
                                case 4: {
                                    flowStep = 5;
                                    break;
                                }
                                case 5: {
                                    // Move attempt: each direction case steps the test
                                    // coordinates, hands an empty or non-pipe neighbour to
                                    // isPipeConnected, then checks the shape. A straight along the
                                    // direction or any crossing passes, an elbow open to the
                                    // incoming side turns the water, and any other shape costs a
                                    // life.
                                    boolean pipeAdded = false;
                                    int testX = flowX;
                                    int testY = flowY;
                                    // moves the water into the next cell, if it connects
                                    move: {
                                        switch (flowDirection) {
                                            // Moving left, so the water enters the neighbour
                                            // through its right side: elbow 3 sends it up, elbow 6
                                            // down, straight 1 keeps it going.
                                            case 1: {
                                                testX--;
                                                int pipe = grid[testX][testY] / 0x10;
                                                if (!isPipeConnected(grid[testX][testY])) {
                                                    break move;
                                                }
                                                switch (pipe) {
                                                    case 3: {
                                                        flowDirection = 3;
                                                        break;
                                                    }
                                                    case 6: {
                                                        flowDirection = 4;
                                                        break;
                                                    }
                                                    case 1: {
                                                        break;
                                                    }
                                                    // Shapes 7 and up are crossings and pass in every
                                                    // direction; 2, 4 and 5 have no right-side opening
                                                    // here and cost a life.
                                                    default:
                                                        if (pipe >= 7) {
                                                            break;
                                                        }
                                                        loseLife();
                                                        break move;
                                                }
                                                break;
                                            }
                                            // Moving right, entering through the left side: elbow
                                            // 4 turns the water up, elbow 5 down, straight 1 lets
                                            // it pass.
                                            case 2: {
                                                testX++;
                                                int pipe = grid[testX][testY] / 0x10;
                                                if (!isPipeConnected(grid[testX][testY])) {
                                                    break move;
                                                }
                                                switch (pipe) {
                                                    case 4: {
                                                        flowDirection = 3;
                                                        break;
                                                    }
                                                    case 5: {
                                                        flowDirection = 4;
                                                        break;
                                                    }
                                                    case 1: {
                                                        break;
                                                    }
                                                    default:
                                                        if (pipe >= 7) {
                                                            break;
                                                        }
                                                        loseLife();
                                                        break move;
                                                }
                                                break;
                                            }
                                            // Moving up, entering through the bottom: elbow 5
                                            // turns the water left, elbow 6 right, straight 2 lets
                                            // it pass.
                                            case 3: {
                                                testY--;
                                                int pipe = grid[testX][testY] / 0x10;
                                                if (!isPipeConnected(grid[testX][testY])) {
                                                    break move;
                                                }
                                                switch (pipe) {
                                                    case 5: {
                                                        flowDirection = 1;
                                                        break;
                                                    }
                                                    case 6: {
                                                        flowDirection = 2;
                                                        break;
                                                    }
                                                    case 2: {
                                                        break;
                                                    }
                                                    default:
                                                        if (pipe >= 7) {
                                                            break;
                                                        }
                                                        loseLife();
                                                        break move;
                                                }
                                                break;
                                            }
                                            // Moving down, entering through the top: elbow 3 turns
                                            // the water right, elbow 4 left, straight 2 lets it
                                            // pass.
                                            case 4: {
                                                testY++;
                                                int pipe = grid[testX][testY] / 0x10;
                                                if (!isPipeConnected(grid[testX][testY])) {
                                                    break move;
                                                }
                                                switch (pipe) {
                                                    case 3: {
                                                        flowDirection = 2;
                                                        break;
                                                    }
                                                    case 4: {
                                                        flowDirection = 1;
                                                        break;
                                                    }
                                                    case 2: {
                                                        break;
                                                    }
                                                    default:
                                                        if (pipe >= 7) {
                                                            break;
                                                        }
                                                        loseLife();
                                                        break move;
                                                }
                                                break;
                                            }
                                        }
                                        // Example: moving right from (5, 6) into (6, 6) holding
                                        // 0x41 turns the water up and makes (6, 6) the current
                                        // cell at flowStep 2, so this same tick rewrites it as
                                        // 0x42.
                                        flowX = testX;
                                        flowY = testY;
                                        flowStep = 2;
                                        pipeAdded = true;
                                    }
                                    // A failed move in normal flow ends the tick here, loseLife
                                    // having already set LEVELFAILED or GAMEOVER. In fast flow
                                    // loseLife does nothing, so a dead end clears fastFlow and
                                    // falls through to finish the level below.
                                    if (!pipeAdded) {
                                        if (!fastFlow) {
                                            break flow;
                                        }
                                        fastFlow = false;
                                    }
                                    // Counts each cell the water enters, plus the final dead end
                                    // in fast flow. Hitting pipesToFull exactly starts fast flow
                                    // and keeps going; being at or past it with fastFlow off wins
                                    // the level.
                                    pipesPlaced++;
                                    if (pipesPlaced == pipesToFull) {
                                        fastFlow = true;
                                        break;
                                    }
                                    if (pipesPlaced >= pipesToFull && !fastFlow) {
                                        // Score gains level + bonus, e.g. 3 + 12 = 15 on level 3
                                        // after 12 fast-flow ticks; below level 15 the next board
                                        // is built at once and its intro shown, while level 15
                                        // ends the game as cleared.
                                        score += level + bonus;
                                        if (level < 15) {
                                            buildLevel();
                                            // Must follow buildLevel, whose resetBoard sets state
                                            // to GAME.
                                            state = LEVELINIT;
                                            break flow;
                                        }
                                        state = LEVELCLEARED;
                                        break flow;
                                    }
                                    break;
                                }
                            }
                            // Every completed flow tick is worth one point, credited to bonus
                            // during fast flow.
                            if (fastFlow) {
                                bonus++;
                            } else {
                                score++;
                            }
                            // Rewrites the current cell for the new flowStep. Start cells 0x0A and
                            // 0x0B keep their value and only move waterOffset to flowStep - 1,
                            // which paint uses to pick a frame of the start strip.
                            int gridValue = grid[flowX][flowY];
                            int newType;
                            switch (gridValue) {
                                case 0x0A:
                                case 0x0B: {
                                    switch (flowStep) {
                                        case 1: {
                                            waterOffset = 0;
                                            break;
                                        }
                                        case 2: {
                                            waterOffset = 1;
                                            break;
                                        }
                                        case 3: {
                                            waterOffset = 2;
                                            break;
                                        }
                                        case 4: {
                                            waterOffset = 3;
                                            break;
                                        }
                                        case 5: {
                                            waterOffset = 4;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Pipe cells: the new low nibble is a column of the shape's sprite
                                // row, 1 dry and 8 full; flowSteps 2 to 4 give 2 to 4 for one of
                                // the shape's two fill directions and 5 to 7 for the other, chosen
                                // per shape from the direction the water leaves the cell.
                                default: {
                                    boolean bridge = false;
                                    int pipeCode = gridValue / 0x10;
                                    int waterCode = gridValue % 0x10;
                                    newType = 0;
                                    switch (flowStep) {
                                        case 1:
                                            newType = 1;
                                            break;
                                        // Example: shape 1 with water leaving left gets 5 at
                                        // flowStep 2, then 6, 7 and finally 8 at flowStep 5, so
                                        // the cell goes 0x15, 0x16, 0x17, 0x18.
                                        case 2:
                                            switch (pipeCode) {
                                                // Crossings and any code outside 1 to 6: horizontal
                                                // flow marks bridge so the fill goes to the high
                                                // nibble below, while vertical flow fills the low
                                                // nibble like a vertical straight.
                                                default:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 5;
                                                            bridge = true;
                                                            break;
                                                        case 2:
                                                            newType = 2;
                                                            bridge = true;
                                                            break;
                                                        case 3:
                                                            newType = 5;
                                                            break;
                                                        case 4:
                                                            newType = 2;
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 5;
                                                            break;
                                                        case 2:
                                                            newType = 2;
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    switch (flowDirection) {
                                                        case 3:
                                                            newType = 5;
                                                            break;
                                                        case 4:
                                                            newType = 2;
                                                            break;
                                                    }
                                                    break;
                                                case 3:
                                                    switch (flowDirection) {
                                                        case 2:
                                                            newType = 2;
                                                            break;
                                                        case 3:
                                                            newType = 5;
                                                            break;
                                                    }
                                                    break;
                                                case 4:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 5;
                                                            break;
                                                        case 3:
                                                            newType = 2;
                                                            break;
                                                    }
                                                    break;
                                                case 5:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 5;
                                                            break;
                                                        case 4:
                                                            newType = 2;
                                                            break;
                                                    }
                                                    break;
                                                case 6:
                                                    switch (flowDirection) {
                                                        case 2:
                                                            newType = 2;
                                                            break;
                                                        case 4:
                                                            newType = 5;
                                                            break;
                                                    }
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (pipeCode) {
                                                default:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 6;
                                                            bridge = true;
                                                            break;
                                                        case 2:
                                                            newType = 3;
                                                            bridge = true;
                                                            break;
                                                        case 3:
                                                            newType = 6;
                                                            break;
                                                        case 4:
                                                            newType = 3;
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 6;
                                                            break;
                                                        case 2:
                                                            newType = 3;
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    switch (flowDirection) {
                                                        case 3:
                                                            newType = 6;
                                                            break;
                                                        case 4:
                                                            newType = 3;
                                                            break;
                                                    }
                                                    break;
                                                case 3:
                                                    switch (flowDirection) {
                                                        case 2:
                                                            newType = 3;
                                                            break;
                                                        case 3:
                                                            newType = 6;
                                                            break;
                                                    }
                                                    break;
                                                case 4:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 6;
                                                            break;
                                                        case 3:
                                                            newType = 3;
                                                            break;
                                                    }
                                                    break;
                                                case 5:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 6;
                                                            break;
                                                        case 4:
                                                            newType = 3;
                                                            break;
                                                    }
                                                    break;
                                                case 6:
                                                    switch (flowDirection) {
                                                        case 2:
                                                            newType = 3;
                                                            break;
                                                        case 4:
                                                            newType = 6;
                                                            break;
                                                    }
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            switch (pipeCode) {
                                                default:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 7;
                                                            bridge = true;
                                                            break;
                                                        case 2:
                                                            newType = 4;
                                                            bridge = true;
                                                            break;
                                                        case 3:
                                                            newType = 7;
                                                            break;
                                                        case 4:
                                                            newType = 4;
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 7;
                                                            break;
                                                        case 2:
                                                            newType = 4;
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    switch (flowDirection) {
                                                        case 3:
                                                            newType = 7;
                                                            break;
                                                        case 4:
                                                            newType = 4;
                                                            break;
                                                    }
                                                    break;
                                                case 3:
                                                    switch (flowDirection) {
                                                        case 2:
                                                            newType = 4;
                                                            break;
                                                        case 3:
                                                            newType = 7;
                                                            break;
                                                    }
                                                    break;
                                                case 4:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 7;
                                                            break;
                                                        case 3:
                                                            newType = 4;
                                                            break;
                                                    }
                                                    break;
                                                case 5:
                                                    switch (flowDirection) {
                                                        case 1:
                                                            newType = 7;
                                                            break;
                                                        case 4:
                                                            newType = 4;
                                                            break;
                                                    }
                                                    break;
                                                case 6:
                                                    switch (flowDirection) {
                                                        case 2:
                                                            newType = 4;
                                                            break;
                                                        case 4:
                                                            newType = 7;
                                                            break;
                                                    }
                                                    break;
                                            }
                                            break;
                                        // Full frame for every shape; on a crossing, horizontal
                                        // flow is again routed to the bridge.
                                        case 5:
                                            if (pipeCode > 7
                                                    && (flowDirection == 1 || flowDirection == 2)) {
                                                bridge = true;
                                            }
                                            newType = 8;
                                            break;
                                    }
                                    // Crossing with horizontal flow: 7 + frame goes into the high
                                    // nibble and the old low nibble is kept, so vertical and
                                    // horizontal fills are tracked apart. A dry crossing 0x81
                                    // filled leftward becomes 0xC1 at flowStep 2 and 0xF1 at
                                    // flowStep 5; the high nibble tops out at 15.
                                    if (pipeCode > 7 && bridge) {
                                        pipeCode = newType + 7;
                                        newType = waterCode;
                                    }
                                    grid[flowX][flowY] = pipeCode * 16 + newType;
                                    break;
                                }
                            }
                        }
                        // Stamped on every flow tick, including one cut short by break flow.
                        lastFlowTime = System.currentTimeMillis();
                    }
                    break;

            }

        }

        // Repaints and reschedules even while paused or outside GAME, so the prompts and pause
        // text stay on screen.
        repaint();

        scheduleFrame(start, System.currentTimeMillis());
    }

    /**
     * Becoming visible pauses play and restarts the run() loop without the frame wait.
     */
    protected final void showNotify() {

        paused = true;
        scheduleFrame(0, 0);
    }

    /**
     * Hiding only pauses; run() stops on its own once the canvas is no longer current.
     */
    protected final void hideNotify() {

        paused = true;

    }

    /**
     * Persists the in-progress flag, lives, checkpointScore and level - 1, so points earned on the
     * board since its last reset are not kept.
     */
    final void saveState(boolean inProgress) {
        SaveData sData = new SaveData();
        sData.inProgress = inProgress;
        sData.lives = this.lives;
        sData.progress = this.level - 1;
        sData.score = this.checkpointScore;
        sData.save();
    }

    /**
     * Starts level 1 with 3 lives and no score, unless resuming was asked for and the stored
     * record is flagged in progress.
     */
    final void restoreState(boolean isInProgress) {
        level = 0;
        lives = 3;
        score = 0;
        // the saved level is one below the current one, buildLevel() steps it up again
        if (isInProgress) {
            SaveData sData = new SaveData();
            // Only a record flagged in progress is resumed; otherwise the fresh values above
            // stand.
            if (sData.inProgress) {
                level = sData.progress;
                lives = sData.lives;
                score = sData.score;
            }
        }
        buildLevel();
        // Set after buildLevel, whose resetBoard leaves GAME, so the level intro shows first.
        state = LEVELINIT;
    }

    /**
     * Advances level, picks the theme images, sizes and fills a new grid, derives pipesToFull,
     * deals the deck and calls resetBoard to place the water start.
     */
    private void buildLevel() {
        level++;
        // Levels 5 to 9 take the second half of each two-part sheet, the same range for which
        // paint uses its other background colour; all other levels take the first half.
        Image tilesBMP = GameApp.splitImage(GameApp.images[2], 1, 2)[level >= 5
                && level <= 9 ? 1 : 0];
        tileImages = GameApp.splitImage(tilesBMP, 5, 1);
        sourceImage = GameApp.splitImage(GameApp.images[12], 1, 2)[level >= 5
                && level <= 9 ? 1 : 0];
        waterImages = GameApp.splitImage(GameApp
                .splitImage(GameApp.images[9], 1, 2)[level >= 5 && level <= 9 ? 1
                : 0], 1, 2);

        // generates level
        int side = 18;
        // Playfield side is 12 up to level 5, 15 for 6 to 9 and 18 from 10; the arrays get two
        // extra rows and columns for the border ring.
        if (level <= 5) {
            side = 12;
        } else if (level > 5 && level < 10) {
            side = 15;
        }
        grid = new int[side + 2][side + 2];
        levelTemplate = new int[side + 2][side + 2];
        int density = 0;
        // clears the inner grid
        for (int x = 1; x < grid.length - 2; x++) {
            for (int y = 1; y < grid[x].length - 2; y++) {
                grid[x][y] = 0;
            }
        }
        // With randomUpTo(5) at most 5, sourceX runs up to 7 and the block plus its one-cell
        // margin ends at column 10, inside even the 12-cell playfield.
        sourceX = 2 + GameApp.randomUpTo(5);
        sourceY = 2 + GameApp.randomUpTo(5);
        for (int h = sourceX; h < sourceX + 3; h++) {
            for (int k = sourceY; k < sourceY + 3; k++) {
                grid[h][k] = 0x0F;
            }
        }
        // The corner is 0x0E and the other eight cells 0x0F; paint skips both values and draws
        // sourceImage once from the corner.
        grid[sourceX][sourceY] = 0x0E;

        // Border cells get 1 + randomUpTo(tileImages.length - 2), a non-zero tile for a
        // non-negative draw, which stops both moveCursor and the water.
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                if (y == 0 || y == grid[x].length - 1 || x == 0
                        || x == grid.length - 1) {
                    grid[x][y] = 1 + GameApp.randomUpTo(tileImages.length - 2);
                } else {
                    // source cells stay untouched
                    boolean ok = grid[x][y] < 0x0E;
                    // not near the source (1 square apart)
                    ok = (ok & !(x >= sourceX - 1 && x <= sourceX + 3 && y >= sourceY
                            - 1 && y <= sourceY + 3));
                    // up to the source area, only cells with odd coordinates
                    if (x <= sourceX + 3 && y <= sourceY + 3) {
                        ok = ok & (x % 2 == 1 && y % 2 == 1);
                    }
                    // fills cell
                    if (ok) {
                        // Obstacle chance rises with level: an allowed cell is filled when
                        // randomUpTo(10) falls below 2, 3 or 4.
                        if (level <= 5) {
                            density = 2;
                        } else if (level > 5 && level < 10) {
                            density = 3;
                        } else if (level >= 10) {
                            density = 4;
                        }
                        if (GameApp.randomUpTo(10) < density) {
                            grid[x][y] = 1 + GameApp.randomUpTo(tileImages.length - 2);
                        }
                    }
                }
            }
        }
        // Copies the finished grid into levelTemplate and counts the cells still 0, the space left
        // for pipes.
        int maxSquaresToFull = 0;
        for (int j = 0; j < grid.length; j++) {
            for (int i = 0; i < grid[j].length; i++) {
                levelTemplate[j][i] = grid[j][i];
                if (grid[j][i] == 0)
                    maxSquaresToFull++;
            }
        }
        // pipesToFull is the level formula capped at half the empty cells: level 1 needs min(empty
        // / 2, 7), level 6 min(empty / 2, 39), level 10 min(empty / 2, 85).
        if (level <= 4) {
            pipesToFull = Math.min(maxSquaresToFull / 2, 5 + 2 * level);
        } else if (level > 4 && level < 8) {
            pipesToFull = Math.min(maxSquaresToFull / 2, 15 + 4 * level);
        } else if (level >= 8) {
            pipesToFull = Math.min(maxSquaresToFull / 2, 25 + 6 * level);
        }

        // startSide and nextStartSide take the same draw.
        startSide = nextStartSide = GameApp.randomUpTo(1);
        // 176 / 16 gives 11 cells across, so viewCols is 10; viewRows likewise comes from the
        // height left under the top-bar image.
        viewCols = 176 / 16 - 1;
        viewRows = (208 - background.getHeight()) / 16 - 1;
        // Deck values come from randomUpTo(6); keyPressed turns value 6 into the crossing.
        nextTiles[0] = GameApp.randomUpTo(6);
        nextTiles[1] = GameApp.randomUpTo(6);
        nextTiles[2] = GameApp.randomUpTo(6);
        resetBoard();
    }

    /**
     * Restores the template grid and resets the flow, fuel, timers, cursor and scroll for a new
     * attempt; score is kept and copied into checkpointScore.
     */
    private void resetBoard() {
        for (int x = 0; x < levelTemplate.length; x++) {
            for (int y = 0; y < levelTemplate[0].length; y++) {
                grid[x][y] = levelTemplate[x][y];
            }
        }
        fastFlow = false;
        bonus = 0;
        pipesPlaced = 0;
        // The start cell is in the source's middle row, on its left column flowing left (0x0A) or
        // its right column flowing right (0x0B), with the cursor one cell further out, where the
        // first pipe has to go.
        switch (startSide) {
            case 0: {
                flowX = sourceX;
                flowY = sourceY + 1;
                cursorX = flowX - 1;
                cursorY = flowY;
                flowDirection = 1;
                grid[flowX][flowY] = 0x0A;
                break;
            }
            case 1: {
                flowX = sourceX + 2;
                flowY = sourceY + 1;
                cursorX = flowX + 1;
                cursorY = flowY;
                flowDirection = 2;
                grid[flowX][flowY] = 0x0B;
                break;
            }
        }
        startSide = nextStartSide;
        waterOffset = 0;
        flowStep = 1;
        lastFillTime = 0;
        lastFlowTime = 0;
        fuel = -1;
        // Scrolls so the cursor is inside the view, e.g. cursorX 12 with viewCols 10 gives scrollX
        // 2.
        scrollX = (cursorX > viewCols ? cursorX - viewCols : 0);
        scrollY = (cursorY > viewRows ? cursorY - viewRows : 0);
        state = GAME;
        checkpointScore = score;
    }

    /**
     * Soft key 1 toggles pause; soft key 2, ignored while paused, saves a resumable game and
     * returns to the menu; 5 or FIRE unpauses. Outside GAME only 0 acts, otherwise keys move the
     * cursor in eight directions or place the front deck piece.
     */
    protected final void keyPressed(int keyCode) {

        if (keyCode == KEY_SOFTKEY1) {
            if (paused)
                paused = false;
            else
                paused = true;
            return;
        }
        if (keyCode == KEY_SOFTKEY2) {
            if (!paused) {
                exiting = true;
                saveState(true);
                GameApp.showMenu();
            }
            return;
        }

        int gameAction = getGameAction(keyCode);

        if (paused && (gameAction == FIRE || keyCode == KEY_NUM5)) {
            paused = false;
            repaint();
            return;
        }
        // Key 0 answers the prompt: a failed level restarts its board, game over saves a finished
        // game and shows the score, and any other non-GAME state, such as the level intro, just
        // returns to play.
        if (state != GAME) {
            if (keyCode == KEY_NUM0) {
                switch (state) {
                    case LEVELFAILED: {
                        resetBoard();
                        break;
                    }
                    case GAMEOVER: {
                        saveState(false);
                        exiting = true;
                        GameApp.showScore(score, level);
                        break;
                    }
                }
                // Applied after every branch; resetBoard has already set GAME itself.
                state = GAME;
            }
        } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
            moveCursor(1, 0);
        } else if (gameAction == LEFT || keyCode == KEY_NUM4) {
            moveCursor(-1, 0);
        } else if (gameAction == UP || keyCode == KEY_NUM2) {
            moveCursor(0, -1);
        } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
            moveCursor(0, 1);
        } else if (keyCode == KEY_NUM1) {
            moveCursor(-1, -1);
        } else if (keyCode == KEY_NUM3) {
            moveCursor(1, -1);
        } else if (keyCode == KEY_NUM7) {
            moveCursor(-1, 1);
        } else if (keyCode == KEY_NUM9) {
            moveCursor(1, 1);
        } else if (gameAction == FIRE || keyCode == KEY_NUM5) {
            // The same test paint uses to mark the cursor as blocked.
            if (canPlaceAtCursor()) {
                // cell is free or holds a pipe without water:
                int deckType = 0;
                if (nextTiles[0] == 6) {
                    deckType = 1;
                }
                // Shape is deck value + 1, except 6, which skips to 8, the crossing; the low
                // nibble 1 marks it dry. Deck value 2 gives 0x31 and 6 gives 0x81.
                grid[cursorX][cursorY] = (nextTiles[0] + 1 + deckType) * 0x10
                        + 0x01;
                // The deck moves forward and a new piece is dealt at the back.
                nextTiles[0] = nextTiles[1];
                nextTiles[1] = nextTiles[2];
                nextTiles[2] = GameApp.randomUpTo(6);
                repaint();
            }
        }
        repaint();
    }

    /**
     * Paints in layers: theme background, grid tiles and source, pipe sprites, cursor, top bar
     * with lives, score, progress, deck and fuel, then the message panel when paused or not in
     * GAME.
     */
    public final void paint(Graphics g) {

        // Levels 5 to 9 use the second theme, matching buildLevel's image choice.
        if (level >= 5 && level <= 9) {
            g.setColor(244, 180, 124);
        } else {
            g.setColor(67, 124, 12);
        }

        g.fillRect(0, 0, 176, 208);

        // draws grid blocks

        if (grid != null) {

            // sets whole display screen context
            g.setClip(0, 0, 176, 208);

            // draws water source block
            g.drawImage(sourceImage, (sourceX - scrollX) * 0x10,
                    (sourceY - scrollY + 1) * 0x10, Graphics.TOP | Graphics.LEFT);

            // determines what blocks of the grid may be drawn
            int xLim = Math.min(grid.length, scrollX + viewCols + 2);
            // Draws viewCols + 2 columns and viewRows + 2 rows from the scroll origin, limited to
            // the grid, so partly visible edge cells are covered, e.g. 12 columns, 192 px, on a
            // 176 px screen.
            int yLim = Math.min(grid[0].length, scrollY + viewRows + 2);
            // for all those blocks
            for (int x = scrollX; x < xLim; x++) {
                for (int y = scrollY; y < yLim; y++) {
                    // determines corner position
                    int destX = (x - scrollX) * 0x10;
                    // Grid rows start one cell, 16 px, down, below the top bar.
                    int destY = ((y - scrollY) + 1) * 0x10;
                    // sets clipping view
                    g.setClip(destX, destY, 16, 16);
                    // default: empty tile
                    Image image = tileImages[0];
                    // Empty cells and pipe cells (0x10 and up) get the empty tile as background;
                    // pipes go on top in the second pass.
                    if (grid[x][y] > 0 && grid[x][y] < 10) {
                        image = tileImages[grid[x][y]];
                        // draws the water start tile
                    } else if (grid[x][y] >= 0x0A && grid[x][y] < 0x0E) {
                        // waterImages holds horizontal frame strips; shifting left by waterOffset
                        // * 16 under the 16x16 clip shows one frame, e.g. offset 3 draws the strip
                        // from destX - 48.
                        image = waterImages[grid[x][y] - 0x0A];
                        g.drawImage(image, destX - (waterOffset * 0x10), destY,
                                Graphics.TOP | Graphics.LEFT);
                        continue;

                        // source cells are already drawn
                    } else if (grid[x][y] >= 0x0E && grid[x][y] < 0x10) {
                        continue;

                    }
                    // draws the block
                    g.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // draws pipes associated to the grid blocks

            // for all over blocks
            for (int x = scrollX; x < xLim; x++) {
                for (int y = scrollY; y < yLim; y++) {
                    // if the block is a pipe
                    if (grid[x][y] / 0x10 > 0) {

                        // determines corner position
                        int destX = (x - scrollX) * 0x10;
                        int destY = ((y - scrollY) + 1) * 0x10;
                        // sets clipping view
                        g.setClip(destX, destY, 16, 16);

                        int pipeY;
                        int pipeX;

                        // Sprite sheet images[11] has a row per shape (row = shape - 1) and a
                        // column per fill value (column = low nibble - 1); the 16x16 clip shows
                        // one cell of it.
                        int pipeCode = grid[x][y] / 0x10;
                        int pipeType = grid[x][y] % 0x10;

                        // Crossings draw the low nibble's frame from row 1, the vertical straight,
                        // then the bridge from row 6 (0x60 px down) at column high nibble - 8;
                        // e.g. 0xC3 draws vertical column 2 and bridge column 4.
                        if (pipeCode >= 7) {

                            // simple pipe
                            pipeX = destX - ((pipeType - 1) * 0x10);
                            pipeY = destY - 0x10;

                            g.drawImage(GameApp.images[11], pipeX, pipeY, Graphics.TOP | Graphics.LEFT);

                            // bridge
                            pipeX = destX - ((pipeCode - 7 - 1) * 0x10);
                            pipeY = destY - 0x60;

                            g.drawImage(GameApp.images[11], pipeX, pipeY, Graphics.TOP | Graphics.LEFT);

                        } else {

                            // simple pipe
                            pipeX = destX - ((pipeType - 1) * 0x10);
                            pipeY = destY - ((pipeCode - 1) * 0x10);

                            g.drawImage(GameApp.images[11], pipeX, pipeY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }

        // draws cursor

        // sets clipping all over the screen
        g.setClip(0, 0, 176, 208);
        // sets color to black
        g.setColor(0, 0, 0);
        // determines cursor position on the canvas
        int xPos = (cursorX - scrollX) * 0x10;
        int yPos = ((cursorY - scrollY) + 1) * 0x10;
        // draws the cursor
        g.drawRect(xPos, yPos, 15, 15);
        // if no tile can be placed at the cursor
        if (!canPlaceAtCursor()) {
            // marks the cursor as blocked
            g.drawImage(GameApp.images[3], xPos, yPos, Graphics.TOP | Graphics.LEFT);
        }

        // draws top bar area

        g.setClip(0, 0, 176, 208);
        // The top-bar image is drawn after the grid and cursor, covering whatever of them reaches
        // into it.
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // remaining lives
        GameApp.drawDigits(this.lives - 1, 1, g, GameApp.images[8], LEVEL_X,
                TOP_H_SEPARATOR_Y, 0);

        // score
        GameApp.drawDigits(this.score + this.bonus, 4, g, GameApp.images[8],
                SCORE_X, TOP_H_SEPARATOR_Y, 0);

        // water progression bar and text
        // level intro or fast flow: no percentage
        if (state == LEVELINIT || fastFlow) {
            // Both the level intro and fast flow show a fixed 15x7 cell of images[6], taken 60 px
            // into the strip, instead of a percentage.
            g.setClip(PROGRESSBAR_X, PROGRESSBAR_Y, 15, 7);
            // draws text
            g.drawImage(GameApp.images[6], PROGRESSBAR_X - 60,
                    PROGRESSBAR_Y, Graphics.TOP | Graphics.LEFT);
        } else {
            // write progression text
            int progress = Math.min(99, ((pipesPlaced * 100)
                    + (flowStep - 1) * 20) / pipesToFull);
            // draws progress bar
            g.setClip(PROGRESSTEXT_X, PROGRESSTEXT_Y,
                    GameApp.images[19].getWidth() - 1, GameApp.images[19]
                            .getHeight());
            // progress is pipesPlaced in hundreds plus 20 per flowStep past 1, over pipesToFull,
            // capped at 99: 3 of 7 at flowStep 4 gives (300 + 60) / 7 = 51. The bar is clipped one
            // pixel narrower than its image and shifted left by (100 - progress + 14) / 2, 31 px
            // at 51, so more of it shows as progress rises.
            g.drawImage(GameApp.images[19], PROGRESSTEXT_X
                    - (100 - progress + 14) / 2, PROGRESSTEXT_Y,
                    Graphics.TOP | Graphics.LEFT);
            // draws digits
            GameApp.drawDigits(progress, 2, g, GameApp.images[6],
                    PROGRESSBAR_X, PROGRESSBAR_Y, 15);
            // draws percent char
            g.setClip(0, 0, 176, 208);
            g.drawImage(GameApp.images[10], PROGRESSBAR_X + 12,
                    PROGRESSBAR_Y + 1, Graphics.TOP | Graphics.LEFT);
        }

        // draws next tiles

        // first tile from the deck
        g.setClip(2, TOP_H_SEPARATOR_Y + 1, 9, 9);
        // images[4] holds 9x9 pieces with column = deck value and row = deck slot; each clip
        // window shows one, e.g. value 3 in the second slot is drawn at x 12 - 27 and 9 px up.
        g.drawImage(GameApp.images[4], 2 - nextTiles[0] * 9,
                TOP_H_SEPARATOR_Y + 1, Graphics.TOP | Graphics.LEFT);
        // second tile from the deck
        g.setClip(12, TOP_H_SEPARATOR_Y + 1, 9, 9);
        g.drawImage(GameApp.images[4], 12 - nextTiles[1] * 9,
                TOP_H_SEPARATOR_Y + 1 - 9, Graphics.TOP
                        | Graphics.LEFT);
        // third tile from the deck
        g.setClip(22, TOP_H_SEPARATOR_Y + 1, 9, 9);
        g.drawImage(GameApp.images[4], 22 - nextTiles[2] * 9,
                TOP_H_SEPARATOR_Y + 1 - 18, Graphics.TOP
                        | Graphics.LEFT);

        // draws fuel

        if (fuel <= 9) {
            // images[0] is a strip of 13 px frames, one per fuel value; at fuel -1 the strip is
            // drawn 13 px right, fully outside the 13 px clip, so nothing shows, and at 10 the
            // gauge is not drawn.
            g.setClip(0, 208 - GameApp.images[0].getHeight(),
                    13, GameApp.images[0]
                            .getHeight());
            g.drawImage(GameApp.images[0], -fuel * 13,
                    208 - GameApp.images[0].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }

        // draws text messages

        // sets default clipping all over the screen
        g.setClip(0, 0, 176, 208);
        // if not playing or paused
        if (state != GAME || paused) {
            // resets text
            String actionText = "";
            String infoText = null;
            String otherText = null;
            // computes panel text
            if (paused) {
                // pause text
                actionText = "press 5 to play";
                infoText = "Level : " + level;
            } else {
                switch (state) {
                    // Handled in paint rather than run: the first unpaused paint after run sets
                    // LEVELCLEARED performs it, and return skips the panel text.
                    case LEVELCLEARED:
                        // all levels done: save and leave the game screen
                        saveState(false);
                        exiting = true;
                        GameApp.showCongratulations(score, level);
                        return;
                    case LEVELFAILED:
                        // level not cleared !
                        actionText = "Sorry, try again!";
                        infoText = "Pipes to full : " + pipesToFull;
                        break;
                    case LEVELINIT:
                        // displays level
                        actionText = "Level " + level;
                        infoText = "Pipes to full : " + pipesToFull;
                        break;

                    case GAMEOVER:
                        // game over player
                        actionText = "Sorry, You looser!";
                        break;
                }
                // continue prompt
                otherText = "press 0 to continue";
            }
            g.setFont(bigFont);
            // Text is centred across; the action line ends at the vertical centre, the info line
            // sits just under it, and the continue prompt 5 px above the bottom.
            int x = (176 - bigFont.stringWidth(actionText)) / 2;
            int y = (208 - 2 * bigFont.getHeight()) / 2;
            GameApp.drawShadowedText(actionText, g, x, y);
            if (infoText != null) {
                g.setFont(smallFont);
                GameApp.drawShadowedText(infoText, g, (176 - smallFont
                        .stringWidth(infoText)) / 2, y + bigFont.getHeight());
            }
            if (otherText != null) {
                g.setFont(smallFont);
                GameApp.drawShadowedText(otherText, g,
                        (176 - smallFont.stringWidth(otherText)) / 2,
                        208 - smallFont.getHeight() - 5);
            }
        }
    }

    /**
     * A cell takes a piece when it is 0, or when its low nibble is 1 (dry) and its high nibble is
     * at most 8; start and source cells, crossings carrying horizontal water (9 and up) and any
     * wet pipe are refused.
     */
    private boolean canPlaceAtCursor() {
        if (grid[cursorX][cursorY] == 0) {
            return true;
        }
        int pipeCode = grid[cursorX][cursorY] / 0x10;
        int type = grid[cursorX][cursorY] % 0x10;
        if (type != 1) {
            return false;
        }
        if (pipeCode <= 7 || pipeCode - 7 == 1) {
            return true;
        }
        return false;
    }

    /**
     * Takes a life and switches state; both resulting states stop run() from moving the water
     * until key 0, e.g. going from 1 life to 0 gives GAMEOVER.
     */
    private void loseLife() {
        // if flow is stand by, no trouble occurs
        if (fastFlow) {
            return;
        }
        lives--;
        if (lives <= 0) {
            state = GAMEOVER;
        } else {
            state = LEVELFAILED;
        }
    }

    /**
     * Any value below 0x10 (empty, tile, start or source) counts as no pipe; the penalty is
     * applied here, so callers only need to stop on false.
     */
    private boolean isPipeConnected(int cell) {
        // if the next tile is empty, pipe is not connected and player
        // loses a life
        if (cell < 0x10) {
            loseLife();
            return false;
        }
        return true;
    }

    /**
     * A target cell holding a tile, start or source value blocks the whole move, while empty and
     * pipe cells allow it; each coordinate is then taken only if it stays inside the border ring.
     * Scrolling follows one cell at a time: right or down when the cursor reaches viewCols or
     * viewRows from the origin, left or up when it reaches the origin itself.
     */
    private void moveCursor(int xDir, int yDir) {
        int xTest = cursorX + xDir;
        int yTest = cursorY + yDir;
        // blocked by a filled non-pipe cell
        if (grid[xTest][yTest] != 0 && grid[xTest][yTest] < 0x10) {
            return;
        } else {
            boolean ok = false;
            if (xTest > 0 && xTest < grid.length - 1) {
                ok = true;
                cursorX = xTest;
                // With viewCols 10 and scrollX 0, stepping right onto column 10 scrolls to 1.
                if (xDir > 0 && (cursorX - scrollX) >= viewCols) {
                    scrollX++;
                }
                if (xDir < 0 && (cursorX + viewCols) <= (scrollX + viewCols)) {
                    scrollX--;
                }
            }
            if (yTest > 0 && yTest < grid[0].length - 1) {
                ok = true;
                cursorY = yTest;
                if (yDir > 0 && (cursorY - scrollY) >= viewRows) {
                    scrollY++;
                }
                if (yDir < 0 && (cursorY + viewRows) <= (scrollY + viewRows)) {
                    scrollY--;
                }
            }
            if (ok) {
                repaint();
            }
        }
    }
}
