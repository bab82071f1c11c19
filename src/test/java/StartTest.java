import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** WRAPPER's start: the fetch, the cache, the start ad and the hand-over to the game. */
public class StartTest {

    @Test
    public void startFetchesCachesShowsTheAdThenTheSplashAndTheGameMenu() throws Exception {
        List menu = Phone.toGameMenu();
        assertEquals(1, Phone.server.reports.size());
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(
                Arrays.asList("AdCacheTOC", "AdCache1", "AdCache2")));
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getString(i);
        }
        assertArrayEquals(new String[] {"New game", "Score", "Instruction", "About", "Quit"}, items);
    }

    @Test
    public void aFailedFetchShowsTheErrorAndRetryGoesOnOnceTheServerIsUp() throws Exception {
        if (Phone.server == null) {
            Phone.server = new AdServer(0);
        }
        int port = Phone.server.port();
        Phone.server.stop();
        Phone.start(true);
        App app = Phone.waitFor(App.class);
        for (int i = 0; i < 50 && !Strings.errorTitle.equals(app.getTitle()); i++) {
            Thread.sleep(100);
        }
        assertEquals(Strings.errorTitle, app.getTitle());
        assertEquals(Strings.errorMessage + "\n", Phone.text(app));
        // the ad held in memory (AdCache1) is saved only once the test lets it, as on a slow phone
        Common host = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = host.getRecordStoreManager();
        CountDownLatch letSave = new CountDownLatch(1);
        host.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RecordStoreManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("openRecordStore") && args[0].equals("AdCache1") && (Boolean) args[1]) {
                        letSave.await();
                    }
                    try {
                        return method.invoke(stores, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        Phone.server = new AdServer(port);
        Phone.command("Retry");
        Phone.waitFor(MenuCanvas.class);
        // Continue on the last start ad goes on to the game only once the held ad is saved
        Phone.press("SOFT1");
        Phone.press("2");
        Thread.sleep(300);
        assertTrue(Phone.current() instanceof MenuCanvas);
        letSave.countDown();
        for (int i = 0; i < 50 && (Boolean) Phone.get(app, "saving"); i++) {
            Thread.sleep(100);
        }
        Phone.pastTheAd();
    }

    @Test
    public void instructionAndAboutGoBackToTheMenu() throws Exception {
        Phone.toGameMenu();
        for (String title : new String[] {"Instruction", "About"}) {
            Phone.press("DOWN");
            Phone.press("DOWN");
            if (title.equals("About")) {
                Phone.press("DOWN");
            }
            Phone.press("SELECT");
            assertEquals(title, Phone.waitFor(AboutForm.class).getTitle());
            Phone.command("Back");
            Phone.waitFor(List.class);
        }
    }
}
