/*
 * Builds an information screen with one Back command that returns to the game menu. A screen
 * titled About also shows a centred logo above the text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

final class AboutForm extends Form implements CommandListener
{
	public AboutForm(String title, String info)
	{
		super(title);
		
		// Команды:
		addCommand(new Command("Back", Command.OK, 1));

		// The title is compared by reference with the literal. Any failure to load or append the
		// logo is swallowed, so the text is still shown.
		if (title == "About")
		{
			try
			{
				Image back = Image.createImage("/l.png");
				append(new ImageItem("", back, ImageItem.LAYOUT_CENTER, ""));
			}
			catch (Throwable e) { }
		}
		
		append(new StringItem("", info));
		
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		GameApp.showMenu();
	}
}
