/*
 * Thread that writes a cached item into fixed record slots 1 to 7 of a named record store through
 * AdCacheStore: device id, transaction ids, placement, count, expiry, MIME type and payload, in
 * that order. An exception is kept instead of thrown, so the caller reads getError after the
 * thread has run.
 */
import javax.microedition.rms.RecordStore;

/// Сохраняет данные в хранилище записей в отдельном потоке.
final class RecordSaver extends Thread
{
	private String recordName;

	private String deviceId;

	String transactionIds;

	String placement;

	String count;

	String expiry;

	String mimeType;

	byte[] payload;

	/// Ошибка.
	private Exception error;

	public RecordSaver(String recordName,
					   String deviceId,
					   String transactionIds,
					   String placement,
					   String count,
					   String expiry,
					   String mimeType,
					   byte[] payload)
	{
		this.recordName = recordName;
		this.deviceId = deviceId;
		this.transactionIds = transactionIds;
		this.placement = placement;
		this.count = count;
		this.expiry = expiry;
		this.mimeType = mimeType;
		this.payload = payload;
	}

	public final void run()
	{
		// A count of exactly "0" skips saving and leaves the store untouched.
		if("0".equals(count))
			return;

		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(recordName, true);
			// The yields give other threads a turn between the slower record-store operations.
			Thread.yield();
			AdCacheStore.setStringRecord(store, 1, deviceId);
			AdCacheStore.setStringRecord(store, 2, transactionIds);
			AdCacheStore.setStringRecord(store, 3, placement);
			AdCacheStore.setStringRecord(store, 4, count);
			AdCacheStore.setStringRecord(store, 5, expiry);
			AdCacheStore.setStringRecord(store, 6, mimeType);
			Thread.yield();
			AdCacheStore.setRecordAt(store, 7, payload);
			// The payload reference is dropped after writing, so the array can be collected while
			// this object lives on.
			payload = null;
		}
		catch (Exception e)
		{
			error = e;
		}
		finally
		{
			App.closeQuietly(store);
		}
	}

	public final Exception getError()
	{
		return error;
	}
}
