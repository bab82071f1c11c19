/*
 * Persists one game save in the record store named "A": an in-progress flag, lives, progress and
 * score, in that order, using data streams. The constructor loads the record. If loading fails, it
 * creates the store and writes the current fields as the first record, but only when the store is
 * empty. save overwrites record 1 with the current fields. Errors are swallowed everywhere, so
 * fields keep their values when nothing can be read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData
{
	/**
	 * Field order must match the write order in the constructor and save and the read order in
	 * load.
	 */
	boolean inProgress = false;
	int lives;
	int progress;
	int score;

	public SaveData()
	{
		if (!load())
		{
			RecordStore file = null;
			try
			{
				// The store is opened with creation here, only after load has failed; an existing
				// but unreadable record is left as it is.
				file = RecordStore.openRecordStore("A", true /*create*/);
				if (file.getNumRecords() == 0)
				{
					ByteArrayOutputStream bstream = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bstream);

					out.writeBoolean(inProgress);
					out.writeInt(lives);
					out.writeInt(progress);
					out.writeInt(score);

					file.addRecord(bstream.toByteArray(), 0, bstream.toByteArray().length);
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				closeStore(file);
			}
		}
	}

	/**
	  Вспомогательный метод для закрытия потока RecordStore.
	*/
	private static void closeStore(RecordStore file)
	{
		// Errors while closing are ignored.
		if (file != null)
		{
			try
			{
				file.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	  Загрузить сохранение.
	*/
	private boolean load()
	{
		RecordStore file = null;
		try
		{
			file = RecordStore.openRecordStore("A", false /*create*/);
			RecordEnumeration enumerator= file.enumerateRecords(null, null, false);
			// Reads the first record the enumeration yields. A missing store, an empty store or a
			// short record all raise an exception, which makes load return false.
			int id = enumerator.nextRecordId();
			byte[] buf= file.getRecord(id);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream (buf));
			inProgress = in.readBoolean();
			lives = in.readInt();
			progress = in.readInt();
			score = in.readInt();
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			closeStore(file);
		}
		return true;
	}

	/**
	  Сохранить запись.
	*/
	public final void save()
	{
		RecordStore file = null;
		try
		{
			// Opens without creating and overwrites record id 1, so it relies on the constructor
			// having created the store and its first record.
			file = RecordStore.openRecordStore("A", false /*create*/);

			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream (bstream);
			out.writeBoolean(inProgress );
			out.writeInt(lives);
			out.writeInt(progress);
			out.writeInt(score);
			file.setRecord(1, bstream.toByteArray(), 0, bstream.toByteArray ().length);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			closeStore(file);
		}
	}
}
