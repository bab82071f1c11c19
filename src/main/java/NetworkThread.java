/*
 * Thread whose run closes the connection, output and input set on its fields, through App's
 * helpers.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class NetworkThread extends Thread
{
    HttpConnection connection;
    OutputStream output;
    InputStream input;
    
    public final void run()
    {
        App.close(connection);
        App.close(output);
        App.closeStream(input);
    }
}
