import java.io.ByteArrayOutputStream;

/// Поток в память с прямым доступом к буферу.
public final class ExposedByteStream extends ByteArrayOutputStream
{
	public ExposedByteStream(int size)
	{
		super(size);
	}

	/**
	 * Returns the internal array itself, not a copy. Only the first getCount() bytes are valid.
	 */
	public final byte[] getBuffer()
	{
		return buf;
	}

	public final int getCount()
	{
		return count;
	}
}
