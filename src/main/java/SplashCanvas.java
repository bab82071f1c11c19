import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends FullCanvas implements Runnable
{
	/// Вертикальное смещение бегущего текста.
	private int y1;

	private int countdown;

	private int nextAction;

	private Font font;

	public SplashCanvas(int countdown, int nextAction)
	{
		this.countdown = countdown;
		this.nextAction = nextAction;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		y1 = getHeight();
	}

	/// Выдерживает не меньше 20 мс на кадр и планирует следующий
	private void throttleFrame( long unixSec1, long unixSec2 )
	{
		long msDiff;
		if( unixSec1 != 0 && (msDiff = unixSec2 - unixSec1) < 20 )
		{
			try{ Thread.sleep( 20 - msDiff ); }catch( Exception e ) {}
		}
		Display.getDisplay( GameApp.midlet ).callSerially( this );
	}

	protected final void showNotify()
	{
		throttleFrame( 0, 0 );
	}

	public final void run()
	{
		if ( Display.getDisplay(GameApp.midlet).getCurrent() != this )
			return;

		// Время начала отрисовки текущего кадра:
		long t1 = System.currentTimeMillis();

		y1--;

		repaint();
			throttleFrame( t1, System.currentTimeMillis() );
	}

	protected final void keyPressed(int keyCode)
	{
		GameApp.showScore(countdown, nextAction);
	}

	public final void paint(Graphics g)
	{
		g.setColor(67, 124, 12);
		g.fillRect(0, 0, 176, 208);

		// Логотип:
		g.drawImage(GameApp.images[1], 176 / 2, 208 / 2, Graphics.HCENTER | Graphics.VCENTER);

		g.setFont(font);
		String[] strs = GameApp.messages;
		for (int i = 0; i < strs.length; i++)
		{
			String message = strs[i];
			if (i == strs.length - 3)
				message += "" + countdown + "...";

			x1 = (176 - font.stringWidth(message)) / 2;
			int y = y1 + (font.getHeight() + 4) * i;

			GameApp.drawShadowedText(message, g, x1, y);
		}
	}

	/// Отступ по оси X.
	private int x1;
}
