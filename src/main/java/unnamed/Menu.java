/*
 * Draws a 20-pixel soft-key bar with a title and left, center and right labels into an off-screen
 * image, and slides it in or out on a timer. barOffset is the bar's top along the screen length:
 * screenLength when hidden and screenLength-20 when fully shown. handleKey maps the soft keys and
 * select to action codes for the Handler, which is also told when a slide ends. In full-screen
 * mode the axes are swapped and the image is drawn rotated 90 degrees.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import evdenix.HideTask;
import evdenix.EvdeNix;
import evdenix.TimeoutListener;
import evdenix.ViewUtils;

public final class Menu implements TimeoutListener {

	private Handler listener;
	private short screenLength;
	private short barOffset;
	private short barWidth;
	private Timer slideTimer;
	private byte slideSpeed;
	
	private String title;
	private short titleX;
	private int titleColor;
	private String leftText;
	private String rightText;
	private String centerText;
	
	/**
	 * -127 marks a key with no action; handleKey reports such keys as not handled.
	 */
	private byte leftAction = -127;
	private byte rightAction = -127;
	private byte fireAction = -127;
	
	private Image buffer;
	
	public final void resize(int w, int h)
	{
		// Keeps the bar the same distance from the bottom: screenLength 320, barOffset 300 and a
		// new height 240 give barOffset 220.
		barOffset -= screenLength - h;
		barWidth = (short) w;
		screenLength = (short) h;
		buffer = null;
	}
	
	public Menu(boolean shown)
	{
		Displayable app = AppController.getInstance();
		// Full-screen mode swaps the axes, so the bar width comes from the display height and the
		// screen length from its width.
		barWidth = (short) (EvdeNix.instance().m_settings.fullScreen ? app.getHeight() : app.getWidth());
		screenLength = (short) (EvdeNix.instance().m_settings.fullScreen ? app.getWidth() : app.getHeight());
		barOffset = (short) (shown ? screenLength-20 : screenLength);
		titleColor = 0xffffff;
	}
	
	public final boolean isShowing()
	{
		return barOffset != (short) -20 && barOffset != screenLength;
	}
	
	public final byte getBarHeight() {
		// While sliding, a positive speed is returned as is and a negative one as 20 plus it (-4
		// gives 16); at rest the height is 20.
		return (byte) (slideSpeed == 0 ? 20 : slideSpeed > 0 ? slideSpeed : 20 + slideSpeed);
	}
	
	public final void showTitle(int key, String label, int color)
	{
		titleColor = color;
		title = label;
		titleX = (short) 5;
		renderBar();
		ViewUtils.repaintCanvas(0, screenLength - 20, barWidth, 20);
	}
	
	public final void setListener(Handler handler)
	{
		listener = handler;
	}
	
	public final void setLabels(String leftLabel, byte leftAction, String centerLabel, byte fireAction, String rightLabel, byte rightAction)
	{
		this.leftAction = leftAction;
		this.rightAction = rightAction;
		this.fireAction = fireAction;
		leftText = leftLabel;
		rightText = rightLabel;
		centerText = centerLabel;
		renderBar();
	}
	
	public final void slideIn(boolean show, int delay)
	{
		// A slide already in progress keeps its timer; a second call only resets the speed and
		// direction.
		if (slideTimer == null)
		{
			slideTimer = new Timer();
			slideTimer.schedule(new HideTask(this, 0), delay, 50);
		}
		slideSpeed = (byte) (show ? 1 : -1);
	}
	
	public final boolean handleKey(int c)
	{
		if (listener == null) return false;
		byte action = -127;
		if (c == AppController.keySoft1)
		{
			action = leftAction;
		}
		else if (c == AppController.keySoft2)
		{
			action = rightAction;
		}
		else if (c == AppController.keySelect)
		{
			action = fireAction;
		}
		if (action != -127)
		{
			listener.onAction(action);
			return true;
		}
		return false;
	}
	
	/**
	 * Rows 0 and 1 are dark and light rules; rows 2 to 19 form a gradient from (188,188,217) that
	 * darkens by 3, 3 and 2 per row.
	 */
	private void renderBar()
	{
		if (buffer == null)
		{
			buffer = Image.createImage(barWidth, 20);
		}
		int i;
		int width = buffer.getWidth();
		Graphics g = buffer.getGraphics();
		
		try
		{
		g.setColor(0x111111);
		g.drawLine(0, 0, width, 0);
		g.setColor(0x888888);
		g.drawLine(0, 1, width, 1);
		int r=188,gr=188,b=217;
		for (i = 2; i < 20; i++)
		{
			g.setColor(r,gr,b);
			g.drawLine(0, i, width, i);
			r -= 3;
			gr-=3;
			b-=2;
		}
		g.setFont(AppController.getInstance().getFont(1));
		g.setColor(titleColor);
		// Bottom-anchoring at 10 plus half the font height centers the text vertically in the
		// 20-pixel bar.
		int y = 10 + g.getFont().getHeight()/2;
		if (title != null) g.drawString(title, titleX, y, Graphics.LEFT | Graphics.BOTTOM);
		
		g.setFont(AppController.getInstance().getFont(0));
		g.setColor(0xFFFFFF);
		
		if (leftText != null) g.drawString(leftText, 10, y, Graphics.LEFT | Graphics.BOTTOM);
		if (centerText != null)
		{
			int x = g.getFont().stringWidth(centerText);
			g.drawString(centerText, width/2 - x/2, y, Graphics.LEFT|Graphics.BOTTOM);
		}
		if (rightText != null)
		{
			int x = g.getFont().stringWidth(rightText);
			g.drawString(rightText, width - x - 10, y, Graphics.LEFT|Graphics.BOTTOM);
		}
		}
		catch (Exception ex)
		{
		}
	}
	
	public final void paint(Graphics g)
	{
		if (!isShowing()) 
		{
			// The image is dropped while hidden and rebuilt on the next paint that shows the bar.
			buffer = null;
			return;
		}
		if (buffer == null) renderBar();
		boolean mirrored = EvdeNix.instance().m_settings.fullScreen;
		int transform = mirrored ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
		int destX = 0, destY = barOffset;
		if (mirrored)
		{
			destY = 0;
			// Rotated, the bar's distance from the bottom becomes its x; fully shown, destX is 0.
			destX = screenLength - barOffset - 20;
		}
		g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), transform, destX, destY, 0);
	}
	
	public final void onTimeout(int tag)
	{
		// The speed doubles each tick (1, 2, 4, 8, 16), so a show from hidden passes 20 pixels on
		// the fifth tick and is clamped.
		barOffset = (short) (barOffset - slideSpeed);
		if ((slideSpeed > 0 && barOffset <= screenLength - 20) || (slideSpeed < 0 && barOffset >= screenLength))
		{
			// Snaps to the rest position, stops the timer and reports whether the bar ended shown;
			// the speed then returns to 0, which the shift below keeps at 0.
			barOffset = slideSpeed > 0 ? (short) (screenLength - 20) : screenLength;
			slideTimer.cancel();
			slideTimer = null;
			if (listener != null)
			{
				listener.onSlideEnd(this, slideSpeed > 0);
			}
			slideSpeed = 0;
		}
		slideSpeed <<= 1;
		ViewUtils.repaintCanvas(0, screenLength - 60, barWidth, 60);
	}
}
