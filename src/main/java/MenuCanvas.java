/*
 * Full-screen canvas that shows a downloaded image with a title and a pop-up numbered command
 * menu. loadContent builds commands from numbered header groups and decodes the body as the image.
 * Commands are kept sorted by priority and are run through the listener stored by
 * setCommandListener; running one closes the menu. Keys that are neither a handled game action nor
 * a digit toggle between the open list and a closed Menu tab at the bottom.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements ContentListener
{
	/// Пункт меню, находящийся в фокусе.
	private int focus;
	/// Закрыто ли меню.
	private boolean closed = true;
	/// Принимающий команды.
	private CommandListener listener;
	/// Команды.
	private Vector commands = new Vector();
	/// Заголовок.
	private String title;
	/// Изображение.
	private Image image;

	public MenuCanvas(App owner)
	{
		setFullScreenMode(true);
	}

	/// Команды хранятся отсортированными по приоритету.
	public final void addCommand(Command command)
	{
		// Only LabeledCommand instances are kept; others are dropped. Each command is inserted
		// before the first one with a strictly greater priority, so equal priorities stay in
		// arrival order. For example, adding 2 to 1,3 gives 1,2,3, and a new 3 goes after the
		// existing 3.
		if (command instanceof LabeledCommand)
		{
			LabeledCommand cmd = (LabeledCommand)command;
			for (int i = 0; i < commands.size(); i++)
			{
				LabeledCommand current = (LabeledCommand)commands.elementAt(i);
				if (current.getPriority() > cmd.getPriority())
				{
					commands.insertElementAt(cmd, i);
					return;
				}
			}
			commands.addElement(cmd);
		}
	}

	/// Выполняет команду с указанным номером и закрывает меню.
	private void runCommand(int action)
	{
		// Nothing runs while the menu is closed, when no listener is set, or when the index is out
		// of range.
		if (!closed && listener != null && action >= 0 && action < commands.size())
		{
			LabeledCommand cmd = (LabeledCommand)commands.elementAt(action);
			listener.commandAction(cmd, this);
			closed = true;
			repaint();
		}
	}

	public final void loadContent(Hashtable headers, String type, long length, InputStream data)
	{
		// Content whose type does not start with image is ignored entirely.
		if (type.startsWith("image"))
		{
			// At most ten commands are read, indices 0 to 9. Reading stops at the first index that
			// lacks a Text or Uri header.
			for (int i = 0; i < 10; i++)
			{
				String text = (String)headers.get("Text" + i);
				String uri = (String)headers.get("Uri" + i);
				if (text == null || uri == null)
					break;
				int cmdType = App.parseInt((String)headers.get("Type" + i), -1);
				// Type values outside 1 to Command.ITEM are replaced by Command.ITEM.
				if (cmdType <= 0 || cmdType > Command.ITEM)
					cmdType = Command.ITEM;
				LabeledCommand cmd = new LabeledCommand(null, cmdType,
					App.parseInt((String)headers.get("Priority" + i), 0),
					uri, (String)headers.get("Target" + i), text);
				addCommand(cmd);
			}
			setTitle((String)headers.get("Title"));
			try
			{
				// If the body fails to decode, the previous image stays in place.
				image = Image.createImage(data);
			}
			catch (Exception e) { }
		}
	}

	public final void onResume()
	{
		// ничего
	}

	public final void onPause()
	{
		// ничего
	}

	protected final void keyPressed(int code)
	{
		// While the menu is open, digits 1 to 9 run the command with that number directly. For
		// example, key 3 runs index 2 when at least three commands exist.
		if (!closed && code >= '1' && code <= '9')
		{
			int command = code - '1';
			if (command >= 0 && command < commands.size())
			{
				runCommand(command);
				return;
			}
		}

		switch (getGameAction(code))
		{
			case UP:
								focus--;
								if (focus < 0)
										focus = 0;
								repaint();
		break;
		case DOWN:
								// With no commands, DOWN sets focus to -1, which runCommand
								// rejects; the next UP clamps it back to 0.
								focus++;
								if (focus >= commands.size())
										focus = commands.size() - 1;
								repaint();
		break;
		case LEFT: case RIGHT:

		break;
		case FIRE:
								runCommand(focus);
		break;
		default:
								switch (code)
								{
										// Digits not consumed above do nothing here; any other key
										// toggles the menu and repaints.
										case '0': case '1': case '2': case '3':
										case '4': case '5': case '6':
										case '7': case '8': case '9':

								break;
								default:
										closed = !closed;
										repaint();
								}
		break;
		}
	}

	protected final void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();

		Font font = g.getFont();
		int fh = font.getHeight();
		int titleHeight = fh + 6;

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);

		if (image != null)
			g.drawImage(image, (width - image.getWidth()) / 2, (height - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

		if (title != null)
		{
			g.setColor(0x333333);
			g.fillRect(0, 0, width, titleHeight);
			int titleWidth = font.stringWidth(title);
			g.setColor(0xFFFFFF);
			g.drawString(title, (width - titleWidth) / 2, 3, Graphics.TOP | Graphics.LEFT);
		}

		if (!closed)
		{
			// The box width is the widest numbered label, so all rows share one width plus 10
			// pixels of padding.
			int itemWidth = 0;

			int itemHeight = fh + 6;

			for (int i = 0; i < commands.size(); i++)
			{
				Command cmd = (LabeledCommand)commands.elementAt(i);
				int w = font.stringWidth((i + 1) + ".  " + cmd.getLabel());
				if (w > itemWidth)
					itemWidth = w;
			}

			// The open list is stacked against the bottom edge. For example, three commands with
			// font height 14 use rows of 20, so the list starts 60 pixels above the bottom.
			int top = height - (commands.size() * itemHeight);

			for (int i = 0; i < commands.size(); i++)
			{
				Command cmd = (LabeledCommand)commands.elementAt(i);
				String label = (i + 1) + ".  " + cmd.getLabel();

				if (focus == i)
					g.setColor(0xDDDDDD);
				else
					g.setColor(0xffffff);

				g.fillRect(0, top, itemWidth + 10, itemHeight);

				if (focus == i)
					g.setColor(0xff0000);
				else
					g.setColor(0x888888);
				g.drawRect(0, top, itemWidth + 10, itemHeight - 1);

				if (focus == i)
					g.setColor(0xFF000000);
				else
					g.setColor(0x000000);

				g.drawString(label, 5, top + 3, Graphics.TOP | Graphics.LEFT);

				top += itemHeight;
			}
		}
		else
		{

			// The closed state draws a Menu tab at the bottom left, ending in a triangle 20 pixels
			// wide.
			g.setColor(0x000000);
			g.fillRect(0, height - titleHeight, width, titleHeight);

			int stringWidth = font.stringWidth("Menu");

			g.setColor(0x333333);

			// Левая часть:

			g.fillRect(0, height - titleHeight, stringWidth + 10, titleHeight);

			g.fillTriangle(stringWidth + 10, height - titleHeight,
										 stringWidth + 10, height,
										 stringWidth + 30, height);

			g.setColor(0xFFFFFF);
			g.drawString("Menu", 5, height - titleHeight + 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The stored copy is the listener that runCommand calls.
	 */
	public final void setCommandListener(CommandListener l)
	{
		super.setCommandListener(l);

		// Запоминаем прослушку:
		listener = l;
	}

	/**
	 * paint draws the title itself, so the standard title is cleared to keep it from appearing
	 * twice.
	 */
	public final void setTitle(String text)
	{
		title = text;
		// Убираем стандартный заголовок:
		super.setTitle(null);
	}
}
