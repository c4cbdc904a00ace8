package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import evdenix.EvdeNix;

/**
 * ScrollBar for use in either horizontal or vertical orientation.
 */
public final class ScrollBar
{
	/**
	 * Orientation of the scroll bar, horizontal or vertical.
	 */
	private boolean horizontal;

	/**
	 * The size of the "visible" part of the object controlled.
	 */
	private int visibleSize = 0;

	/**
	 * The total size of the object controlled.
	 */
	private int totalSize = 0;

	/**
	 * The current scrolling offset.
	 */
	private int scrollPos = 0;

	/**
	 * Geometry of the scroll bar.
	 */
	private Rect geometry;

	/**
	 * The color set for the light parts of the scroll bar.
	 */
	private int[] lightColors;

	/**
	 * The color set for the dark parts of the scroll bar.
	 */
	private int[] darkColors;

	/**
	 * Constructor for a new ScrollBar object.
	 * 
	 * @param parent
	 *            Unused.
	 * @param horizontal
	 *            True for horizontal, false for vertical.
	 * @param geometry
	 *            The geometry to use for this scroll bar.
	 */
	public ScrollBar(Page parent, boolean horizontal, Rect geometry)
	{
		this.lightColors = new int[] { 0xCCCCFF, 0x555588, 0x000055, 0x222233 };
		this.darkColors = new int[] { 0xEEEEFF, 0x222244, 0xAAAAFF, 0xDDDDFF };

		this.horizontal = horizontal;
		this.geometry = geometry;
	}

	/**
	 * Attempt to set a new scroll position.
	 * 
	 * @param position
	 *            Position to attempt.
	 * 
	 * @return Whether the position was a new position.
	 */
	public final boolean setScrollPosition(int position)
	{
		// Clamps to 0..total - visible; if total < visible, the result is 0.
		int maxPosition = this.totalSize - this.visibleSize;

		if (position > maxPosition)
		{
			position = maxPosition;
		}

		if (position < 0)
		{
			position = 0;
		}

		if (this.scrollPos == position)
		{
			return false;
		}

		this.scrollPos = position;

		return true;
	}

	/**
	 * Set the extents for scrolling.
	 * 
	 * @param visible
	 *            Visible size.
	 * @param range
	 *            Total size.
	 */
	public final void setExtent(int visible, int range)
	{
		if (visible == this.visibleSize && range == this.totalSize)
		{
			return;
		}

		this.visibleSize = visible;
		this.totalSize = range;
	}

	/**
	 * Get the total size.
	 * 
	 * @return The total size.
	 */
	public final int getRange()
	{
		return this.totalSize;
	}

	/**
	 * Paint the scroll bar.
	 * 
	 * @param g
	 *            The graphics to draw to.
	 */
	public final void paint(Graphics g)
	{
		int x = this.geometry.left;
		int y = this.geometry.top;
		short width = this.geometry.width;
		short height = this.geometry.height;

		// The bar is 4 pixels thick, one row per entry of the four-colour arrays.
		final int scrollBarHeight = 4;

		int controlPos = 0;
		int h = this.totalSize;
		int scrollDist = !this.horizontal ? height : width;
		int w = scrollDist;

		// The thumb is proportional to visible/total. E.g. track 200, visible 100, total 400:
		// thumb 50, range 300, scrollPos 150 gives 150*150/300 = 75. If everything fits, the thumb
		// fills the track at 0.
		if (h != 0 && h > this.visibleSize)
		{
			int range = h - this.visibleSize;
			controlPos = (scrollDist - (w = (scrollDist * this.visibleSize) / h)) * this.scrollPos / range;
		}

		// Mirror if necessary
		Displayable c = AppController.getInstance();
		// Full screen rotates the geometry a quarter turn: x and y swap, and width and height are
		// exchanged.
		boolean mirror = EvdeNix.instance().m_settings.fullScreen;

		int temp = 0;
		if (mirror)
		{
			temp = x;
			x = (c.getWidth() - height - y);
			y = temp;

			temp = height;
			height = width;
			width = (short) temp;
		}

		// Vertical or horizontal
		if (mirror)
		{
			if (!this.horizontal)
			{
				int layer = 0;

				for (int i = 0; i < scrollBarHeight; i++)
				{
					layer = i;

					g.setColor(this.darkColors[layer]);
					g.drawLine(x, y + i, x + width, y + i);
				}
				
				layer = 0;
				// In the rotated vertical bar the thumb is measured from the right edge, so it
				// moves left as scrollPos grows.
				x = c.getWidth() - controlPos - w;
				for (int i = 0; i < scrollBarHeight; i++)
				{
					layer = i;
					g.setColor(this.lightColors[layer]);
					g.drawLine(x, y + i, x + w, y + i);
				}
			}
			else
			{
				int layer = 0;
				
				// In the rotated horizontal bar, the dark colours run from the innermost column
				// outward.
				for (int i = (scrollBarHeight - 1); i >= 0; i--)
				{
					layer = (scrollBarHeight - 1) - i;

					g.setColor(this.darkColors[layer]);
					g.drawLine(x + i, y, x + i, y + height);
				}

				layer = 0;
				controlPos = y + controlPos;
				for (int i = (scrollBarHeight - 1); i >= 0; i--)
				{
					layer = i;
					g.setColor(this.lightColors[layer]);
					g.drawLine(x + i, controlPos, x + i, controlPos + w);
				}
			}
		}
		else if (!this.horizontal)
		{
			int layer = 0;
			
			for (int i = 0; i < scrollBarHeight; i++)
			{
				layer = i;
				g.setColor(this.darkColors[layer]);
				g.drawLine(x + i, y, x + i, y + height);
			}

			layer = 0;
			controlPos = y + controlPos;
			for (int i = 0; i < scrollBarHeight; i++)
			{
				layer = i;

				g.setColor(this.lightColors[layer]);
				g.drawLine(x + i, controlPos, x + i, controlPos + w);
			}
		}
		else
		{
			int layer = 0;
			
			for (int i = 0; i < scrollBarHeight; i++)
			{
				layer = i;
				g.setColor(this.darkColors[layer]);
				g.drawLine(x, y + i, x + width, y + i);
			}

			layer = 0;
			controlPos = x + controlPos;
			for (int i = 0; i < scrollBarHeight; i++)
			{
				layer = i;

				g.setColor(this.lightColors[layer]);
				g.drawLine(controlPos, y + i, controlPos + w, y + i);
			}
		}
	}
}
