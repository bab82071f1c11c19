import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, with the program started as far as its game menu. */
public class RulesTest {

    @BeforeClass
    public static void startToTheGameMenu() throws Exception {
        Phone.toGameMenu();
    }

    @Test
    public void aNewHighScoreGoesInItsPlaceAndPushesTheLowerOnesDown() throws Exception {
        ScoreTable table = new ScoreTable();
        for (int i = 0; i < 5; i++) {
            table.names[i] = "P" + i;
            table.scores[i] = 50 - 10 * i;
        }
        table.saveRecords();
        ScoreForm form = new ScoreForm(35, 3);
        ((TextField) form.get(0)).setString("BOB");
        form.commandAction(new Command("Ok", Command.BACK, 1), form);
        table = new ScoreTable();
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, table.scores);
        assertArrayEquals(new String[] {"P0", "P1", "BOB", "P2", "P3"}, table.names);
        assertEquals(3, table.levels[2]);
        assertTrue(!new ScoreTable().isHighScore(20));
    }

    @Test
    public void adsArePickedByPlacementCountLeftAndExpiry() throws Exception {
        String future = Long.toString(System.currentTimeMillis() + 60000);
        String[][] ads = {{"st", "2", future}, {"en", "2", future}, {"mx", "2", future},
                {"mx", "2", "1000"}, {"mx", "0", future}};
        byte[] ids = new byte[ads.length];
        for (int i = 0; i < ads.length; i++) {
            ids[i] = (byte) (11 + i);
            new RecordSaver("AdCache" + ids[i], "device", "t" + i, ads[i][0], ads[i][1], ads[i][2],
                    "image/png", new byte[1]).run();
        }
        Method pick = AdCacheStore.class.getDeclaredMethod("pickAdIds", byte[].class, int.class, boolean.class);
        pick.setAccessible(true);
        AdCacheStore store = new AdCacheStore(null);
        assertArrayEquals(new byte[] {11, 13}, (byte[]) pick.invoke(store, ids, 5, true));
        assertArrayEquals(new byte[] {12, 13}, (byte[]) pick.invoke(store, ids, 5, false));
        byte[] one = (byte[]) pick.invoke(store, ids, 1, true);
        assertTrue(one.length == 1 && (one[0] == 11 || one[0] == 13));
    }

    @Test
    public void aResponseIsSplitIntoItsPartsAndBadOnesAreErrors() throws Exception {
        App app = new App(GameApp.midlet);
        final StringBuilder seen = new StringBuilder();
        Phone.set(app, "content", new ContentListener() {
            public void loadContent(Hashtable h, String type, long length, InputStream data) throws java.io.IOException {
                byte[] b = new byte[(int) length];
                App.readFully(data, 0, b);
                seen.append(type).append(' ').append(h.get("Count")).append(' ').append(new String(b))
                        .append(data.read() == -1 ? ";" : " more;");
            }
            public void onResume() { seen.append("resume"); }
            public void onPause() { seen.append("pause;"); }
        });
        String type = "multipart/mixed; boundary=b";
        app.handleResponse(200, null, type, stream("preamble\r\n--b\r\nContent-Type: text/a\r\nCount: 2\r\n"
                + "Content-Length: 5\r\n\r\nab\r\nc\r\n--b\r\nContent-Type: text/b\r\nContent-Length: 0\r\n\r\n\r\n--b--\r\n"));
        assertEquals("pause;text/a 2 ab\r\nc;text/b null ;resume", seen.toString());
        String[][] bad = {{"404", type, "--b--\r\n"}, {"200", "text/plain", "x"},
                {"200", type, "--b\r\nContent-Type: text/a\r\n\r\nx\r\n--b--\r\n"},
                {"200", type, "--b\r\nContent-Type: text/a\r\nContent-Length: 9\r\n\r\nx"}};
        for (String[] b : bad) {
            try {
                app.handleResponse(Integer.parseInt(b[0]), null, b[1], stream(b[2]));
                fail(b[2]);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void aTileSheetTooSmallToSplitIsAnErrorNotEmptyTiles() {
        try {
            GameApp.splitImage(Image.createImage(4, 2), 5, 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void parametersAreUrlEncoded() {
        StringBuffer buf = new StringBuffer();
        App.appendParameter(buf, "name", "Ann Lee");
        App.appendParameter(buf, "q", "a&b=c/\u00e9");
        assertEquals("name=Ann+Lee&q=a%26b%3Dc%2F%C3%A9", buf.toString());
    }

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }
}
