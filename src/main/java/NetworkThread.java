import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class NetworkThread extends Thread
{
    HttpConnection httpconnection;
    OutputStream outputstream;
    InputStream inputstream;
    
    public final void run()
    {
        App.close(httpconnection);
        App.close(outputstream);
        App.closeStream(inputstream);
    }
}
