/*
 * Nokia full-screen end screen that scrolls GameApp.messages upward over a logo, with the score
 * appended to the third-to-last line. The animation runs through Display.callSerially: showNotify
 * starts it, each run moves the text up one pixel and schedules the next frame, and the loop stops
 * once another screen is current. Any key opens the score screen with this score and level.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends FullCanvas implements Runnable
{
	/// Вертикальное смещение бегущего текста.
	private int textY;

	private int score;

	private int level;

	private Font font;

	public SplashCanvas(int score, int level)
	{
		this.score = score;
		this.level = level;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The text starts at the bottom edge of the canvas.
		textY = getHeight();
	}

	/// Выдерживает не меньше 20 мс на кадр и планирует следующий
	private void throttleFrame( long frameStart, long frameEnd )
	{
		long msDiff;
		// A frame shorter than 20 ms sleeps for the remainder; for example, a 5 ms frame sleeps 15
		// ms. A frameStart of 0 skips the wait when the loop starts.
		if( frameStart != 0 && (msDiff = frameEnd - frameStart) < 20 )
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
		// Returning without scheduling another call ends the loop once this canvas is no longer
		// shown.
		if ( Display.getDisplay(GameApp.midlet).getCurrent() != this )
			return;

		// Время начала отрисовки текущего кадра:
		long t1 = System.currentTimeMillis();

		textY--;

		repaint();
			throttleFrame( t1, System.currentTimeMillis() );
	}

	protected final void keyPressed(int keyCode)
	{
		GameApp.showScore(score, level);
	}

	public final void paint(Graphics g)
	{
		g.setColor(67, 124, 12);
		// Fills a fixed 176 by 208 area and centres the logo in it.
		g.fillRect(0, 0, 176, 208);

		// Логотип:
		g.drawImage(GameApp.images[1], 176 / 2, 208 / 2, Graphics.HCENTER | Graphics.VCENTER);

		g.setFont(font);
		String[] strs = GameApp.messages;
		for (int i = 0; i < strs.length; i++)
		{
			String message = strs[i];
			// For example, with five messages, line index 2 gets the score and "..." appended.
			if (i == strs.length - 3)
				message += score + "...";

			textX = (176 - font.stringWidth(message)) / 2;
			// Lines are spaced the font height plus 4 pixels apart, starting at textY.
			int y = textY + (font.getHeight() + 4) * i;

			GameApp.drawShadowedText(message, g, textX, y);
		}
	}

	/// Отступ по оси X.
	private int textX;
}
