/*
 * Step listener that adds its command to the app once the step is ready and shows the app's error
 * on failure; entering does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandAction implements StepListener {

    public CommandAction(App app, Command command)
    {
        this.app = app;
        this.command = command;
    }

    public final void onReady()
    {
        app.addCommand(command);
    }

    public final void onError(Exception e)
    {
        app.showError(e);
    }

    public final void onEnter()
    {
    }

    private final App app;
    private final Command command;
}
