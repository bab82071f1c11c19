/*
 * Plays the game end to end through Phone, which presses device keys in a headless emulator and
 * reads or sets PipeGameCanvas fields by reflection. Each test starts with cleared record stores
 * through toGameMenu and newGame. flowUntil speeds up the clock until a given state number is
 * reached. Only the high-score test restarts without clearing, to see the table persist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The game's jobs, from WRAPPER's start through the ad and the splash to the game menu. */
public class GameTest {

    /**
     * State values as the canvas's state field holds them; flowUntil compares against them.
     */
    private static final int GAME = 0, LEVELINIT = 1, LEVELFAILED = 2, LEVELCLEARED = 3, GAMEOVER = 4;

    @Test
    public void cursorMovesThePipeIsPlacedAndAFullLineClearsTheLevel() throws Exception {
        Phone.toGameMenu();
        PipeGameCanvas game = Phone.newGame();
        Phone.press("SOFT1");
        assertTrue((Boolean) Phone.get(game, "paused"));
        Phone.press("5");
        int x = Phone.getInt(game, "cursorX"), y = Phone.getInt(game, "cursorY");
        int[][] grid = (int[][]) Phone.get(game, "grid");
        // Keys 1, 3, 7 and 9 move diagonally: i = 0 gives dx -1, dy -1, and i = 3 gives dx 1, dy
        // 1. The cursor enters only a free cell, and the opposite key keys[3 - i] brings it back.
        String[] keys = {"1", "3", "7", "9"};
        for (int i = 0; i < 4; i++) {
            int dx = i % 2 * 2 - 1, dy = i / 2 * 2 - 1;
            boolean free = grid[x + dx][y + dy] == 0;
            Phone.press(keys[i]);
            assertEquals(free ? x + dx : x, Phone.getInt(game, "cursorX"));
            assertEquals(free ? y + dy : y, Phone.getInt(game, "cursorY"));
            if (free) {
                Phone.press(keys[3 - i]);
            }
        }
        assertTrue(Phone.getInt(game, "fuel") < 10);
        assertEquals(1, Phone.getInt(game, "flowStep"));

        // A full line of pipesToFull pipes makes the flow clear level 1, so the level becomes 2.
        Phone.layPipes(game);
        Phone.flowUntil(game, LEVELINIT);
        assertEquals(2, Phone.getInt(game, "level"));
        assertTrue(Phone.getInt(game, "score") > 0);
    }

    @Test
    public void aLeakCostsALifeAndTheLastOneEndsTheGameInTheScore() throws Exception {
        Phone.toGameMenu();
        PipeGameCanvas game = Phone.newGame();
        Phone.flowUntil(game, LEVELFAILED);
        assertEquals(2, Phone.getInt(game, "lives"));
        Phone.press("0");
        assertEquals(GAME, Phone.getInt(game, "state"));
        assertEquals(1, Phone.getInt(game, "flowStep"));
        loseTheRest(game);
        assertEquals(0, Phone.getInt(game, "lives"));
        Phone.press("0");
        assertTrue(Phone.waitFor(ScoreForm.class).get(0) instanceof TextField);
    }

    @Test
    public void aHighScoreTakesANameAndStaysInTheTableAcrossRuns() throws Exception {
        Phone.toGameMenu();
        PipeGameCanvas game = Phone.newGame();
        loseTheRest(game);
        Phone.press("0");
        ScoreForm form = Phone.waitFor(ScoreForm.class);
        ((TextField) form.get(0)).setString("ANN");
        Phone.command("Ok");
        Thread.sleep(300);
        int score = Phone.getInt(game, "score");
        String expected = new ScoreTable().formatEntry(0);
        assertEquals("1.ANN:" + (score < 10 ? "000" : "00") + score + "-L01", expected);
        assertTrue(Phone.text(Phone.waitFor(ScoreForm.class)).startsWith(expected));

        Phone.start(false);
        Phone.waitFor(MainMenuCanvas.class);
        Phone.press("5");
        Phone.pastTheAd();
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertTrue(Phone.text(Phone.waitFor(ScoreForm.class)).startsWith(expected));
    }

    @Test
    public void leavingSavesAndContinueResumesLevelLivesAndScore() throws Exception {
        Phone.toGameMenu();
        PipeGameCanvas game = Phone.newGame();
        Phone.layPipes(game);
        Phone.flowUntil(game, LEVELINIT);
        int score = Phone.getInt(game, "score");
        Phone.press("SOFT2");
        List menu = Phone.waitFor(List.class);
        assertEquals("Continue", menu.getString(1));
        Phone.press("DOWN");
        Phone.press("SELECT");
        PipeGameCanvas resumed = Phone.waitFor(PipeGameCanvas.class);
        assertTrue(resumed != game);
        assertEquals(2, Phone.getInt(resumed, "level"));
        assertEquals(3, Phone.getInt(resumed, "lives"));
        assertEquals(score, Phone.getInt(resumed, "score"));
    }

    @Test
    public void clearingTheLastLevelShowsTheCongratulationsThenTheScoreEntry() throws Exception {
        Phone.toGameMenu();
        PipeGameCanvas game = Phone.newGame();
        Phone.set(game, "level", 15);
        Phone.layPipes(game);
        Phone.flowUntil(game, LEVELCLEARED);
        SplashCanvas splash = Phone.waitFor(SplashCanvas.class);
        int y = Phone.getInt(splash, "textY");
        long start = System.currentTimeMillis();
        Thread.sleep(500);
        int scrolled = y - Phone.getInt(splash, "textY");
        // the text moves one pixel a frame, a frame at least 20 ms
        assertTrue("scrolled " + scrolled, scrolled > 0 && scrolled <= (System.currentTimeMillis() - start) / 20 + 1);
        Phone.press("5");
        assertTrue(Phone.waitFor(ScoreForm.class).get(0) instanceof TextField);
    }

    @Test
    public void aPipeTurnedTheWrongWayLeaks() throws Exception {
        Phone.toGameMenu();
        PipeGameCanvas game = Phone.newGame();
        // Directions 1 and 2 run across; kind 1 carries water up and down and kind 0 across, as
        // Phone's KIND table gives them, so the placed pipe opposes the flow and leaks.
        boolean across = Phone.getInt(game, "flowDirection") <= 2;
        ((byte[]) Phone.get(game, "nextTiles"))[0] = (byte) (across ? 1 : 0);
        Phone.press("5");
        Phone.flowUntil(game, LEVELFAILED);
        assertEquals(0, Phone.getInt(game, "pipesPlaced"));
    }

    /**
     * Leaks and continues until one life is left, then lets the last leak end the game.
     */
    private static void loseTheRest(PipeGameCanvas game) throws Exception {
        while (Phone.getInt(game, "lives") > 1) {
            Phone.flowUntil(game, LEVELFAILED);
            Phone.press("0");
        }
        Phone.flowUntil(game, GAMEOVER);
    }
}
