/*
 * Wraps an MIDP Graphics so that callers draw in coordinates scale times larger than device
 * pixels. Each drawing call divides positions and sizes by scale, and each getter multiplies the
 * device value back. The origin is kept in device units and is applied by translating the Graphics
 * by its difference from the current translation. Clip requests reach the Graphics only while
 * clipping is on and the wrapper is unlocked. The enabled, mirrored and dirty flags are only
 * stored and returned here, for callers to check.
 */
package evdenix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 绘图包装类
 * 
 *
 */
public final class GraphicsWrapper 
{
	public GraphicsWrapper(Graphics g) 
	{
		graphics = g;
	}
	
	public final Graphics getGraphics() 
	{
		return graphics;
	}

	private Graphics graphics;
	
	// 缩放比例系数,利用此参数进行整体图形的放大或缩小
	private int scale = 1;

	// 镜像显示
	private boolean mirrored = false;

	// 是否允许绘图
	private boolean enabled = true;
	
	// 重画标记
	private boolean dirty = true;

	public final void setScale(int s) 
	{
		scale = s;
	}

	public final int getScale() 
	{
		return scale;
	}

	public final void setEnabled(boolean b) 
	{
		enabled = b;
	}

	public final boolean isEnabled() 
	{
		return enabled;
	}

	public final void setMirrored(boolean b) 
	{
		mirrored = b;
	}

	public final boolean isMirrored() 
	{
		return mirrored;
	}

	/**
	 * Origin in device units, already divided by scale; getOriginX and getOriginY multiply it
	 * back.
	 */
	private int originX, originY;
	
	/**
	 * 设置坐标原点, 必须在scale正确设置好才能调用此方法,否则会出错
	 * 
	 * @param x 坐标x
	 * @param y 坐标y
	 */
	public final void setOrigin(int x, int y) 
	{
		// Integer division loses the remainder: with scale 2, x 101 gives originX 50, and
		// getOriginX then returns 100. Scale must not be zero here or anywhere else, since every
		// coordinate is divided by it.
		originX = x / scale;
		originY = y / scale;
		// Graphics.translate is relative, so only the difference from the current translation is
		// applied. For example, a current translateX of 10 and an originX of 50 shift by 40.
		int dx = originX - graphics.getTranslateX();
		int dy = originY - graphics.getTranslateY();
		graphics.translate(dx, dy);
	}
	
	public final int getOriginX() 
	{
		return originX * scale;
	}
	
	public final int getOriginY() 
	{
		return originY * scale;
	}

	public final int getTranslateX() 
	{
		return graphics.getTranslateX() * scale;
	}

	public final int getTranslateY() 
	{
		return graphics.getTranslateY() * scale;
	}

	public final int getClipX() 
	{
		return graphics.getClipX() * scale;
	}

	public final int getClipY() 
	{
		return graphics.getClipY() * scale;
	}

	public final int getClipWidth() 
	{
		return graphics.getClipWidth() * scale;
	}

	public final int getClipHeight() 
	{
		return graphics.getClipHeight() * scale;
	}

	public final void setClip(int x, int y, int width, int height) 
	{
		// While clipping is off or the wrapper is locked, the call is ignored and the previous
		// clip stays in force.
		if (clipping && !locked)
			graphics.setClip(x / scale, y / scale, width / scale, height / scale);
	}

	// 锁定: the clip is set only while clipping is on and the wrapper is unlocked (Scene.render)
	private boolean locked = false, clipping = false;

	public final void setLocked(boolean b) 
	{
		locked = b;
	}

	public final void setClipping(boolean b) 
	{
		clipping = b;
	}

	public final void drawEllipse(int x, int y, int width, int height,int startAngle, int arcAngle)
	{
		graphics.drawArc(x / scale, y / scale, width / scale, height / scale,0,360);
	}

	public final void drawImage(javax.microedition.lcdui.Image img, int x,int y, int anchor) 
	{
		graphics.drawImage(img, x / scale, y / scale, anchor);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) 
	{
		graphics.drawLine(x1 / scale, y1 / scale, x2 / scale, y2 / scale);
	}

	public final void drawRect(int x, int y, int width, int height) 
	{
		if (scale > 1) 
		{
			// Keeps thin shapes visible: with scale 4, a width of 2 becomes 4 and divides to 1
			// instead of 0; a width of 3 is kept and divides to 0.
			if (width <= scale / 2) width = scale;
			if (height <= scale / 2) height = scale;
		}

		graphics.drawRect(x / scale, y / scale, width / scale, height / scale);
	}

	public final void drawString(
			String str, 
			int x, int y, int anchor) 
	{
		graphics.drawString(str, x / scale, y / scale, anchor);
	}

	public final void fillEllipse(int x, int y, int width, int height, int startAngle, int arcAngle) 
	{
		graphics.fillArc(x / scale, y / scale, width / scale, height / scale,0,360);
	}

	public final void fillRect(int x, int y, int width, int height) 
	{
		if (scale > 1) 
		{
			if (width <= scale / 2) width = scale;
			if (height <= scale / 2) height = scale;
		}

		graphics.fillRect(x / scale, y / scale, width / scale, height / scale);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3,int y3) 
	{
		graphics.fillTriangle(x1 / scale, y1 / scale, x2 / scale, y2 / scale,	x3 / scale, y3 / scale);
	}

	public final void drawRegion(javax.microedition.lcdui.Image img, int x, int y, int width, int height,int xSrc, int ySrc, int transform) 
	{
		// xSrc and ySrc are passed as image pixel offsets without dividing; the size and
		// destination are divided by scale, and anchor 0 means top-left.
		graphics.drawRegion(img, xSrc, ySrc, width / scale,height / scale, 
				transform, x / scale, y / scale, 0);
	}

	public final void setColor(int color) 
	{
		graphics.setColor(color);
	}

	public final void setRgbColor(int r, int g, int b) 
	{
		graphics.setColor(r, g, b);
	}

	public final int getColor() 
	{
            return graphics.getColor();
	}

	public final void setFont(Font font) 
	{
		graphics.setFont(font);
	}

	public final void setDirty(boolean d) 
	{
		dirty = d;
	}

	public final boolean isDirty()
	{
		return dirty;
	}
}
