/*
 * Keeps a five-entry high score table in the record store PipexSCORE_TABLE, together with one
 * player name. Construction resets the arrays to defaults and then loads the records sorted by
 * score. If the store cannot be opened or read, it creates five default records instead. Each
 * record holds a level, a score, an entry name and the player name. recordIds maps each array slot
 * to a record id, so saveRecords can overwrite the records in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Persistent high score table, also storing the player name.
 */
public final class ScoreTable implements RecordComparator
{

    /**
     * Filled by loadRecords or createDefaultRecords and read by saveRecords to pick which record
     * each slot overwrites.
     */
    private int[] recordIds = new int[5];
    public String[] names = new String[5];
    public int[] scores = new int[5];
    public int[] levels = new int[5];
    /**
     * The same value is written into every record, so on load the last record read sets it.
     */
    String playerName = "";

    public ScoreTable()
    {
        initDefaults();
        if(!loadRecords())
            createDefaultRecords();
    }

    /**
     * Reads the second int, the score, from each record and sorts in descending order. An
     * unreadable record counts as 0. For example, scores 120 and 80 give -1, which puts 120 first.
     */
    public final int compare(byte recA[], byte recB[])
    {
        int s1 = 0;
        int s2 = 0;
        DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(recA));
        try
        {
            dis1.readInt();
            s1 = dis1.readInt();
            dis1.close();
        }
        catch(Exception exception) { }
        dis1 = new DataInputStream(new ByteArrayInputStream(recB));
        try
        {
            dis1.readInt();
            s2 = dis1.readInt();
            dis1.close();
        }
        catch(Exception exception1) { }
        if(s1 == s2) return 0;
        return s1 >= s2 ? -1 : 1;
    }

    private void initDefaults()
    {
        for(int i = 0; i < 5; i++)
        {
            names[i] = "???";
            scores[i] = 0;
            levels[i] = 0;
        }
    }

    private static void closeStore(RecordStore s)
    {
        if(s != null)
            try
            {
                s.closeRecordStore();
            }
            catch(Exception e) { }
    }

    private void createDefaultRecords()
    {
        RecordStore s = null;
        try
        {
            // Creates the store if it is absent; if it already holds records, none are added.
            s = RecordStore.openRecordStore("PipexSCORE_TABLE", true);
            if(s.getNumRecords() != 0)
                return;
            for(int i = 0; i < 5; i++)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // The field order must match loadRecords: level, score, entry name, player name.
                dos.writeInt(levels[i]);
                dos.writeInt(scores[i]);
                dos.writeUTF(names[i]);
                dos.writeUTF(playerName);
                recordIds[i] = s.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            }

        }
        catch(Exception e) { }
        finally
        {
            closeStore(s);
        }
    }

    private boolean loadRecords()
    {
        RecordStore s = null;
        try
        {
            s = RecordStore.openRecordStore("PipexSCORE_TABLE", false);
            // Using this class as the comparator returns records in descending score order, so
            // slot 0 gets the top score.
            RecordEnumeration r = s.enumerateRecords(null, this, false);
            int pos = 0;
            // Slots fill in order from 0; a record that fails to parse makes the whole load return
            // false.
            while(r.hasNextElement())
            {
                recordIds[pos] = r.nextRecordId();
                byte rec[] = s.getRecord(recordIds[pos]);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
                levels[pos] = dis.readInt();
                scores[pos] = dis.readInt();
                names[pos] = dis.readUTF();
                playerName = dis.readUTF();
                pos++;
            }
            r.destroy();
        }
        catch(Exception e) { return false; }
        finally
        {
            closeStore(s);
        }
        return true;
    }

    public final void saveRecords()
    {
        RecordStore s = null;
        try
        {
            s = RecordStore.openRecordStore("PipexSCORE_TABLE", false);
            for(int i = 0; i < 5; i++)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(levels[i]);
                dos.writeInt(scores[i]);
                dos.writeUTF(names[i]);
                dos.writeUTF(playerName);
                s.setRecord(recordIds[i], bos.toByteArray(), 0, bos.toByteArray().length);
            }

        }
        catch(Exception e) { }
        finally
        {
            closeStore(s);
        }
    }

    public final boolean isHighScore(int score)
    {
        // Compares against the last slot, which is the lowest after a sorted load; a score equal
        // to it does not count.
        if(score > scores[4])
            return true; else
            return false;
    }

    /**
     * Pads the name with spaces to 3 characters, the score with zeros to 4 and the level with
     * zeros to 2. For example, slot 0 with "AB", score 75 and level 3 gives "1. AB:0075-L03".
     */
    public final String formatEntry(int i)
    {
        String n = names[i];
        String s = "" + scores[i];
        String l = "" + levels[i];
        for(int nl = n.length(); nl < 3; nl++)
            n = " " + n;

        for(int nl = s.length(); nl < 4; nl++)
            s = "0" + s;

        for(int nl = l.length(); nl < 2; nl++)
            l = "0" + l;

        return "" + (i + 1) + "." + n + ":" + s + "-L" + l;
    }
}
