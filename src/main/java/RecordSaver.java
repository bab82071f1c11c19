import javax.microedition.rms.RecordStore;

/// Сохраняет данные в хранилище записей в отдельном потоке.
final class RecordSaver extends Thread
{
	private String recordName;

	private String url;

	String field2;

	String field3;

	String field4;

	String field5;

	String field6;

	byte[] payload;

	/// Ошибка.
	private Exception error;

	public RecordSaver(String recordName,
					   String url,
					   String field2,
					   String field3,
					   String field4,
					   String field5,
					   String field6,
					   byte[] payload)
	{
		this.recordName = recordName;
		this.url = url;
		this.field2 = field2;
		this.field3 = field3;
		this.field4 = field4;
		this.field5 = field5;
		this.field6 = field6;
		this.payload = payload;
	}

	public final void run()
	{
		if("0".equals(field4))
			return;

		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(recordName, true);
			Thread.yield();
			AdCacheStore.setStringRecord(store, 1, url);
			AdCacheStore.setStringRecord(store, 2, field2);
			AdCacheStore.setStringRecord(store, 3, field3);
			AdCacheStore.setStringRecord(store, 4, field4);
			AdCacheStore.setStringRecord(store, 5, field5);
			AdCacheStore.setStringRecord(store, 6, field6);
			Thread.yield();
			AdCacheStore.setRecordAt(store, 7, payload);
			payload = null;
		}
		catch (Exception e)
		{
			error = e;
		}
		finally
		{
			App.closeStore(store);
		}
	}

	public final Exception getError()
	{
		return error;
	}
}
