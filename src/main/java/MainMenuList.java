/*
 * Game main menu shown as an implicit list with icons taken from GameApp.images. Continue appears
 * only when SaveData reports a game in progress with progress above zero. Choosing an item
 * dispatches on its label to the matching GameApp screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class MainMenuList extends List implements CommandListener
{
	public MainMenuList()
	{
		super("Pipex", List.IMPLICIT );

		append("New game", GameApp.images[ 13 ]);

		SaveData s = new SaveData();
		if (s.inProgress && s.progress > 0)
			append("Continue", GameApp.images[ 15 ]);

		append("Score", GameApp.images[ 18 ]);
		append("Instruction", GameApp.images[ 17 ]);
		append("About", GameApp.images[ 14 ]);

		append("Quit", GameApp.images[ 16 ]);

		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Items are matched by label rather than by position, because Continue may be absent and
		// the later indices then shift.
		final String s = getString(getSelectedIndex());
		if (s.equals("New game"))
			GameApp.showGame(false);
		else if (s.equals("Continue"))
			GameApp.showGame(true);
		else if (s.equals("Score"))
			GameApp.showScore(0, 0);
		else if (s.equals("Instruction"))
			GameApp.showInstructions();
		else if (s.equals("About"))
			GameApp.showAbout();
		else if (s.equals("Quit"))
			GameApp.quit();
	}
}
