/*
 * Callback that takes a response's code, encodings and body stream, and may throw IOException.
 */
import java.io.IOException;
import java.io.InputStream;

interface ResponseListener
{
	public void onResponse(int responseCode, String transferEncoding,
		String contentType, InputStream input)
		throws IOException;
}
