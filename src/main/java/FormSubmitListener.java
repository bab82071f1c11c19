/*
 * Gathers the values of the form fields held in this vector into one parameter string through
 * App.appendParameter. It then replaces the owner's contents with a wait message and sends the
 * data either as a POST body or as a GET query string.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/// Собирает поля формы и отправляет их по адресу.
public final class FormSubmitListener extends Vector implements ItemCommandListener
{
	private final String method;
	private final String actionUrl;
	private final App owner;

	public FormSubmitListener(App owner, String method, String actionUrl)
	{
		this.owner = owner;
		this.method = method;
		this.actionUrl = actionUrl;
	}

	public final void commandAction(Command c, Item item)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < size(); i++)
		{
			Object o = elementAt(i);
			// Elements that are not FormField instances are skipped, so the vector may hold other
			// items.
			if (o instanceof FormField)
			{
				FormField ff = (FormField)o;
				App.appendParameter(buf, ff.getName(), ff.getValue());
			}
		}

		owner.deleteAll();
		owner.append("Please wait.");

		// The method is matched case-insensitively. A null method or any value other than post
		// opens actionUrl followed by a question mark and the parameters.
		if (method != null && method.toLowerCase().equals("post"))
			owner.postRequest(actionUrl, buf.toString());
		else
			owner.openUrl(actionUrl + "?" + buf.toString());
	}
}
