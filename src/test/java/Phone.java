import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** WRAPPER started by MicroEmulator headless in this JVM, with the stand-in ad server on a loopback port. */
final class Phone {

    static AdServer server;

    /** Starts the MIDlet; fresh clears the record stores of earlier runs. */
    static void start(boolean fresh) throws Exception {
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        if (fresh && stores.exists()) {
            // Reverse order deletes files before the directories that hold them.
            Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        if (server == null) {
            // Port 0 takes any free port. The server is kept for every start in this JVM.
            server = new AdServer(0);
        }
        if (fresh) {
            server.reports.clear();
        }
        // the program's JAD, its ad server's port set to the test server's
        File jad = File.createTempFile("pipex", ".jad");
        String text = new String(Files.readAllBytes(Paths.get("pipex.jad")), "UTF-8");
        // The JAD's ad server address must contain ":8642/".
        Files.write(jad.toPath(), text.replace(":8642/", ":" + server.port() + "/").getBytes("UTF-8"));
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "--rms", "file", "WRAPPER"});
    }

    static Displayable current() {
        org.microemu.MIDletAccess m = MIDletBridge.getMIDletAccess();
        // Null while no MIDlet or display is up.
        return m == null || m.getDisplayAccess() == null ? null : m.getDisplayAccess().getCurrent();
    }

    /** Presses and releases a button of the device by its name: "1", "SELECT", "SOFT1", "UP"... */
    static void press(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getName().equals(name)) {
                input.buttonPressed(b, '\0');
                input.buttonReleased(b, '\0');
                // the key is handled once the host runs what is queued after it
                CountDownLatch handled = new CountDownLatch(1);
                // callSerially runs after the events queued before it. The wait is at most 3 s,
                // then 50 ms more for painting.
                Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
                handled.await(3, TimeUnit.SECONDS);
                Thread.sleep(50);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Chooses a command of the screen by its label, as its soft key or the soft key's menu does. */
    static void command(String label) throws Exception {
        // getCommands is not public and is reached by reflection. The command is looked for up to
        // 50 times, 100 ms apart.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (int i = 0; i < 50; i++) {
            Displayable d = current();
            for (Object c : (Vector) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
                    Thread.sleep(150);
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** Waits until the screen shown is of the given class. */
    static <T> T waitFor(Class<T> type) throws Exception {
        // Up to 100 tries, 100 ms apart, about 10 s.
        for (int i = 0; i < 100; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("expected " + type.getName() + " but " + current() + " is shown");
    }

    /** Waits for the App form to show the page or ad of that title, loaded. */
    static App page(String title) throws Exception {
        App app = waitFor(App.class);
        // Waits up to 5 s for the title, at least one item and no busy text.
        for (int i = 0; i < 50 && !(title.equals(app.getTitle()) && app.size() > 0 && !text(app).startsWith("Please wait")); i++) {
            Thread.sleep(100);
        }
        assertEquals(title, app.getTitle());
        return app;
    }

    /** The text of a form's items. */
    static String text(Form f) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            s.append(item.getLabel() != null ? item.getLabel() : "");
            s.append(item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
        }
        return s.toString();
    }

    static Object get(Object o, String field) throws Exception {
        Field f = field(o.getClass(), field);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        try {
            return c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            // Superclasses are searched in turn. An unknown name ends in NullPointerException once
            // the chain runs out.
            return field(c.getSuperclass(), name);
        }
    }

    static int getInt(Object o, String field) throws Exception {
        return ((Number) get(o, field)).intValue();
    }

    static void set(Object o, String field, Object value) throws Exception {
        Field f = field(o.getClass(), field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** From a fresh start past the start ad and the splash to the game menu. */
    static List toGameMenu() throws Exception {
        start(true);
        return pastTheAd();
    }

    /** From the start ad, with its Continue, past the splash to the game menu. */
    static List pastTheAd() throws Exception {
        waitFor(MenuCanvas.class);
        press("SOFT1");
        press("2");
        waitFor(LogoCanvas.class);
        press("5");
        return waitFor(List.class);
    }

    /** New game from the game menu, unpaused and past the level's intro. */
    static PipeGameCanvas newGame() throws Exception {
        press("SELECT");
        PipeGameCanvas game = waitFor(PipeGameCanvas.class);
        press("5");
        press("0");
        return game;
    }

    /** Runs the game's clock fast (fuel and flow steps each frame) until the state is reached. */
    static void flowUntil(PipeGameCanvas game, int state) throws Exception {
        for (int i = 0; i < 400 && getInt(game, "state") != state; i++) {
            set(game, "lastFillTime", 0L);
            set(game, "lastFlowTime", 0L);
            Thread.sleep(25);
        }
        if (getInt(game, "state") != state) {
            throw new AssertionError("state " + get(game, "state") + " instead of " + state);
        }
    }

    /**
     * Index 0 is unused; 1 to 4 are left, right, up and down, moved by keys 4, 6, 2 and 8.
     */
    private static final int[] DX = {0, -1, 1, 0, 0};
    private static final int[] DY = {0, 0, 0, -1, 1};
    private static final String[] KEYS = {null, "4", "6", "2", "8"};
    /** Pipe kind (as the next-pipe deck holds it) by the water's way in and out: left, right, up, down. */
    private static final int[][] KIND = {{}, {0, 0, 0, 2, 5}, {0, 0, 0, 3, 4}, {0, 4, 5, 1, 0}, {0, 3, 2, 0, 1}};

    /** Lays, with the keys, a pipe line as long as the level asks from the water's start. */
    static void layPipes(PipeGameCanvas game) throws Exception {
        int[][] grid = (int[][]) get(game, "grid");
        int dir = getInt(game, "flowDirection");
        // path[0] is the water's start direction. find fills in the moves from 1 on, one per pipe.
        int[] path = new int[getInt(game, "pipesToFull") + 1];
        path[0] = dir;
        if (!find(grid, getInt(game, "flowX") + DX[dir], getInt(game, "flowY") + DY[dir], path, 1)) {
            throw new AssertionError("no way for the pipes");
        }
        for (int i = 0; i < path.length - 1; i++) {
            // No key before the first pipe: it is placed where the cursor already is.
            if (i > 0) {
                press(KEYS[path[i]]);
            }
            ((byte[]) get(game, "nextTiles"))[0] = (byte) KIND[path[i]][path[i + 1]];
            press("5");
        }
    }

    private static boolean find(int[][] grid, int x, int y, int[] path, int n) {
        // Border cells and occupied cells are refused.
        if (x < 1 || y < 1 || x >= grid.length - 1 || y >= grid[0].length - 1 || grid[x][y] != 0) {
            return false;
        }
        if (n == path.length) {
            return true;
        }
        // -1 keeps the path from crossing itself. The cell is reset on success and on failure, so
        // the game's grid ends unchanged.
        grid[x][y] = -1;
        for (int d = 1; d <= 4; d++) {
            path[n] = d;
            if (find(grid, x + DX[d], y + DY[d], path, n + 1)) {
                grid[x][y] = 0;
                return true;
            }
        }
        grid[x][y] = 0;
        return false;
    }
}
