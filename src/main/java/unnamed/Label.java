/*
 * Represents one line of text as a page region. The constructors and readFrom measure the text
 * with a font from AppController to set the region's size and top, and pack the font index,
 * baseline and an inclusive selection range into one int. draw paints plain text, text whose
 * selected span is white on a blue fill, placeholder bars on a mirrored canvas, or a text box when
 * the scale is not 1. setSelection updates the packed range and repaints the label, and intersects
 * and getSelectionX measure against the selected span when one is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import evdenix.GraphicsWrapper;
import evdenix.ViewUtils;

public class Label extends PageRegion {

	public String text;
	
	/** Bit 31-24: font size (unless index is 0). 23-16: baseline 15-8: select start 7-0: select end */
	private int layout = 0xffff;
	
	public Label()
	{
		setFlags(16);
	}
	
	public Label(int x, int y, int color, int fontIndex, String label)
	{
		configure((short) x, (short) y, color, (short) fontIndex, label);
	}
	
	/** Convenience constructor for supplying the dimensions of an enclosing rectangle. Label 
	 * will be horizontally centered within. */
	public Label(int x, int y, int w, int h, int color, int fontIndex, String label)
	{
		Font font = AppController.getInstance().getFont(fontIndex);
		int labelWidth = font.stringWidth(label);
		// Example: x 0, w 100 and a 40-pixel label give centeredX 30.
		short centeredX = (short) (x + (w/2 - labelWidth/2));
		// Adding the baseline here cancels configure's subtraction, so the label's top lands
		// exactly on y.
		configure(centeredX, (short) (y+font.getBaselinePosition()), color, (short) fontIndex, label);
	}
	
	/**
	 * Treats y as the text baseline and stores the top as y minus the font's baseline offset;
	 * width and height come from the font's metrics for label.
	 */
	public final void configure(short x, short y, int color, short fontIndex, String label)
	{
		setFlags(16);
		this.color = color;
		text = label;
		setFontSize((byte) fontIndex);
		Font font = AppController.getInstance().getFont(fontIndex);
		byte baseline = (byte) font.getBaselinePosition();
		setBaseline(baseline);
		setX(x);
		setY((short) (y-baseline));
		setWidth((short) font.stringWidth(text));
		setHeight((short) font.getHeight());
	}
	
	private void setFontSize(byte size) {
		// Clearing the top byte before adding keeps the baseline and selection bytes unchanged.
		layout = (layout & 0x00FFFFFF) + (size << 24);
	}
	
	private byte getFontSize() {
		return (byte) (layout >> 24);
	}
	
	private void setBaseline(byte baseline) {
		// A baseline of 12 adds 0x000C0000 once bits 23-16 are cleared; baselines are expected to
		// stay within 0 to 127.
		layout = (layout & 0xff00ffff) + (baseline << 16);
	}
	
	private byte getBaseline() {
		return (byte) (layout >> 16);
	}
	
	public void draw(GraphicsWrapper canvas)
	{	
		int savedZoom = canvas.getScale();
		int savedColor = canvas.getColor();
		canvas.setColor(color);
		// A mirrored canvas gets a placeholder: one 2-pixel bar every 3 pixels for each non-space
		// character, with coordinates divided by the scale.
		if (canvas.isMirrored())
		{
			String text = this.text;
			short height = getHeight(), width = getWidth(), y = getY(), x = getX();
			Graphics g = canvas.getGraphics();
			int len = text.length();
			canvas.setColor(ViewUtils.lightenColor(g, 150));
			int scale = canvas.getScale();
			for (int i=0; i < len; i++)
			{
				if (text.charAt(i) != ' ')
				{
					g.drawRect(x/scale+i*3, y/scale, 2, height/scale);
				}
			}
			canvas.setColor(savedColor);
			return;
		}
		// Exact text and selection are drawn only at scale 1; any other scale uses
		// ViewUtils.drawTextBox over the label's bounds.
		if (savedZoom == 1)
		{
			byte selectionEnd;
			byte selectionStart;
			selectionStart = getSelectionStart();
			selectionEnd = getSelectionEnd();
			byte fontSize = getFontSize();
			byte baseline = getBaseline();
			if (fontSize != 0)
			{
				canvas.setFont(AppController.getInstance().getFont(fontSize));
			}
			// Both ends must be set; -1 means no selection, which is also what the initial layout
			// value reads back as.
			if (selectionStart == -1 || selectionEnd == -1)
			{
				canvas.drawString(text, getX(), getY()+baseline, Graphics.BASELINE|Graphics.LEFT);
			}
			else
			{
				Font font = AppController.getInstance().getFont(fontSize);
				short preOffset=0;
				if (selectionStart > 0)
				{
					preOffset = (short) font.stringWidth(text.substring(0, selectionStart));
				}
				// The end index is inclusive: for "hello" with start 1 and end 3, "h" is drawn
				// plainly, "ell" in white on blue, then "o".
				short selectionWidth = (short) font.stringWidth(text.substring(selectionStart, selectionEnd+1));
				int color = canvas.getColor();
				if (selectionStart > 0)
				{
					canvas.drawString(text.substring(0, selectionStart), getX(), getY()+baseline, Graphics.BASELINE|Graphics.LEFT);
				}
				canvas.setColor(0xff0000ff);
				canvas.fillRect(getX()+preOffset, getY(), selectionWidth, getHeight());
				canvas.setColor(0xffffffff);
				canvas.drawString(text.substring(selectionStart, selectionEnd+1), getX()+preOffset, getY()+baseline, Graphics.BASELINE|Graphics.LEFT);
				canvas.setColor(color);
				if (selectionEnd < text.length())
				{
					canvas.drawString(text.substring(selectionEnd+1, text.length()), getX()+preOffset+selectionWidth, getY()+baseline, Graphics.BASELINE | Graphics.LEFT);
				}
			}
			if (fontSize != 0)	canvas.setFont(AppController.getInstance().getFont(0));
		}
		else
		{
			ViewUtils.drawTextBox(text, getX(), getY(), getWidth(), getHeight(), canvas);
		}
		canvas.setColor(savedColor);
	}
	
	/** Reads a version int, x, y, a text size code and the UTF text.
	 * @param bin
	 * */
	public void readFrom(DataInputStream bin) throws IOException
	{
		try
		{
			bin.readInt();
			setX(bin.readShort());
			setY(bin.readShort());
			short textSize = bin.readShort();
			int fontIndex = 0;
			// Size codes 1 to 3 map to the font index with the same number; any other code uses
			// font 0.
			if (textSize == 1) fontIndex = 1;
			else if (textSize == 2) fontIndex = 2;
			else if (textSize == 3) fontIndex = 3;
			setFontSize((byte) fontIndex);
			text = bin.readUTF();
			Font font = AppController.getInstance().getFont(fontIndex);
			setWidth((short) font.stringWidth(text));
			setHeight((short) font.getHeight());
			setBaseline((byte) font.getBaselinePosition());
			// The y read from the stream is a baseline, so it is moved up only after setBaseline
			// has stored the font's value.
			setY(getY()-getBaseline());
		}
		catch (Throwable t)
		{
			// Rethrows I/O and other failures unchanged.
			throw sneakyThrow(t);
		}
	}
	
	/** Select index 0 thru text length - 1, show selection on next redraw. */
	public final void setSelection(byte start, byte stop)
	{
		// Rejects a start below -1 and any start after stop; a start of -1 leaves no selection.
		if (start < -1 || start > stop) return;
		// -1 is stored as 127, which both getters map back to -1.
		if (start == -1) start = 127;
		if (stop == -1) stop = 127;
		layout = (layout & 0xffff0000) + (start << 8) + stop;
		AppController.getInstance().getCurrentPage().repaint(getX(), getY(), getWidth(), getHeight());
	}
	
	public final byte getSelectionStart()
	{
		byte value;
		if ((value = (byte) (layout >> 8)) == (byte) 127)
		{
			return -1;
		}
		return value;
	}
	
	public final byte getSelectionEnd()
	{
		byte value;
		if ((value = (byte) layout) == (byte) 127)
		{
			return -1;
		}
		return value;
	}
	
	/** Whether the given rectangle intersects the label, or its selection
	 * if one is set. */
	public final boolean intersects(int rx, int ry, int rw, int rh)
	{
		short x = getX(), y = getY(), w = getWidth(), h = getHeight();
		
		byte selectionStart = getSelectionStart();
		byte selectionEnd = getSelectionEnd();
		// With a selection, x and w shrink to the selected span, so only that part is tested.
		if (selectionStart != -1 && selectionEnd != -1)
		{
			Font font = AppController.getInstance().getFont(getFontSize());
			int preOffset=font.stringWidth(text.substring(0, selectionStart));
			x += preOffset;
			w = (short) font.stringWidth(text.substring(selectionStart, selectionEnd+1));
		}
		
		// Edges are exclusive: a rectangle that starts exactly at x+w or ends at x does not
		// intersect.
		if (rx >= x+w || rx+rw <= x
			|| ry >= y+h || ry+rh <= y)
		{
			return false;
		}
		return true;
	}
	
	/** Get left of selection in layout coordinates. */
	public final short getSelectionX()
	{
		byte selectionStart = getSelectionStart();
		byte selectionEnd = getSelectionEnd();
		if (selectionStart == -1 || selectionEnd == -1)
		{
			return getX();
		}
		Font font = AppController.getInstance().getFont(getFontSize());
		return (short) (getX() + font.stringWidth(text.substring(0, selectionStart)));
	}
	
	/** Rethrows the given exception unchanged without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
