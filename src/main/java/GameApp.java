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
        try {
            GameApp midlet2 = midlet = (GameApp)this;
            InputStream is = midlet2.getClass().getResourceAsStream("/a.bin");
            DataInputStream dis = new DataInputStream(is);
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
                images[n] = Image.createImage((byte[])buf, (int)0, (int)buf.length);
                ++n;
            }
            GameApp.images = images;
            return;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    static void showMenu() {
        Display.getDisplay((MIDlet)midlet).setCurrent(new MainMenuList());
    }

    static void showScore(int n, int n2) {
        Display.getDisplay((MIDlet)midlet).setCurrent(new ScoreForm(n, n2));
    }

    static void showInstructions() {
        Display.getDisplay((MIDlet)midlet).setCurrent(new AboutForm("Instruction", "It is up to you to draw a water away by the pipes as soon as posslible, before it can soak into the land. For movement use the arrows, or keys 2,4,6,8, to build a pipe use key 5. Actual pipe which is going to be built is shown in left top corner. Build untill the indicator reaches 100%, then you advance to next level. Left function button works as pause. Use right function key to show game menu."));
    }

    static void showAbout() {
        Display.getDisplay((MIDlet)midlet).setCurrent(new AboutForm("About", "(C) 2003-2005 Sample Games, www.samplegames.example"));
    }

    static void showLevel(int n, int n2) {
        Display.getDisplay((MIDlet)midlet).setCurrent(new SplashCanvas(n, n2));
    }

    static void showGame(boolean bl) {
        PipeGameCanvas pipeGameCanvas = gameScreen = new PipeGameCanvas();
        pipeGameCanvas.restoreState(bl);
        Display.getDisplay((MIDlet)midlet).setCurrent(gameScreen);
    }

    public void startApp() {
        Display.getDisplay((MIDlet)midlet).setCurrent(new SplashCanvas2());
    }

    public void pauseApp() {
        if (gameScreen != null) {
            gameScreen.paused = true;
            gameScreen.saveState(true);
        }
    }

    public void destroyApp(boolean bl) {
    }

    public static void quit() {
        if (gameScreen != null) {
            gameScreen.saveState(true);
        }
        midlet.destroyApp(true);
        WRAPPER.launchWrapper((MIDlet)midlet);
        midlet = null;
    }

    static Image[] splitImage(Image image, int n, int n2) {
        Image[] arrimage = null;
        try {
            int n3 = image.getWidth() / n;
            int n4 = image.getHeight() / n2;
            arrimage = new Image[n * n2];
            int n5 = 0;
            while (n5 < n) {
                int n6 = 0;
                while (n6 < n2) {
                    int n7 = n6 * n + n5;
                    arrimage[n7] = Image.createImage((int)n3, (int)n4);
                    Graphics graphics = arrimage[n7].getGraphics();
                    graphics.drawImage(image, -n5 * n3, -n6 * n4, 20);
                    ++n6;
                }
                ++n5;
            }
            return arrimage;
        }
        catch (Exception exception) {
        }
        return arrimage;
    }

    static byte randomUpTo(int n) {
        return (byte)Math.abs(random.nextInt() % (n + 1));
    }

    static void drawDigits(int n, int n2, Graphics graphics, Image image, int n3, int n4, int n5) {
        int[] arrn = new int[]{1, 10, 100, 1000};
        int n6 = (image.getWidth() - n5) / 10;
        while (n2 > 0) {
            int n7 = n / arrn[n2 - 1];
            n -= n7 * arrn[n2 - 1];
            graphics.setClip(n3, n4, n6, image.getHeight());
            graphics.drawImage(image, n3 - n6 * n7, n4, 20);
            n3 += n6 - 1;
            --n2;
        }
    }

    static void drawShadowedText(String string, Graphics graphics, int n, int n2) {
        graphics.setColor(0, 128, 0);
        graphics.drawString(string, n + 1, n2 + 1, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawString(string, n, n2, 20);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
