/*
 * Callback contract for receiving downloaded content with its headers, type and length, plus pause
 * and resume notifications.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface ContentListener
{
	public void loadContent(final Hashtable headers, final String type,
		final long length, final InputStream data)
		throws IOException;

	public void onResume();

	public void onPause();

}
