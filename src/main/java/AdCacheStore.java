/*
 * Caches downloaded ads and menu options in MIDP record stores and chooses which cached ads to
 * show. loadContent keeps menu content in memory and packs each ad with its headers into a
 * RecordSaver. That saver either starts saving on its own thread or waits in adsById until
 * saveHeldAds runs it. The expected order is onPause, which creates cachedIds, then loadContent
 * calls, then onResume, which finishes the pending save and writes the table-of-contents store
 * "AdCacheTOC". deliverCached and pickAdIds later read that store and each "AdCache" store to pick
 * ads, and takeAd uses up one showing of an ad.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCacheStore implements ContentListener, StepListener {

    private final App app;
    /**
     * Saver running on its own thread; loadContent calls waitForSave before setting it, so it
     * never starts a second one while the first is running.
     */
    private RecordSaver runningSaver;
    /**
     * Savers for "mx" and "st" placements, keyed by store name such as "AdCache3"; pickAdIds and
     * takeAd check here before opening a record store.
     */
    private Hashtable adsById = new Hashtable();
    /**
     * Indices of ads loaded since the last onPause; it is null until onPause runs, and onResume
     * writes it to TOC record 4 and then drops it.
     */
    private Vector cachedIds;
    /**
     * Incremented before each ad, so the first store is "AdCache1"; as a byte it wraps from 127 to
     * -128.
     */
    private byte adIndex;
    /**
     * Headers of the menu content, read by onResume for Interval, ConcurrentAds, MaxReports and
     * ShowAdsImmediately.
     */
    private Hashtable headers;
    private byte[] menuData;
    /**
     * Set in onResume from the ShowAdsImmediately header, with true passed as the fallback, and
     * read by onReady.
     */
    private boolean showImmediately;

    public AdCacheStore(App app) {
        this.app = app;
    }

    /**
     * Menu options are buffered whole, ad bodies become one byte record prefixed with their
     * headers, and other MIME types are ignored without reading the input.
     */
    public final void loadContent(Hashtable headers, String mimeType,
                                  long length, InputStream input)
            throws IOException {
        if (mimeType.equals("application/vnd.hovr.menu+options")) {
            // The body is read into a single array, so a negative length or one that does not fit
            // an int is refused.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new IOException("Invalid content length: " + length);
            }
            this.headers = headers;
            menuData = new byte[(int) length];
            App.readFully(input, 0, menuData);

        } else {
            if (!mimeType.equals("application/vnd.hovr.binary+xhtml")
                    && !mimeType.startsWith("image"))
                return;

            // It is an advertisement...
            String count = (String) headers.get("Count");
            String transactionIds = (String) headers.get("TransactionIDs");
            String gamePlacement = (String) headers.get("GamePlacement");
            String expiryDate = (String) headers.get("ExpiryDate");
            // Header block layout: App.header bytes, UTF key/value pairs, an empty key as
            // terminator, the MIME type, then the body length as a long.
            ExposedByteStream bos = new ExposedByteStream(headers.size() * 30);
            DataOutputStream data = new DataOutputStream(bos);

            byte[] recordHeader = App.header;
            for (int i = 0; i < recordHeader.length; i++)
                data.writeByte(recordHeader[i]);

            for (Enumeration e = headers.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String val = (String) headers.get(key);
                data.writeUTF(key);
                data.writeUTF(val);
            }
            data.writeUTF("");
            data.writeUTF(mimeType);
            data.writeLong(length);
            // Refuses lengths that would overflow the int buffer size below, which adds the header
            // block and 64 spare bytes.
            if (length < 0 || length > (long) Integer.MAX_VALUE - 64 - bos.getCount()) {
                throw new IOException("Invalid content length: " + length);
            }
            // Example: a 200-byte header block and a 1000-byte body give a 1264-byte buffer, with
            // the header in bytes 0 to 199.
            byte[] buffer = new byte[bos.getCount() + (int) length + 64];
            System.arraycopy(bos.getBuffer(), 0,
                    buffer, 0, bos.getCount());
            // App.readFully is given the header length as its start offset, so the body follows
            // the header block.
            App.readFully(input, bos.getCount(), buffer);
            // Every ad, saved now or held, is recorded in cachedIds so that the TOC lists it.
            this.adIndex = (byte) (this.adIndex + 1);
            this.cachedIds.addElement(new Byte(this.adIndex));
            RecordSaver saver = new RecordSaver("AdCache" + this.adIndex,
                    app.deviceId(),
                    transactionIds,
                    gamePlacement,
                    count,
                    expiryDate,
                    mimeType,
                    buffer);
            // Other placements are saved at once in the background; waitForSave first finishes the
            // previous save and rethrows its error.
            if (!"mx".equals(gamePlacement) && !"st".equals(gamePlacement)) {
                // If there already is loading ad, finish it first...
                waitForSave();
                runningSaver = saver;
                runningSaver.start();
            } else {
                adsById.put("AdCache" + this.adIndex, saver);
            }
        }
    }

    /**
     * Returns true only when at least one ad was chosen and handed to app.deliver. When none
     * qualify, every listed ad store is deleted. A missing TOC returns false quietly; other store
     * errors are reported.
     */
    public final boolean deliverCached(App app, boolean atStart) {
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            // Record 8 holds ConcurrentAds; a missing or non-numeric value counts as 1.
            int concurrentAds = getIntRecord(toc, 8, 1);
            byte[] ids = getRecordBytes(toc, 4, null);
            byte[] chosen = this.pickAdIds(ids, concurrentAds, atStart);
            if (chosen.length == 0) {
                if (ids == null) {
                    return false;
                }
                for (int i = 0; i < ids.length; ++i) {
                    RecordStore.deleteRecordStore("AdCache" + ids[i]);
                }
                return false;
            }
            app.deliver(chosen, atStart);
            return true;
        } catch (RecordStoreFullException e) {
            app.reportError(e);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            app.reportError(e);
        } finally {
            App.closeQuietly(toc);
        }
        return false;
    }

    /**
     * Decrements the ad's remaining count in memory or in its store, and passes one transaction id
     * to app.setID. Returns the MIME type and stored bytes, or null if the store cannot be read.
     */
    public final Object[] takeAd(App app, String recordId) {
        int counter;
        String transactionIds;
        String mimeType;
        byte[] record;
        RecordSaver saver = (RecordSaver) this.adsById.get(recordId);
        if (saver == null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(recordId, false);
                // Record 4 holds the remaining count, 1 when missing, so a missing count becomes
                // 0. Records 2, 6 and 7 hold the transaction ids, MIME type and stored bytes.
                int n = getIntRecord(store, 4, 1) - 1;
                setIntRecord(store, 4, n);
                transactionIds = getStringRecord(store, 2, null);
                mimeType = getStringRecord(store, 6, null);
                record = getRecordBytes(store, 7, null);
                counter = n;
            } catch (RecordStoreException e) {
                app.reportError(e);
                return null;
            } finally {
                App.closeQuietly(store);
            }
        } else {
            int n = parseInt(saver.count, 1) - 1;
            saver.count = Integer.toString(n);
            counter = n;
            transactionIds = saver.transactionIds;
            mimeType = saver.mimeType;
            record = saver.payload;
        }
        if (transactionIds != null) {
            // split the comma separated transaction ids
            Vector idList = new Vector();
            StringBuffer part = new StringBuffer();
            for (int i = 0; i < transactionIds.length(); i++) {
                char ch = transactionIds.charAt(i);
                if (ch == ',') {
                    idList.addElement(part.toString());
                    part.setLength(0);
                } else {
                    part.append(ch);
                }
            }
            idList.addElement(part.toString());
            // Ids are taken from the end: with "a,b,c" and a count of 3, successive calls give n =
            // 2, 1, 0, so idx 0, 1, 2 and "a", "b", "c". An out-of-range index falls back to the
            // first id.
            int idx = idList.size() - 1 - counter;
            if (idx >= idList.size() || idx < 0) {
                idx = 0;
            }
            String adId = ((String) idList.elementAt(idx)).trim();
            app.setID(adId);
        }
        return new Object[]{mimeType, record};
    }

    /**
     * Collects all the ads which are still available and
     * picks up to the given number of them at random.
     *
     * @param ids numbers of the ad record stores
     * @param counts maximum number of ads to pick
     * @param begin true if ad splash screen, otherwise false
     * @return array of ids of ads, which will be shown
     */
    private byte[] pickAdIds(byte[] ids, int counts, boolean begin) {
        if (ids == null) {
            return new byte[0];
        }
        // Expiries are milliseconds compared with now; a missing one reads as Long.MAX_VALUE and
        // never expires.
        long now = new Date().getTime();
        RecordStore ads = null;
        Vector availableIds = new Vector();
        for (int i = 0; i < ids.length; ++i) {
            int adCount = 0;
            long expires = 0;
            String conditionStr = null;
            String adId = "AdCache" + ids[i];
            RecordSaver saver = (RecordSaver) this.adsById.get(adId);
            // A store that cannot be opened leaves adCount at 0, so that ad is skipped.
            if (saver == null) {
                try {
                    ads = RecordStore.openRecordStore(adId, false);
                    adCount = getIntRecord(ads, 4, 1);
                    conditionStr = getStringRecord(ads, 3, null);
                    expires = getLongRecord(ads, 5, Long.MAX_VALUE);
                } catch (RecordStoreException e) {
                } finally {
                    App.closeQuietly(ads);
                }
            } else {
                adCount = parseInt(saver.count, 1);
                expires = parseLong(saver.expiry, Long.MAX_VALUE);
                conditionStr = saver.placement;
            }
            // Check conditions....
            if (adCount <= 0 || expires < now || ("st".equals(conditionStr) && !begin)
                    || ("en".equals(conditionStr) && begin)) {
                // Skipped: no showings left, expired, an "st" ad away from the start screen, or an
                // "en" ad at the start screen.
                continue;
            }
            availableIds.addElement(new Byte(ids[i]));
        }
        // If no more than counts are available, show all
        if (counts >= availableIds.size()) {
            return toByteArray(availableIds);
        }
        // else pick counts distinct ids at random
        else {
            // Random picks repeat until they hit an unused id. This ends because counts is below
            // the number available, and a count of zero or less gives an empty array.
            Vector chosenIds = new Vector();
            Random rnd = new Random();
            for (int i = 0; i < counts; i++) {
                Byte b;
                do {
                    b = (Byte) availableIds.elementAt(App.nextIndex(rnd,
                            availableIds.size()));
                } while (chosenIds.contains(b));
                chosenIds.addElement(b);
            }
            return toByteArray(chosenIds);
        }
    }

    /**
     * Each lookup helper turns any exception, such as a missing record or closed store, into the
     * default value.
     */
    private static byte[] getRecordBytes(RecordStore store, int recordId, byte[] defaultValue) {
        try {
            return store.getRecord(recordId);
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    private static int getIntRecord(RecordStore store, int recordId, int defaultValue) {
        return parseInt(getStringRecord(store, recordId, null), defaultValue);
    }

    private static int parseInt(String string, int defaultValue) {
        try {
            return Integer.parseInt(string);
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    public static long getLongRecord(RecordStore store, int recordId, long defaultValue) {
        return parseLong(getStringRecord(store, recordId, null), defaultValue);
    }

    private static long parseLong(String string, long defaultValue) {
        try {
            return Long.parseLong(string);
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * MIDP returns null for a record with no data and new String then throws, so an empty record
     * reads as the default. The platform default encoding is used, as in setStringRecord.
     */
    public static String getStringRecord(RecordStore store, int recordId, String defaultValue) {
        try {
            return new String(store.getRecord(recordId));
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * Writes name, email and id to TOC records 1, 2 and 3, creating the TOC if needed; returns
     * false without writing if any value is null.
     */
    public static boolean saveUserInfo(String userName, String userId, String userEmail)
            throws RecordStoreException {
        if (userName == null) return false;
        if (userId == null) return false;
        if (userEmail == null) return false;
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", true);
            setStringRecord(toc, 1, userName);
            setStringRecord(toc, 2, userEmail);
            setStringRecord(toc, 3, userId);
        } finally {
            App.closeQuietly(toc);
        }
        return true;
    }

    /**
     * Returns records 1 to 3 (name, email, id), null for an empty one, or null overall when there
     * is no TOC.
     */
    public static String[] loadUserInfo() {
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            return new String[]{
                getStringRecord(toc, 1, null),
                getStringRecord(toc, 2, null),
                getStringRecord(toc, 3, null)
            };
        } catch (RecordStoreException rse) {
            return null;
        } finally {
            App.closeQuietly(toc);
        }
    }

    /**
     * True only when the TOC exists and all three user records hold data.
     */
    public static boolean isCacheComplete() {
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            if (getStringRecord(toc, 1, null) == null) {
                return false;
            }
            if (getStringRecord(toc, 2, null) == null) {
                return false;
            }
            if (getStringRecord(toc, 3, null) == null) {
                return false;
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            App.closeQuietly(toc);
        }
        return true;
    }

    /**
     * Appends "idx=value@millis" to record 5, separated by spaces: 'a' and "0" give "a=0@T", and a
     * second call adds " a=0@T2". A null value or a missing TOC changes nothing.
     */
    public static void saveTocEntry(char idx, String value) {
        if (value == null) {
            return;
        }
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            StringBuffer stats = new StringBuffer(getStringRecord(toc, 5, ""));
            if (stats.length() > 0) {
                stats.append(' ');
            }
            stats.append(idx).append('=').append(value)
                    .append('@').append(new Date().getTime());
                setStringRecord(toc, 5, stats.toString());
        } catch (RecordStoreException e) {
        } finally {
            App.closeQuietly(toc);
        }
    }

    /**
     * Record 11 holds the menu data saved by onResume; null when it is absent or on any error.
     */
    public static DataInputStream readMenuData() {
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            byte[] data = getRecordBytes(toc, 11, null);
            if (data == null) return null;
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        } finally {
            App.closeQuietly(toc);
        }
    }

    /**
     * RMS gives record ids 1, 2, 3 in order, so an id not yet reached is made by padding. Example:
     * a new store (next id 1) and recordId 4 adds empty records 1 to 3, then the data as 4. A null
     * record is stored empty.
     */
    public static void setRecordAt(RecordStore ads, int recordId, byte[] record)
            throws RecordStoreException {
        if (record == null) {
            record = new byte[0];
        }
        if (ads.getNextRecordID() > recordId) {
            ads.setRecord(recordId, record, 0, record.length);
        } else {
            while (ads.getNextRecordID() < recordId) {
                try {
                    ads.addRecord(new byte[0], 0, 0);
                } catch (RecordStoreException rse) {
                    throw new RecordStoreException("Failed at addRecord part 1.\n\n" + rse);
                }
            }
            try {
                ads.addRecord(record, 0, record.length);
            } catch (RecordStoreException rse) {
                throw new RecordStoreException("Failed at addRecord part 2.\n\n" + rse);
            }
        }
    }

    private static void setIntRecord(RecordStore store, int recordId, int value) throws RecordStoreException {
        setStringRecord(store, recordId, Integer.toString(value));
    }

    public static void setStringRecord(RecordStore store, int recordId, String value) throws RecordStoreException {
        byte[] data = null;
        if (value != null) {
            data = value.getBytes();
        }
        setRecordAt(store, recordId, data);
    }

    private static byte[] toByteArray(Vector list) {
        byte[] res = new byte[list.size()];
        for (int i = 0; i < res.length; ++i) {
            res[i] = ((Byte) list.elementAt(i)).byteValue();
        }
        return res;
    }

    public final void onEnter() {
    }

    /**
     * Waits for the pending save, then creates or overwrites the TOC: ad ids, an emptied stats
     * record 5, the current time, three headers, a zero in record 10 and the menu data. Any
     * failure becomes a RuntimeException.
     */
    public final void onResume() {
        this.waitForSave();
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", true);
            setRecordAt(toc, 4, toByteArray(cachedIds));
            setStringRecord(toc, 5, "");
            long timeStamp = new Date().getTime();
            setStringRecord(toc, 6, Long.toString(timeStamp));
            setStringRecord(toc, 7, (String) headers.get("Interval"));
            setStringRecord(toc, 8, (String) headers.get("ConcurrentAds"));
            setStringRecord(toc, 9, (String) headers.get("MaxReports"));
            setIntRecord(toc, 10, 0);
            setRecordAt(toc, 11, menuData);
            showImmediately = App.parseFlag((String) headers.get("ShowAdsImmediately"), true);
        } catch (RecordStoreException rse) {
            throw new RuntimeException("Failed to create record store.\n\n" + rse.toString());
        } catch (Exception e) {
            throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
        } finally {
            // The cycle state is cleared even on failure, so onPause must run again before the
            // next loadContent.
            headers = null;
            menuData = null;
            cachedIds = null;
            App.closeQuietly(toc);
        }
    }

    public final void onPause() {
        this.cachedIds = new Vector();
    }

    /**
     * Restarts the game unless ads are shown now and a start-screen ad was delivered; the restart
     * is logged as 'a'=0.
     */
    public final void onReady() {
        if (!showImmediately || !this.deliverCached(this.app, true)) {
            AdCacheStore.saveTocEntry('a', "0");
            this.app.wrapper().restartApp();
        }
    }

    /**
     * A SecurityException only calls app.denied; other errors are logged and reported, and the
     * screen becomes an error message with a retry command.
     */
    public final void onError(Exception e) {
        if (e instanceof SecurityException) {
            this.app.denied();
            return;
        }
        AdCacheStore.saveTocEntry('a', "0");
        this.app.reportError(e);
        this.app.deleteAll();
        this.app.setTitle(Strings.errorTitle);
        this.app.append(Strings.errorMessage);
        this.app.addCommand(this.app.retryCommand);
    }

    /**
     * An interrupt while joining and any error the saver recorded both surface as
     * RuntimeException.
     */
    private void waitForSave() {
        if (this.runningSaver != null) {
            if (this.runningSaver.isAlive()) {
                try {
                    this.runningSaver.join();
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie.toString());
                }
            }
            Throwable e = this.runningSaver.getError();
            if (e != null) {
                throw new RuntimeException(e.toString());
            }
            this.runningSaver = null;
        }
    }

    /**
     * Runs the held savers one by one on the calling thread; they remain in adsById, so reads
     * still come from memory.
     */
    public final void saveHeldAds() {
        Enumeration e = this.adsById.elements();
        while (e.hasMoreElements()) {
            RecordSaver saver = (RecordSaver) e.nextElement();
            saver.run();
        }
    }
}
