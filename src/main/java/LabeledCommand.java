import javax.microedition.lcdui.Command;

/**
 * Command carrying a key, a subtitle, a description and an action.
 */
final class LabeledCommand extends Command
{
    private final String key;
    private final String subtitle;
    private final String description;
    private final Runnable action;
	
	/**
	 * Only this constructor sets an action; both public ones pass null, so getAction returns null
	 * for them.
	 */
	private LabeledCommand(String key, int type, int priority, String description, String subtitle, String label, Runnable action) {
		super(label, type, priority);
		this.key = key;
		this.description = description;
		this.subtitle = subtitle;
		this.action = action;
    }

    public LabeledCommand(String id, int type, int priority,
                      String description, String subtitle, String label)
    {
        this(id, type, priority, description, subtitle, label, null);
    }

    /**
     * Leaves key and subtitle null, so callers of getKey and getSubtitle must handle null.
     */
    public LabeledCommand(String description, String label, int type, int priority)
    {
        this(null, type, priority, description, null, label, null);
    }

    /**
     * Returns the command's key.
     */
    public final String getKey()
    {
        return key;
    }

    /**
     * Returns a short subtitle for this command.
     */
    public final String getSubtitle()
    {
        return subtitle;
    }

    /**
     * Returns a description of this command.
     */
    public final String getDescription()
    {
        return description;
    }

    /** Returns the action to be executed on this command. */
    public final Runnable getAction()
    {
        return action;
    }
}
