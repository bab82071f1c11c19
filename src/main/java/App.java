/*
 * Fetches ads and portal pages over HTTP, splits the multipart replies, shows them in this form or
 * on canvases, and hands control back through the wrapper. begin() shows the cached portal menu
 * while the fetch interval runs; otherwise fetch() sends key, device and stats to AdServerUrl,
 * with a fresh AdCacheStore as the receiver of parts. handleResponse passes every part to the
 * content field. fetch points that field at the store, and fetchPage points it at this form, so
 * the latest fetch decides where parts go. deliver and showNextAd then take stored ads one by one
 * and finish with restartApp or exitApp. postRequest sets postBody before the request, because
 * fetchAd reads it for every POST.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The ad wrapper's core: fetches the ads and the portal menu from the ad
 * server (the JAD attribute AdServerUrl), shows the ads and the pages and
 * hands over to the game.
 *
 * The server answers with a multipart response whose parts carry their
 * headers, Content-Type and Content-Length. A page, like an ad of type
 * application/vnd.hovr.binary+xhtml, is a sequence of a tag byte and its
 * UTF strings: 'T' text; 'L' text, address (a link); 'F' method, action
 * (a form); 'I' name, label, value (a form field); 'S' label (submit).
 * The portal menu is a count byte, then command, label and address per item.
 */
public final class App extends Form implements CommandListener, ContentListener {

    /** Starts each ad record that AdCacheStore writes. */
    static final byte[] header = {'H', 'V', 'R', '1'};

    /**
     * Digits for percent-encoding, indexed by nibble: byte 0xE9 gives charAt(14) and charAt(9), so
     * "%E9".
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Package-visible; when chosen it is removed before a new fetch starts, so it never stays on a
     * screen that is loading.
     */
    final Command retryCommand = new Command("Retry", Command.OK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Continue between ads; commandAction ignores it while saving is set.
     */
    private final LabeledCommand nextCommand = new LabeledCommand(null, "Continue", Command.OK, 99);
    /**
     * One shared item: showBusy puts it in, and hideBusy removes every occurrence of it.
     */
    private final StringItem busyItem = new StringItem(null, "Please wait.");

    private final MIDlet midlet;
    /**
     * Set by attach; begin, start, handleCommand and showNextAd call it, so attach has to come
     * before any of them.
     */
    private WRAPPER wrapper;
    /**
     * Sent as the "key" query parameter by fetch; a null key still writes "key=".
     */
    private String key;
    /**
     * Replaced by a new AdCacheStore on every fetch; deliverCached, takeAd and saveHeldAds always
     * go to the current one.
     */
    private AdCacheStore store = new AdCacheStore(this);
    /** Receives the parts of the running fetch. */
    private ContentListener content;
    /**
     * Read by fetchAd only when a content type is given; openUrl clears it and postRequest sets
     * it.
     */
    private String postBody;
    /**
     * The screen that was current when a portal command opened a page; the Back command shows it
     * again.
     */
    private Displayable backScreen;
    /**
     * The submit listener of the page's latest 'F' tag; the 'I' and 'S' tags add to it, so a page
     * gives 'F' before them. onPause clears it.
     */
    private FormSubmitListener pageForm;
    /** The page's item commands, by command; MicroEmulator's form menu lists them too. */
    private final Hashtable itemCommands = new Hashtable();
    /**
     * Ids still to try, the next index into them, and whether they are start ads, which decides
     * between restartApp and exitApp at the end.
     */
    private byte[] adIds;
    private int adPos;
    private boolean adsAtStart;
    /** Set while the ads held in memory are saved; Continue goes on to the game only after it. */
    private volatile boolean saving;

    /**
     * The form is titled with MIDlet-Name and is its own command listener.
     */
    public App(MIDlet midlet) {
        super(midlet.getAppProperty("MIDlet-Name"));
        this.midlet = midlet;
        setCommandListener(this);
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void attach(WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    public final WRAPPER wrapper() {
        return wrapper;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    /** First start: the portal menu while the fetch interval runs, else a fetch. */
    public final void begin() {
        // fetchDue is checked first, so the cached menu is read only while the interval runs; when
        // there is no menu data, a fetch follows.
        DataInputStream menu = fetchDue() ? null : AdCacheStore.readMenuData();
        if (menu != null) {
            showPortal(menu);
        } else {
            fetch();
        }
    }

    /** After the game: the end ads, then the program ends. */
    public final void start() {
        // When deliverCached returns false the program exits at once; otherwise showNextAd calls
        // exitApp after the last end ad.
        if (!store.deliverCached(this, false)) {
            wrapper.exitApp();
        }
    }

    /**
     * TOC record 6 holds the last fetch time in milliseconds and record 7 the interval in seconds.
     * For example, last 1 000 000 and interval 600 make a fetch due from 1 600 000. With both at
     * the default 0, every call is due, and a missing TOC store counts as due.
     */
    static boolean fetchDue() {
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            long last = AdCacheStore.getLongRecord(toc, 6, 0);
            long interval = AdCacheStore.getLongRecord(toc, 7, 0);
            return new Date().getTime() - last >= interval * 1000;
        } catch (RecordStoreException e) {
            return true;
        } finally {
            closeQuietly(toc);
        }
    }

    /**
     * Builds a query such as key=...&device=...&stats=... in that order.
     */
    private void fetch() {
        StringBuffer query = new StringBuffer();
        appendParameter(query, "key", key);
        appendParameter(query, "device", deviceId());
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            // Stats come from TOC record 5. If the store cannot be opened, the exception skips
            // this append, so the stats parameter is left out.
            appendParameter(query, "stats", AdCacheStore.getStringRecord(toc, 5, ""));
        } catch (RecordStoreException e) {
        } finally {
            closeQuietly(toc);
        }
        // A new store per fetch keeps this response's parts apart from any earlier cache; content
        // must point at it before the task runs, since handleResponse sends parts there.
        store = new AdCacheStore(this);
        content = store;
        setTitle(midlet.getAppProperty("MIDlet-Name"));
        show(this);
        // The URL is AdServerUrl, "?" and the query; a null content type is what fetchAd treats as
        // a plain GET without a body.
        run(new AdFetchTask(this, midlet.getAppProperty("AdServerUrl") + "?" + query, null),
                new ChainedCallback(this, store));
    }

    /**
     * Menu data is a count byte, then three UTF strings per item: command, label and address. The
     * loop index becomes each command's priority.
     */
    private void showPortal(DataInputStream menu) {
        try {
            LabeledCommand[] items = new LabeledCommand[menu.readByte()];
            for (int i = 0; i < items.length; i++) {
                String command = menu.readUTF();
                String label = menu.readUTF();
                items[i] = new LabeledCommand(null, Command.SCREEN, i, command, menu.readUTF(), label);
            }
            show(new MainMenuCanvas(this, items));
        } catch (IOException e) {
            // A short or broken menu falls back to a fresh fetch.
            fetch();
        }
    }

    /**
     * The listener is set before the thread starts, so the task has it from its first step.
     */
    private void run(TaskRunner task, StepListener listener) {
        task.setListener(listener);
        new Thread(task).start();
    }

    private void show(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    /**
     * "cmd:start" shows the start ads, or restarts the game when deliverCached returns false.
     * "cmd:exit" ends the program. Any other "cmd:" item opens its subtitle as a page, and a plain
     * address opens itself.
     */
    public final void handleCommand(LabeledCommand cmd) {
        String address = cmd.getDescription();
        if ("cmd:start".equals(address)) {
            if (!store.deliverCached(this, true)) {
                wrapper.restartApp();
            }
        } else if ("cmd:exit".equals(address)) {
            wrapper.exitApp();
        } else {
            // Back returns here; links and forms of the page open in the App form
            backScreen = Display.getDisplay(midlet).getCurrent();
            openUrl(address.startsWith("cmd:") ? cmd.getSubtitle() : address);
        }
    }

    /**
     * Fixed commands are matched first by identity, then the page's item commands from the table,
     * then any other LabeledCommand such as a portal menu item.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == retryCommand) {
            removeCommand(retryCommand);
            fetch();
        } else if (c == nextCommand) {
            // While the held ads are being saved, Continue does nothing.
            if (!saving) {
                showNextAd();
            }
        } else if (c == backCommand) {
            removeCommand(backCommand);
            show(backScreen);
        } else if (itemCommands.containsKey(c)) {
            ((ItemCommandListener) itemCommands.get(c)).commandAction(c, null);
        } else if (c instanceof LabeledCommand) {
            handleCommand((LabeledCommand) c);
        }
    }

    /**
     * The title is set before the fetch, so the link text names the page while it loads.
     */
    public final void openLink(String url, String text) {
        setTitle(text);
        openUrl(url);
    }

    public final void openUrl(String url) {
        // Cleared so that a GET never carries an earlier form body.
        postBody = null;
        fetchPage(url, null);
    }

    public final void postRequest(String url, String body) {
        postBody = body;
        fetchPage(url, "application/x-www-form-urlencoded");
    }

    /**
     * content = this makes the response's parts arrive in loadContent as a page; Back is removed
     * until the task's CommandAction gets backCommand.
     */
    private void fetchPage(String url, String contentType) {
        removeCommand(backCommand);
        content = this;
        run(new AdFetchTask(this, url, contentType),
                new ChainedCallback(this, new CommandAction(this, backCommand)));
    }

    /** Sends the request and hands the response to the listener; errors go on unchecked. */
    static void fetchAd(App app, ResponseListener listener, String url, String contentType) {
        // The holder gets the connection and any streams as they open; it is started in the
        // finally block, so it runs whether the request succeeded or threw.
        NetworkThread closer = new NetworkThread();
        try {
            HttpConnection http = (HttpConnection) Connector.open(url);
            closer.connection = http;
            if (contentType != null) {
                // postBody must be non-null whenever a content type is passed; its bytes use the
                // platform's default encoding.
                byte[] body = app.postBody.getBytes();
                http.setRequestMethod(HttpConnection.POST);
                http.setRequestProperty("Content-Type", contentType);
                // The length is in bytes, not characters; for example, "q=é" in UTF-8 is 4 bytes.
                http.setRequestProperty("Content-Length", Integer.toString(body.length));
                closer.output = http.openOutputStream();
                closer.output.write(body);
            }
            int code = http.getResponseCode();
            // The body is opened only for 200; other codes pass a null stream, and handleResponse
            // turns them into an error.
            closer.input = code == HttpConnection.HTTP_OK ? http.openInputStream() : null;
            listener.onResponse(code, http.getHeaderField("Transfer-Encoding"), http.getType(),
                    closer.input);
        } catch (IOException e) {
            // Checked I/O failures go on unchecked, keeping only their text.
            throw new RuntimeException(e.toString());
        } finally {
            closer.start();
        }
    }

    /** Splits a multipart response and gives each part to the content listener. */
    public final void handleResponse(int responseCode, String transferEncoding,
                                     String contentType, InputStream input) {
        // A non-200 code ends the response with an unchecked error before anything is read.
        if (responseCode != HttpConnection.HTTP_OK) {
            throw new RuntimeException("HTTP " + responseCode);
        }
        try {
            // For "multipart/mixed; boundary=XYZ", at + 9 skips the 9 characters of "boundary=",
            // so parts are separated by lines "--XYZ".
            int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (at < 0) {
                throw new IOException("Not a multipart response: " + contentType);
            }
            String boundary = "--" + contentType.substring(at + 9);
            String line;
            // Skips the preamble up to the first boundary line; a response without one ends here
            // with line null.
            do {
                line = readLine(input);
            } while (line != null && !line.equals(boundary));
            // The listener's onPause runs once before the first part and onResume once after the
            // last.
            content.onPause();
            // The closing line "--XYZ--" differs from the boundary, so the loop stops there, as it
            // does at end of stream.
            while (boundary.equals(line)) {
                Hashtable headers = new Hashtable();
                // Headers run to the first empty line; names and values are trimmed, and a
                // repeated name keeps its last value.
                while ((line = readLine(input)) != null && line.length() > 0) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                // Each part has to declare its length, because the whole body is read into memory
                // and handed over as a bounded stream.
                int length = parseInt((String) headers.get("Content-Length"), -1);
                if (length < 0) {
                    throw new IOException("Part without Content-Length");
                }
                byte[] body = new byte[length];
                if (readFully(input, 0, body) < length) {
                    throw new IOException("Part cut short");
                }
                content.loadContent(headers, (String) headers.get("Content-Type"), length,
                        new ByteArrayInputStream(body));
                // The first read takes the line break after the body; the second reads the next
                // boundary or closing line.
                readLine(input);
                line = readLine(input);
            }
            content.onResume();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Each byte becomes one char, and CR is dropped, so "ab\r\n" gives "ab". Null is returned only
     * at end of stream with nothing read, which keeps an empty line "" apart from the end.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /** Shows the chosen ads one after another. */
    public final void deliver(byte[] ids, boolean atStart) {
        adIds = ids;
        adPos = 0;
        adsAtStart = atStart;
        showNextAd();
    }

    /**
     * takeAd may return null for an id; the loop then moves on. With ids {3, 5}, "AdCache3" is
     * tried first and "AdCache5" only if the first yields nothing.
     */
    private void showNextAd() {
        Object[] ad = null;
        while (ad == null && adPos < adIds.length) {
            ad = store.takeAd(this, "AdCache" + adIds[adPos++]);
        }
        if (ad == null) {
            if (adsAtStart) {
                wrapper.restartApp();
            } else {
                wrapper.exitApp();
            }
            return;
        }
        // Continue stays while more ids remain, and always for end ads; after the last start ad it
        // is withdrawn until the save finishes.
        if (adPos < adIds.length || !adsAtStart) {
            addCommand(nextCommand);
        } else {
            // the start ads are taken: the ads held in memory are saved before the game
            removeCommand(nextCommand);
            // Set before the task starts, so a Continue pressed in between is ignored.
            saving = true;
            run(new TaskRunner(this) {
                protected void execute() {
                    store.saveHeldAds();
                    saving = false;
                }
            }, new CommandAction(this, nextCommand));
        }
        try {
            // An ad record holds the header bytes, name/value UTF pairs ended by an empty name,
            // the type, the body length as a long, and the body.
            byte[] record = (byte[]) ad[1];
            ByteArrayInputStream bin = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(bin);
            for (int i = 0; i < header.length; i++) {
                if (data.readByte() != header[i]) {
                    throw new IOException("Not an ad record");
                }
            }
            Hashtable headers = new Hashtable();
            for (String name = data.readUTF(); name.length() > 0; name = data.readUTF()) {
                headers.put(name, data.readUTF());
            }
            String type = data.readUTF();
            int length = (int) data.readLong();
            // The body starts where the header parsing stopped: a 100-byte record with 30 bytes
            // still available starts at offset 70.
            InputStream body = new ByteArrayInputStream(record, record.length - bin.available(), length);
            // Image ads go on a MenuCanvas that carries Continue; other types go through this
            // form's page path, which is cleared first and made current after.
            if (type.startsWith("image")) {
                MenuCanvas canvas = new MenuCanvas(this);
                canvas.loadContent(headers, type, length, body);
                canvas.addCommand(nextCommand);
                canvas.setCommandListener(this);
                show(canvas);
            } else {
                onPause();
                loadContent(headers, type, length, body);
                onResume();
            }
        } catch (Exception e) {
            reportError(e);
            showNextAd();
        }
    }

    /** Shows a page in this form; a login reply carries the user's details. */
    public final void loadContent(Hashtable headers, String type, long length, InputStream input)
            throws IOException {
        // Only the page type is shown; any other type is ignored without error.
        if (!"application/vnd.hovr.binary+xhtml".equals(type)) {
            return;
        }
        if (headers.get("Title") != null) {
            setTitle((String) headers.get("Title"));
        }
        try {
            // Runs for each page, whether or not the user headers are present; a store error
            // becomes an IOException.
            AdCacheStore.saveUserInfo((String) headers.get("UserName"),
                    (String) headers.get("UserID"), (String) headers.get("UserEmail"));
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
        DataInputStream page = new DataInputStream(input);
        // Tags are read until the stream ends; a tag whose strings are cut short ends with an
        // EOFException from readUTF.
        for (int tag = page.read(); tag != -1; tag = page.read()) {
            if (tag == 'T') {
                append(page.readUTF());
            } else if (tag == 'L') {
                String text = page.readUTF();
                appendItem(text, Item.HYPERLINK, new LinkCommandListener(this, page.readUTF(), text));
            } else if (tag == 'F') {
                // 'F' replaces the previous form, so later 'I' and 'S' tags join the newest one.
                pageForm = new FormSubmitListener(this, page.readUTF(), page.readUTF());
            } else if (tag == 'I') {
                FormField field = new FormField(page.readUTF(), page.readUTF(), page.readUTF());
                pageForm.addElement(field);
                append(field);
            } else if (tag == 'S') {
                appendItem(page.readUTF(), Item.BUTTON, pageForm);
            } else {
                // An unknown tag stops the page with an IOException.
                throw new IOException("Unknown page tag " + tag);
            }
        }
    }

    /**
     * Each item gets its own Command, so the table maps every command to exactly one listener for
     * commandAction.
     */
    private void appendItem(String text, int appearance, ItemCommandListener listener) {
        StringItem item = new StringItem(null, text, appearance);
        Command command = new Command(text, Command.ITEM, 1);
        item.setDefaultCommand(command);
        item.setItemCommandListener(listener);
        append(item);
        // MicroEmulator gives a StringItem no focus: its command is in the form's menu too
        addCommand(command);
        itemCommands.put(command, listener);
    }

    /**
     * Removes the items, the item commands added by appendItem and the page form; Back, Continue
     * and Retry are not touched.
     */
    public final void onPause() {
        deleteAll();
        for (Enumeration e = itemCommands.keys(); e.hasMoreElements(); ) {
            removeCommand((Command) e.nextElement());
        }
        itemCommands.clear();
        pageForm = null;
    }

    /** A page is made current once it is in, so that the host focuses its first field. */
    public final void onResume() {
        show(this);
    }

    /**
     * Clears the form first, so the busy item is the only thing shown.
     */
    public final void showBusy() {
        deleteAll();
        append(busyItem);
    }

    public final void hideBusy() {
        // Walks backwards so that deleting an item does not shift indexes still to be checked.
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i) == busyItem) {
                delete(i);
            }
        }
    }

    /** Keeps the error for the next report; the screen stays as it is. */
    public final void reportError(Exception e) {
        // Saved as TOC entry 'e'.
        AdCacheStore.saveTocEntry('e', e.toString());
    }

    /**
     * Shows the message, or toString when there is none; Back returns to backScreen.
     */
    public final void showError(Exception e) {
        deleteAll();
        setTitle(Strings.errorTitle);
        append(e.getMessage() != null ? e.getMessage() : e.toString());
        addCommand(backCommand);
        show(this);
    }

    /** The user refused network access: the game starts without ads. */
    public final void denied() {
        wrapper.restartApp();
    }

    public final void setID(String id) {
        // Saved as TOC entry 'a'.
        AdCacheStore.saveTocEntry('a', id);
    }

    public final String deviceId() {
        // Falls back to "unknown" when the platform property is missing.
        String id = System.getProperty("microedition.platform");
        return id != null ? id : "unknown";
    }

    /** Reads until buf is full or the stream ends; returns where it stopped. */
    static int readFully(InputStream in, int offset, byte[] buf) throws IOException {
        int n;
        while (offset < buf.length && (n = in.read(buf, offset, buf.length - offset)) > 0) {
            offset += n;
        }
        return offset;
    }

    static int nextIndex(Random rnd, int n) {
        // The unsigned shift clears the sign bit, so the remainder lies in 0 to n-1 even for
        // negative nextInt values; n must be positive.
        return (rnd.nextInt() >>> 1) % n;
    }

    /**
     * "1" and "0" are decided here; anything else goes to the true/false text check.
     */
    static boolean parseFlag(String s, boolean def) {
        if ("1".equals(s)) {
            return true;
        }
        return "0".equals(s) ? false : parseBoolean(s, def);
    }

    /** Decimal, or hexadecimal after '#' or "0x" (colours). */
    static int parseInt(String s, int def) {
        // "#FF8000" gives 16744448, "0x1F" gives 31, and "12a" or null gives def.
        if (s == null) {
            return def;
        }
        s = s.trim();
        try {
            if (s.startsWith("#")) {
                return Integer.parseInt(s.substring(1), 16);
            }
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return Integer.parseInt(s.substring(2), 16);
            }
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean parseBoolean(String s, boolean def) {
        if (s == null) {
            return def;
        }
        // Trimmed and case-insensitive: " TRUE " is true, while "yes" gives def.
        s = s.trim().toLowerCase();
        return s.equals("true") ? true : s.equals("false") ? false : def;
    }

    /** Appends name=value, URL-encoded, joined by '&'. */
    static void appendParameter(StringBuffer buf, String name, String value) {
        // The '&' is written only when something is already there, so the first parameter has
        // none.
        if (buf.length() > 0) {
            buf.append('&');
        }
        encode(buf, name);
        buf.append('=');
        encode(buf, value);
    }

    /**
     * Works on UTF-8 bytes. Letters, digits and "-_.*" stay, a space becomes '+', and every other
     * byte becomes %XX, so "é" (C3 A9) gives "%C3%A9". A null value writes nothing and leaves
     * "name=".
     */
    private static void encode(StringBuffer buf, String s) {
        if (s == null) {
            return;
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                buf.append((char) c);
            } else if (c == ' ') {
                buf.append('+');
            } else {
                buf.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
    }

    /**
     * Each close helper accepts null and swallows any exception from the close.
     */
    static void closeQuietly(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    static void close(HttpConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    static void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
