/*
 * Full-screen canvas that paints the image from /s.png over black, and goes to the menu on any key
 * press, or at once if the image failed to load.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends FullCanvas {

  private Image image;

  public LogoCanvas()
  {
    // Catching Throwable leaves image null on any load failure, which paint then uses to skip
    // ahead.
    try { image = Image.createImage("/s.png"); }
    catch (Throwable e) { image = null; }
  }

  public final void paint(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    if (image != null)
    {
      g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      // No logo image found: skip to menu.
      GameApp.showMenu();
    }
  }

  protected final void keyPressed(int keyCode)
  {
    GameApp.showMenu();
  }
}
