/*
 * Base MIDlet of a pipe-building game. It holds shared static state (the MIDlet, decoded images,
 * the current game canvas) and static methods that switch screens. loadImages must run before any
 * screen method, because it sets the midlet they pass to Display.getDisplay. The game canvas is
 * saved on pause and on quit, and quit hands control to WRAPPER.launchWrapper. Helpers split an
 * image into tiles, draw numbers from a digit strip and draw shadowed text.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameApp extends MIDlet {
    
    private static Random random = new Random();
    static final String[] messages = { "Congratulation!", "You successfully", "end the", "Pipex game!", "By the way", "your score", "was ", " ", "press any key" };
    static Image[] images;
    static GameApp midlet;
    private static PipeGameCanvas gameScreen = null;

    public final void loadImages() {
        InputStream is = null;
        try {
            midlet = this;
            is = getClass().getResourceAsStream("/a.bin");
            DataInputStream dis = new DataInputStream(is);
            // Resource layout: a count byte, then for each image a short length, eight ignored
            // bytes and that many encoded image bytes.
            Image[] images = new Image[dis.readByte()];
            int n = 0;
            while (n < images.length) {
                int len = dis.readShort();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                byte[] buf = new byte[len];
                dis.readFully(buf);
                images[n] = Image.createImage(buf, 0, buf.length);
                ++n;
            }
            GameApp.images = images;
            return;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
        finally {
            App.closeStream(is);
        }
    }

    static void showMenu() {
        Display.getDisplay(midlet).setCurrent(new MainMenuList());
    }

    static void showScore(int score, int level) {
        Display.getDisplay(midlet).setCurrent(new ScoreForm(score, level));
    }

    static void showInstructions() {
        Display.getDisplay(midlet).setCurrent(new AboutForm("Instruction", "It is up to you to draw a water away by the pipes as soon as posslible, before it can soak into the land. For movement use the arrows, or keys 2,4,6,8, to build a pipe use key 5. Actual pipe which is going to be built is shown in left top corner. Build untill the indicator reaches 100%, then you advance to next level. Left function button works as pause. Use right function key to show game menu."));
    }

    static void showAbout() {
        Display.getDisplay(midlet).setCurrent(new AboutForm("About", "(C) 2003-2005 Sample Games, www.samplegames.example"));
    }

    static void showCongratulations(int score, int level) {
        Display.getDisplay(midlet).setCurrent(new SplashCanvas(score, level));
    }

    static void showGame(boolean resume) {
        gameScreen = new PipeGameCanvas();
        // The new canvas restores its saved state before it is displayed.
        gameScreen.restoreState(resume);
        Display.getDisplay(midlet).setCurrent(gameScreen);
    }

    public void startApp() {
        Display.getDisplay(midlet).setCurrent(new LogoCanvas());
    }

    public void pauseApp() {
        if (gameScreen != null) {
            gameScreen.paused = true;
            gameScreen.saveState(true);
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        if (gameScreen != null) {
            gameScreen.saveState(true);
        }
        // launchWrapper restarts App for a WRAPPER instance and ends any other MIDlet; the static
        // reference is then cleared.
        midlet.destroyApp(true);
        WRAPPER.launchWrapper(midlet);
        midlet = null;
    }

    static Image[] splitImage(Image image, int cols, int rows) {
        Image[] parts = null;
        try {
            // Row-major tiles: cols 3 and rows 2 on a 90-pixel-wide image give 30-pixel tiles, and
            // col 1, row 1 is index 4, drawn at offset -30. Pixels left over by the division are
            // dropped.
            int partWidth = image.getWidth() / cols;
            int partHeight = image.getHeight() / rows;
            parts = new Image[cols * rows];
            int col = 0;
            while (col < cols) {
                int row = 0;
                while (row < rows) {
                    int index = row * cols + col;
                    parts[index] = Image.createImage(partWidth, partHeight);
                    Graphics graphics = parts[index].getGraphics();
                    graphics.drawImage(image, -col * partWidth, -row * partHeight, Graphics.TOP | Graphics.LEFT);
                    ++row;
                }
                ++col;
            }
            return parts;
        }
        catch (Exception exception) {
            throw rethrow(exception);
        }
    }

    static byte randomUpTo(int max) {
        // Gives 0 to max: the remainder lies in -max..max and abs folds negatives, so max 3 with
        // nextInt -7 gives 3.
        return (byte)Math.abs(random.nextInt() % (max + 1));
    }

    static void drawDigits(int value, int digits, Graphics graphics, Image image, int x, int y, int extraWidth) {
        int[] powersOfTen = new int[]{1, 10, 100, 1000};
        // The strip holds ten glyphs plus extraWidth pixels that are not glyphs. At most four
        // digits fit the powers table, and value must be below 10^digits. Example: 275 with 3
        // digits draws 2, 7, 5.
        int digitWidth = (image.getWidth() - extraWidth) / 10;
        while (digits > 0) {
            int digit = value / powersOfTen[digits - 1];
            value -= digit * powersOfTen[digits - 1];
            graphics.setClip(x, y, digitWidth, image.getHeight());
            // The clip shows one cell while the strip shifts left to bring that glyph into it;
            // cells advance by digitWidth - 1, overlapping one pixel.
            graphics.drawImage(image, x - digitWidth * digit, y, Graphics.TOP | Graphics.LEFT);
            x += digitWidth - 1;
            --digits;
        }
    }

    static void drawShadowedText(String text, Graphics graphics, int x, int y) {
        graphics.setColor(0, 128, 0);
        // The green copy, one pixel down and right, is drawn first so the white text lies on top.
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, since the cast to T is erased;
     * the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
