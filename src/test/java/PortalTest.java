import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The ad wrapper's portal, pages, login, end ads and reports, each from a start within the fetch interval. */
public class PortalTest {

    private MainMenuCanvas portal;

    @Before
    public void startWithinTheInterval() throws Exception {
        Phone.toGameMenu();
        Phone.start(false);
        portal = Phone.waitFor(MainMenuCanvas.class);
    }

    @Test
    public void aStartWithinTheIntervalShowsThePortalWithoutFetching() throws Exception {
        assertEquals(1, Phone.server.reports.size());
        assertNull(AdCacheStore.loadUserInfo()[0]);
        Phone.press("8");
        Phone.press("DOWN");
        Phone.press("2");
        assertEquals(1, Phone.getInt(portal, "current"));
        Phone.press("SELECT");
        Phone.page("Login");
        // reading the user, the menu or whether the cache is complete leaves the store closed: it can be deleted
        Runnable[] reads = {AdCacheStore::loadUserInfo, AdCacheStore::isCacheComplete, AdCacheStore::readMenuData};
        for (Runnable read : reads) {
            RecordStore.openRecordStore("AdCacheTOC", true).closeRecordStore();
            read.run();
            RecordStore.deleteRecordStore("AdCacheTOC");
        }
    }

    @Test
    public void playFromThePortalShowsTheCachedAdThenTheGame() throws Exception {
        Phone.press("5");
        MenuCanvas ad = Phone.waitFor(MenuCanvas.class);
        assertEquals("Sponsor", Phone.get(ad, "title"));
        Phone.pastTheAd();
    }

    @Test
    public void helpAndCommunityPagesGoBackToThePortal() throws Exception {
        Phone.press("8");
        Phone.press("8");
        Phone.press("5");
        assertTrue(Phone.text(Phone.page("Help")).startsWith("Help page"));
        Phone.command("Back");
        assertTrue(Phone.waitFor(MainMenuCanvas.class) == portal);
        Phone.press("8");
        Phone.press("5");
        assertTrue(Phone.text(Phone.page("Community")).startsWith("Community page"));
        Phone.command("Back");
        assertTrue(Phone.waitFor(MainMenuCanvas.class) == portal);
    }

    @Test
    public void linksInAPageAndInAnAdsMenuOpenTheirPages() throws Exception {
        Phone.press("8");
        Phone.press("8");
        Phone.press("5");
        Phone.page("Help");
        Phone.command("Community");
        Phone.page("Community");
        Phone.command("Back");
        Phone.waitFor(MainMenuCanvas.class);
        Phone.press("2");
        Phone.press("2");
        Phone.press("5");
        Phone.waitFor(MenuCanvas.class);
        Phone.press("SOFT1");
        Phone.press("1");
        assertTrue(Phone.text(Phone.page("Sponsor")).startsWith("Sponsor page"));
    }

    @Test
    public void loginPostsTheNameAndThePortalWelcomesTheUserAfterARestart() throws Exception {
        Phone.press("8");
        Phone.press("5");
        App login = Phone.page("Login");
        ((TextField) login.get(1)).setString("Ann Lee");
        Phone.command("Login");
        assertTrue(Phone.text(Phone.page("Login")).startsWith("Welcome Ann Lee!"));
        assertEquals("Ann Lee", AdCacheStore.loadUserInfo()[0]);
        Phone.command("Back");
        Phone.waitFor(MainMenuCanvas.class);
        Phone.start(false);
        Phone.waitFor(MainMenuCanvas.class);
        assertEquals("Ann Lee", AdCacheStore.loadUserInfo()[0]);
    }

    @Test
    public void aPageFieldTakesAPrefilledValueLongerThan64Characters() throws Exception {
        Phone.press("8");
        Phone.press("5");
        App login = Phone.page("Login");
        String value = "Ann Lee, 12 Long Street, Flat 345, Springfield, Some County, AB1 2CD";
        byte[] page = AdServer.page(new Object[] {'F', "post", "http://localhost/login", 'I', "address", "Address", value});
        login.loadContent(new Hashtable(), "application/vnd.hovr.binary+xhtml", page.length,
                new ByteArrayInputStream(page));
        assertEquals(value, ((TextField) login.get(login.size() - 1)).getString());
    }

    @Test
    public void quitShowsTheEndAdsThenTheProgramEnds() throws Exception {
        Phone.press("5");
        Phone.pastTheAd();
        for (int i = 0; i < 4; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        Phone.waitFor(MenuCanvas.class);
        Phone.press("SOFT1");
        Phone.press("2");
        assertTrue(Phone.text(Phone.page("Goodbye")).startsWith("Thanks for playing Pipex!"));
        Phone.command("Continue");
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() instanceof WRAPPER; i++) {
            Thread.sleep(100);
        }
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
    }

    @Test
    public void theShownAdsIdsReachTheServerWithTheNextFetch() throws Exception {
        Phone.server.interval = 0;
        try {
            Phone.toGameMenu();
            Phone.start(false);
            Phone.waitFor(MenuCanvas.class);
            assertEquals(2, Phone.server.reports.size());
            assertTrue(Phone.server.reports.get(1), Phone.server.reports.get(1).matches(".*: a=img\\d+-1@\\d+"));
        } finally {
            Phone.server.interval = 600;
        }
    }
}
