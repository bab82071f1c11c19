/*
 * Ties a link's target and text to a screen item, so any command on that item asks the owner to
 * open that link.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener
{
	private final App owner;
	private final String url;
	private final String text;

	public LinkCommandListener(App owner, String url, String text)
	{
		this.owner = owner;
		this.url = url;
		this.text = text;
	}

	public final void commandAction(Command c, Item item)
	{
		owner.openLink(url, text);
	}
}
