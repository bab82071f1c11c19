/*
 * Task that, when executed, asks App.fetchAd to download url as contentType and passes the
 * response unchanged to its owner's handleResponse.
 */
import java.io.InputStream;

final class AdFetchTask
        extends TaskRunner implements ResponseListener {

    private final String url;
    private final String contentType;

    public AdFetchTask(App app, String url, String contentType) {
        super(app);
        this.url = url;
        this.contentType = contentType;
    }

    protected final void execute() {
        // This task is passed as the response listener.
        App.fetchAd(this.owner, this, this.url, this.contentType);
    }

    public final void onResponse(int responseCode,
                                 String transferEncoding,
                                 String contentType,
                                 InputStream input) {
        this.owner.handleResponse(responseCode, transferEncoding, contentType, input);
    }
}
