/*
 * Draws a full-screen main menu with a title bar, an optional greeting line, a logo and a column
 * of labelled items, each with an icon cut from a horizontal icon strip. Colours and two layout
 * flags come from application properties, with built-in defaults. The title and the unselected
 * item list are rendered into cached images that are rebuilt only when the canvas width changes.
 * Each paint copies those images and then redraws the selected item on top in highlight colours.
 * Keys either move the selection or, when the next item would leave the visible band, scroll the
 * content by one item height through translateY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenuCanvas extends Canvas
{
	/// Пункты меню.
	private final LabeledCommand[] menuItems;

	/// Логотип.
	private final Image logoImage;

	private final App owner;

	/// Шрифт заголовка и пунктов меню.
	private final Font titleFont;

	/**
	 * Used only for the greeting line; its height is also counted in isItemVisible.
	 */
	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Height of the large title font; the constructor uses it to size each menu row.
	 */
	private final int menuFontHeight;

	/// Цвет фона меню.
	private final int backgroundColor;

	/// Цвет шрифта меню.
	private final int fontColor;

	/// Цвет шрифта выбранного пункта меню.
	private final int selectFontColor;

	/// Цвет фона выбранного пункта меню.
	private final int selectBackgroundColor;

	/// Цвет рамки выбранного пункта меню.
	private final int selectBorderColor;

	/**
	 * Title bar border, fill and text colours, read from the MenuTitle properties in the
	 * constructor.
	 */
	private final int titleBorderColor;
	private final int titleBackgroundColor;
	private final int titleFontColor;

	/**
	 * When true, paint draws a greeting line built from the stored user info.
	 */
	private final boolean showUser;

	/**
	 * When true the logo is centred horizontally; otherwise it is drawn 5 pixels from the left
	 * edge.
	 */
	private final boolean centerLogo;

	/// Текущий пункт меню.
	private int current;

	/// Вертикальная прокрутка меню.
	private int translateY;

	/// Иконки.
	private Image icons;
	/// Размер квадратной иконки.
	private int iconEdge;

	/**
	 * Height of one row: the larger of the font height and the icon edge, plus 2 pixels above and
	 * below. For example, font 20 and icon 16 give 24.
	 */
	private final int itemHeight;
	
	/**
	 * Returns null instead of throwing when the resource is missing or unreadable, so every caller
	 * must check for null.
	 */
	private static Image loadImage( String file )
	{
		try
		{
			return Image.createImage( file );
		}catch( Exception e )
		{
		}
		return null;
	}

	public MainMenuCanvas(App owner, LabeledCommand[] commands)
	{
		setTitle(Strings.MENU_TITLE);
		setFullScreenMode(true);

		MIDlet m = owner.getMidlet();
		this.owner = owner;
		menuItems = commands;

		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		menuFontHeight = titleFont.getHeight();

		// The second argument of each App.parseInt call is the fallback colour passed alongside
		// the property text.
		titleBackgroundColor = App.parseInt(
				m.getAppProperty( "MenuTitleBackgroundColor" ), 0x282828 );
		titleBorderColor = App.parseInt(
				m.getAppProperty( "MenuTitleBorderColor" ), 0x3b3b3b );
		titleFontColor = App.parseInt(
				m.getAppProperty( "MenuTitleFontColor" ), 0xff9905 );
		backgroundColor = App.parseInt(
				m.getAppProperty( "MenuBackgroundColor" ), 0x000000 );
		fontColor = App.parseInt(
				m.getAppProperty( "MenuFontColor" ), 0x499BD5 );
		selectFontColor = App.parseInt(
				m.getAppProperty( "MenuSelectFontColor" ), 0x499BD5 );
		selectBackgroundColor =
				App.parseInt(m.getAppProperty("MenuSelectBackgroundColor"), 0x0E283A);
		selectBorderColor =
				App.parseInt(m.getAppProperty("MenuSelectBorderColor"), 0x323232);
		showUser =
				App.parseBoolean( m.getAppProperty("MenuShowUser"), true);
		centerLogo =
				App.parseBoolean( m.getAppProperty("MenuCenterLogo"), true);

		// The logo may be null; paint and isItemVisible then leave out its height.
		logoImage = loadImage( "/hovr/hovr.png" );

		// Иконки:
		icons = loadImage( "/hovr/icon.png" );
		// The strip's height is taken as the edge of each square icon. Without the strip, iconEdge
		// stays 0 and rows are sized by the font alone.
		if( icons != null )
			iconEdge = icons.getHeight();

		// Высота пункта: большее из высот шрифта и иконки плюс отступы
		if( menuFontHeight > iconEdge )	itemHeight = menuFontHeight + 2 + 2;
		else							itemHeight = iconEdge + 2 + 2;
	}
		
	/// Рисует иконку с указанным номером из ленты иконок
	private void draw_ico( Graphics g, int index, int x, int y )
	{
		if( icons == null ) return;
		
		// The caller's clip is saved here so it can be restored after drawing the single icon.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		
		// Clipping to one square and shifting the strip left by index times the edge shows only
		// icon number index. For example, edge 16 and index 3 draw the strip at x-48, so its
		// fourth icon lands at x.
		g.setClip( x, y, iconEdge, iconEdge );
			g.drawImage( icons, x - index * iconEdge, y, Graphics.TOP | Graphics.LEFT );
		g.setClip( clipX, clipY, clipW, clipH );
	}

	/// Кэш его
	private Image itms_img;
	/// Строит его
	private Image make_items()
	{
		// Не перестраиваем если всё неизменилось
		final int w = getWidth();
		// The buffer is built when absent or when its width no longer matches the canvas;
		// otherwise the cached image is reused.
		if( itms_img == null || itms_img.getWidth() != w )
		{
			// Буфер
			itms_img = Image.createImage(
				w, menuItems.length * itemHeight );
			// Пунктики
			final Graphics g = itms_img.getGraphics();
			g.setFont( titleFont );
			// Unselected rows use backgroundColor for both fill and border, so their border does
			// not show.
			for( int i = 0; i < menuItems.length; ++i )
				draw_item( menuItems[ i ], g, w, i, 0,
					backgroundColor, backgroundColor, fontColor );
		}
		// Буфер
		return itms_img;
	}
	/// Рисует один пункт меню в указанном месте
	private void draw_item( LabeledCommand item, final Graphics g,
		final int width, final int index, final int y,
		final int bgColor, final int brdColor, final int fntColor )
	{
		// The row top is y plus index rows. make_items passes 0 to draw into its own image, while
		// paint passes the list's screen position.
		final int Y =  y + itemHeight * index;
		g.setColor( bgColor );
		g.fillRect( 0, Y, width, itemHeight );

		g.setColor( brdColor );
		g.drawRect( 0, Y, width, itemHeight );

		final int ico_x = 5;
		// The icon is centred vertically in the row.
		final int ico_y = Y + ( itemHeight - iconEdge ) / 2;
		int ico = 3;
		final String co = item.getDescription();
		// The icon index is chosen from the command description; any unmatched description gets
		// icon 3. Icon 0 is used by the title bar.
		if( "cmd:start".equals( co ) )			ico = 1;
		else if( "cmd:login".equals( co ) )		ico = 2;
		else if( "cmd:exit".equals( co ) )		ico = 6;
		else if( "cmd:help".equals( co ) )		ico = 4;
		else if( "cmd:community".equals( co ) )	ico = 5;

		draw_ico( g, ico, ico_x, ico_y );

		g.setColor( fntColor );
		g.drawString( item.getLabel(), ico_x + 5 + iconEdge, Y +
			( itemHeight - titleFont.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
	}

	/// Кэш её
	private Image ttl_img;
	/// Строит её
	private Image make_title()
	{
		// Нет задачи
		if( getTitle() == null ) return null;

		// Не перестраиваем если всё неизменилось
		final int w = getWidth();
		if( ttl_img == null || ttl_img.getWidth() != w )
		{
			// Буфер
			final int h = 3 + 3 + ( iconEdge > titleFont.getHeight() ? iconEdge : titleFont.getHeight() );
			ttl_img = Image.createImage( w, h );
			// Заголовок
			final Graphics g = ttl_img.getGraphics();
			g.setColor( titleBackgroundColor );
			g.fillRect( 0, 0, w, h );

			g.setColor( titleBorderColor );
			// The bottom pixel row of the title image is the border line.
			g.drawLine( 0, h - 1, w, h - 1 );
			
			draw_ico( g, 0, 4, 3 );

			g.setFont( titleFont );
			g.setColor( titleFontColor );
			g.drawString( getTitle(), 8 + iconEdge, ( h - titleFont.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
		}
		// Готов
		return ttl_img;
	}

	protected final void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();

		{
			// Фон:
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		int cy = 0;
		Image img;
		// cy tracks the next free y position. The clip set after the title keeps the scrolled
		// content from drawing over the title bar.
		if( ( img = make_title() ) != null )
		{
			g.drawImage( img, 0, 0, Graphics.TOP | Graphics.LEFT );
			cy += img.getHeight();
			g.setClip( 0, img.getHeight(), w, getHeight() - img.getHeight() );
		}
	{
		// translateY is never positive: moveDown only lowers it and moveUp clamps it at 0.
		// Everything below the title therefore shifts up as the menu scrolls.
		g.translate( 0, translateY );

		if( showUser )
		{
			String user = null;
			// The first stored field is shown only when exactly three fields come back; otherwise
			// the text reads Unregistered. The text is right-aligned 5 pixels from the edge.
			String [] usrInfo = AdCacheStore.loadUserInfo();
			if( usrInfo != null && usrInfo.length == 3 )
				user =  usrInfo[0];

			g.setColor( fontColor );
			g.setFont( smallFont );
			String welcome = "Unregistered";
			if( user != null )
				welcome = "Welcome " + user;

			g.drawString( welcome, w - smallFont.stringWidth( welcome ) - 5, cy, Graphics.TOP | Graphics.LEFT );
			cy += smallFont.getHeight();
		}

		if( logoImage != null )
		{
			g.drawImage( logoImage, ( centerLogo ) ? ( w - logoImage.getWidth() ) / 2: 5, cy, Graphics.TOP | Graphics.LEFT );
			cy += logoImage.getHeight();
		}
		// Пунктики
		if( ( img = make_items() ) != null )
		{
			g.drawImage( img, 0, cy, Graphics.TOP | Graphics.LEFT );

			g.setFont( titleFont );
			// The selected row is redrawn at its own position over the cached list in the
			// selection colours.
			draw_item( menuItems[ current ], g, w, current, cy, selectBackgroundColor, selectBorderColor, selectFontColor );
		}
	}
	}

	protected final void keyPressed(int code)
	{
		// Game actions are checked first. Keys 2, 5 and 8 act as up, select and down only when the
		// key maps to none of the handled game actions.
		switch (getGameAction(code))
		{
			case UP: case LEFT: moveUp(); break;

			case DOWN: case RIGHT: moveDown(); break;

			case FIRE: activateSelected(); break;

			default:
				switch (code)
				{
					case '2': moveUp(); break;
					case '5': activateSelected(); break;
					case '8': moveDown(); break;
				}
				break;
		}
	}

	private final void activateSelected()
	{
		LabeledCommand cmd = menuItems[current];
		if (menuItems != null)
		{
			owner.handleCommand(cmd);
		}
	}

	private final void moveDown()
	{
		int next;
		// Nothing happens at the last item. If the next row is in the visible band, the selection
		// moves; otherwise the content scrolls up one row and the selection stays, so a later
		// press can move it.
		if ((next = current + 1) < menuItems.length)
		{
			boolean ins = isItemVisible( next );

			if( ins )
				current++;
			else translateY -= ( itemHeight );

			repaint();
		}
	}

	private final void moveUp()
	{
		int next;
		// At the first item, up still scrolls the content back toward the top, which can reveal
		// the greeting and logo again.
		if ((next = current - 1) >= 0)
		{
			boolean ins = isItemVisible( next );

			if( ins )
				current--;
			else translateY += ( itemHeight );
			
			// The clamp keeps the content from moving below its unscrolled position.
			if( translateY > 0 )
				translateY = 0;
		}
		else
		{
			translateY += ( itemHeight );
			if( translateY > 0 )
				translateY = 0;
		}

		repaint();
	}

	/// Помещается ли пункт с указанным номером на экран без прокрутки
	private boolean isItemVisible( int index )
	{
		// Rebuilds the row's screen position from the scroll offset, the greeting line height, the
		// title image height, the logo height and the row offset.
		int y = translateY + smallFont.getHeight();
		Image img;
		if( ( img = make_title() ) != null )
			y += img.getHeight();
		if( logoImage != null )
			y += logoImage.getHeight();
		final int top = y + index * itemHeight;
		// A row counts as visible only if its top is at least one row below the screen top and two
		// rows still fit below it. For example, with height 200, row 24 and top 160, 160+48=208
		// exceeds 200, so the row is not visible.
		if( top < itemHeight )
			return false;
		if( top + ( itemHeight << 1 ) > getHeight() )
			return false;
		return true;
	}

	/**
	 * Re-applies full-screen mode every time the canvas is shown.
	 */
	protected final void showNotify()
	{
		setFullScreenMode(true);
	}
}
