/**
 * Wraps an optional StepListener so the app shows a busy state on entry and hides it on ready or
 * error; with no delegate, errors go to app.reportError instead.
 */
final class ChainedCallback implements StepListener {

    public ChainedCallback(App app, StepListener listener)
    {
        this.app = app;
        delegate = listener;
    }

    public final void onReady()
    {
        app.hideBusy();
        if(delegate != null)
            delegate.onReady();
    }

    public final void onError(Exception e)
    {
        app.hideBusy();
        if(delegate != null)
            delegate.onError(e);
        else
            app.reportError(e);
    }

    public final void onEnter()
    {
        app.showBusy();
        if(delegate != null)
            delegate.onEnter();
    }

    private final App app;
    /**
     * May be null; every callback checks it before forwarding.
     */
    private final StepListener delegate;
}
