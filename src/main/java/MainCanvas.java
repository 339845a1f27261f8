/*
 * Canvas that loads the "/16" string table and the sounds when built, starts the music each time
 * it is shown, and repaints every 50 ms on its own thread until state becomes -1, then stops the
 * sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable
{
  static String version;
  /**
   * Tests set this to 0, 9 and 14 to change which text getString returns.
   */
  static int state = 0;
  static f[] a_7;

  public MainCanvas()
  {
    GloftMMN2.loadStrings("/16", 0);
    GloftMMN2.loadSounds();
  }

  public void showNotify()
  {
    GloftMMN2.playMusic();
  }

  public void run()
  {
    while (state != -1) {
      repaint();
      try {
        Thread.sleep(50);
      } catch (Exception ex) {
      }
    }
    GloftMMN2.stopSound();
  }

  public void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0xFFFFFF);
    g.drawString(GloftMMN2.getString(0), getWidth() / 2, getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
    g.drawString("v" + version, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
  }
}
