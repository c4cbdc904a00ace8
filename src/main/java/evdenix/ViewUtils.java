/*
 * Static drawing, layout and lookup helpers for the page views, all reading shared state from the
 * AppController singleton (current page, back buffer, fonts, renderer) and from the EvdeNix
 * instance (auto-URL list, random source, memory collection). drawTextBox renders text at the
 * renderer's scale by drawing it full size into an offscreen image, picking the rows to keep, and
 * copying every scaling-th pixel of those rows to the screen. Scale 4 instead draws each word as a
 * short line. Other helpers build aligned or enlarged rectangles through the current page's
 * clipRect, hit-test popup bands, wrap and truncate text to a pixel width, create pages by type
 * code, copy screen areas, and rank auto-URL entries.
 */
package evdenix;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AppController;
import unnamed.FeedsPage;
import unnamed.BookmarksPage;
import unnamed.HistoryPage;
import unnamed.SettingsPage;
import unnamed.HomePage;
import unnamed.ListNode;
import unnamed.Page;
import unnamed.PageFlipper;
import unnamed.PageInfoPage;
import unnamed.PageRegion;
import unnamed.Rect;
import unnamed.Widget;

/**
 * All members are static and the class keeps no fields.
 */
public final class ViewUtils
{
	/**
	 * Sizes the box from font 0's measure of the text, so the box fits the text exactly, then
	 * hands the work to drawTextBox.
	 */
	public static void drawText(final String text, final short pixelX, final short pixelY, final GraphicsWrapper gw)
	{
		final Font f = AppController.getInstance().getFont(0);
		drawTextBox(text, pixelX, pixelY, (short) f.stringWidth(text), (short) f.getHeight(), gw);
	}
	
	/**
	 * Box coordinates are document pixels; each is divided by the renderer scale to get device
	 * pixels, e.g. pixelX 100 at scale 2 draws at x 50. Whitespace-only text draws nothing.
	 */
	public static void drawTextBox(final String text, final short pixelX, final short pixelY, final short pixelWidth,
			final short pixelHeight, final GraphicsWrapper gw)
	{
		String trimmedText;
		
		if ((trimmedText = text.trim()).length() == 0)
		{
			return;
		}
		
		try
		{
			int adjY;
			final Graphics g = gw.getGraphics();
			final int scaling = gw.getScale();
			int scaledX = pixelX / scaling;
			int scaledY = pixelY / scaling;
			int scaledWidth = pixelWidth / scaling;
			int scaledHeight = pixelHeight / scaling;
			
			// At scale 4 the glyphs are not drawn at all: each word becomes a line in the current
			// colour over a lightened line just below, at the vertical middle of the box.
			if (scaling == 4)
			{
				// a bit faster way to draw heavily scaled
				int drawPos = 0;
				final int textColor = g.getColor();
				final int lightColor = ViewUtils.lightenColor(g, 200);
				final Font font = AppController.getInstance().getFont(0);
				scaledY += scaledHeight / 2;
				// Word length in characters times the width of 'k', shifted right by 2 for the
				// scale, e.g. a 5-letter word with charWidth 8 gives 40 >> 2 = 10 device pixels.
				final int charWidth = (font.charWidth('k'));
				
				// a rough estimate, faster than completely accurate
				int spaceIndex;
				int drawLen;
				
				while (((spaceIndex = trimmedText.indexOf(" ")) != -1))
				{
					// A word that fits advances drawPos by its length plus a 2 pixel gap and is
					// cut from the text, together with its space.
					if ((drawPos + (drawLen = ((trimmedText.substring(0, spaceIndex)).length() * charWidth >> 2))) <= scaledWidth)
					{
						g.setColor(textColor);
						g.drawLine(scaledX + drawPos, scaledY, scaledX + drawPos + drawLen, scaledY);
						g.setColor(lightColor);
						g.drawLine(scaledX + drawPos, scaledY + 1, scaledX + drawPos + drawLen, scaledY + 1);
						drawPos += drawLen + 2;
						trimmedText = trimmedText.substring(spaceIndex + 1);
					}
					else
					{
						g.setColor(textColor);
						g.drawLine(scaledX + drawPos, scaledY, scaledX + drawPos
								+ (drawPos + drawLen - scaledWidth), scaledY);
						g.setColor(lightColor);
						g.drawLine(scaledX + drawPos, scaledY + 1, scaledX + drawPos
								+ (drawPos + drawLen - scaledWidth), scaledY + 1);
						// Clearing the text makes the draw after the loop have zero length, so
						// nothing past the box width is added.
						trimmedText = "";
						break;
					}
				}
				
				// The text left after the last space, or the whole text if it has none, is drawn
				// here with no width check.
				g.setColor(textColor);
				g.drawLine(scaledX + drawPos, scaledY, scaledX + drawPos
						+ ((drawLen = (trimmedText.length() * charWidth >> 2))), scaledY);
				g.setColor(lightColor);
				g.drawLine(scaledX + drawPos, scaledY + 1, scaledX + drawPos + drawLen, scaledY + 1);
				return;
			}
			
			Image stringImage = null;
			// Mutable MIDP images start out all white. On OutOfMemoryError about 4 bytes per pixel
			// are asked back from EvdeNix and creation is retried once; a second failure is an
			// Error, so the catch (Exception) below does not take it.
			try
			{
				stringImage = Image.createImage(pixelWidth, pixelHeight);
			}
			catch (final OutOfMemoryError me)
			{
				EvdeNix.instance().collectMemory((pixelWidth * pixelHeight) << 2);
				stringImage = Image.createImage(pixelWidth, pixelHeight);
			}
			final Graphics imageGraphics = stringImage.getGraphics();
			final int textColor = g.getColor();
			imageGraphics.setColor(textColor);
			
			int[] rowRGB, stringRowRGB;
			try
			{
				rowRGB = new int[pixelWidth];
				stringRowRGB = new int[scaledWidth];
			}
			catch (final OutOfMemoryError me)
			{
				EvdeNix.instance().collectMemory(pixelWidth << 2);
				rowRGB = new int[pixelWidth];
				stringRowRGB = new int[scaledWidth];
			}
			
			// Rendering uses font 1, while drawText measured with font 0.
			final Font font = AppController.getInstance().getFont(1);
			imageGraphics.setFont(font);
			
			final int[] bgRGB = new int[1];
			final int[] rightBgRGB = new int[1];
			final int[] bottomRgbBg = new int[1];
			int bgCol;
			
			final Page currentView = AppController.getInstance().getCurrentPage();
			// The box corner is mapped to screen space via the page scroll and toScreen, clamped
			// at 0 and moved 2 pixels in, so the samples come from inside the box.
			int scanX = Math.max(0, currentView.toScreen(pixelX - currentView.getScrollX())) + 2;
			int scanY = Math.max(0, currentView.toScreen(pixelY - currentView.getScrollY())) + 2;
			final Image appImage = AppController.getInstance().getBackBuffer();
			
			// The diagonal samples reach 4 pixels past the scan point, so all must lie inside the
			// back buffer or the fill is skipped.
			if ((scanX + 4 < appImage.getWidth()) && (scanY + 4 < appImage.getHeight()))
			{
				// fill the text image with the background color found under the text
				try
				{
					appImage.getRGB(bgRGB, 0, 1, scanX, scanY, 1, 1);
					appImage.getRGB(rightBgRGB, 0, 1, scanX + 2, scanY + 2, 1, 1);
					bgCol = -1;
					
					// Two of three diagonal samples must agree for the colour to be used; if all
					// three differ the image keeps its white fill. Opaque white reads back as -1,
					// the same as the sentinel, which leaves the same white fill.
					if (bgRGB[0] == rightBgRGB[0])
					{
						bgCol = bgRGB[0];
					}
					else
					{
						appImage.getRGB(bottomRgbBg, 0, 1, scanX + 4, scanY + 4, 1, 1);
						
						if ((bgRGB[0] == bottomRgbBg[0]) || (rightBgRGB[0] == bottomRgbBg[0]))
						{
							bgCol = bottomRgbBg[0];
						}
					}
					
					if (bgCol != -1)
					{
						imageGraphics.setColor(bgCol);
						imageGraphics.fillRect(0, 0, pixelWidth, pixelHeight);
						imageGraphics.setColor(textColor);
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			// Text drawn past pixelWidth is cut off by the image edge.
			imageGraphics.drawString(trimmedText, 0, font.getBaselinePosition(), Graphics.BASELINE | Graphics.LEFT);
			
			final int[] aliasRowPixels = new int[pixelHeight];
			aliasRowPixels[font.getBaselinePosition() + 1] = 0x00220000;
			int textPixels;
			
			// for each row: count of text colored pixels in bits 16-23, row index in the low byte
			for (int rIndex = 0; rIndex < pixelHeight; rIndex++)
			{
				stringImage.getRGB(rowRGB, 0, pixelWidth, 0, rIndex, pixelWidth, 1);
				textPixels = 0x00000000;
				
				// count the pixels of the text color on this row
				for (int rSumIndex = 0; rSumIndex < pixelWidth; rSumIndex++)
				{
					// getRGB returns opaque ARGB; subtracting 0xff000000 strips the alpha so it
					// can be compared with the 0xRRGGBB of getColor. Only exact matches count, not
					// blended edge pixels.
					if (rowRGB[rSumIndex] - 0xff000000 == textColor)
					{
						textPixels++;
					}
				}
				
				// E.g. row 7 with 12 text pixels stores (12 << 16) + 7 = 0x000C0007.
				aliasRowPixels[rIndex] = (textPixels << 16) + rIndex;
			}
			
			// move filled rows from above into empty row pairs
			for (int rIndex = (pixelHeight - 1 - (pixelHeight % 2)); rIndex >= 0; rIndex -= 2)
			{
				if ((((aliasRowPixels[rIndex] & 0x00ff0000) >> 16) == 0)
						&& (((aliasRowPixels[rIndex - 1] & 0x00ff0000) >> 16) == 0))
				{
					for (int rWriteIndex = rIndex - 2; rWriteIndex >= 0; rWriteIndex--)
					{
						if ((aliasRowPixels[rWriteIndex] & 0x00ff0000) != 0)
						{
							// E.g. pair 8,9 empty and row 5 filled: adjY = 9 - 1 = 8, entry 8
							// becomes count + (8 << 8) + 5 and entry 5 becomes 0.
							adjY = rIndex - (rWriteIndex % 2);
							aliasRowPixels[adjY] = (aliasRowPixels[rWriteIndex] & 0x00ff0000) + (adjY << 8)
									+ (aliasRowPixels[rWriteIndex] & 0xff);
							aliasRowPixels[rWriteIndex] = 0;
							break;
						}
					}
				}
			}
			
			// find largest alias value lines for each final scaled line
			// build a reverse-index array of drawn lines
			final byte[] fillFinder = new byte[pixelHeight];
			// fillFinder is indexed by scaled row; -1 means that device row has not been drawn
			// yet.
			for (int i = 0; i < pixelHeight; i++)
			{
				fillFinder[i] = -1;
			}
			int biggestValue;
			
			for (int rIndex = 0; rIndex + 1 < pixelHeight; rIndex += 2)
			{
				// Because the count sits in the highest bits, the row of the pair with more text
				// pixels wins.
				biggestValue = (((aliasRowPixels[rIndex] > aliasRowPixels[rIndex + 1]) ? aliasRowPixels[rIndex] : aliasRowPixels[rIndex + 1]));
				
				adjY = (biggestValue & 0x0000ff00) >> 8;
				
				// empty row -> draw based on row index
				if (adjY == 0)
				{
					// Moved rows always have a target of at least 2, since a move needs a source
					// two or more rows above the pair, so a zero target means the row was not
					// moved and its own index is its position.
					adjY = biggestValue & 0xff;
				}
				else
				{
					// A moved row's target index is the whole byte in bits 8-15, so targets of 16
					// and above stay where they were moved to.
					adjY = (adjY & 0xff);
				}
				
				// Only the first pick for each device row is drawn, e.g. at scale 2 rows 8 and 9
				// both map to device row 4. Pixels are read from the source row in the low byte
				// and drawn at the target row.
				if (fillFinder[adjY / scaling] == -1)
				{
					stringImage.getRGB(rowRGB, 0, pixelWidth, 0, biggestValue & 0xff, pixelWidth, 1);
					
					for (int i = 0; i < scaledWidth; i++)
					{
						// Column sampling keeps every scaling-th pixel, e.g. at scale 2 columns 0,
						// 2, 4 and so on.
						stringRowRGB[i] = rowRGB[i * scaling];
					}
					
					// composite RGB row onto screen
					g.drawRGB(stringRowRGB, 0, scaledWidth, scaledX, scaledY + (adjY / scaling), scaledWidth, 1, true);
					fillFinder[adjY / scaling] = (byte) adjY;
				}
			}
			return;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Enlarges the region by 6 pixels on every side before passing it to the current page's
	 * clipRect, e.g. 10,20 30x40 becomes 4,14 42x52.
	 */
	public static void invalidateArea(final PageRegion invalidated)
	{
		AppController.getInstance().getCurrentPage().clipRect((short) (invalidated.getX() - 6),
				(short) (invalidated.getY() - 6), (short) (invalidated.getWidth() + 12),
				(short) (invalidated.getHeight() + 12));
	}
	
	/**
	 * The area arguments are not read; the whole app is asked to repaint.
	 */
	public static void repaintCanvas(final int pixelX, final int pixelY, final int pixelWidth, final int pixelHeight)
	{
		AppController.getInstance().repaint();
	}
	
	/**
	 * Places a rectangle against the point by alignment: 0 above and 1 below, both with width and
	 * height swapped and centred on x; 2 left and 3 right, centred on y; 4 a half-size rectangle
	 * centred on the point, e.g. point 100,50 with 40x20 gives 90,45 20x10. Other values leave 0,0
	 * 0x0. The result comes from the page's clipRect.
	 */
	public static Rect alignedRect(final short pixelX, final short pixelY, final short pixelWidth,
			final short pixelHeight, final byte alignment)
	{
		short rectX = 0, rectY = 0, rectWidth = 0, rectHeight = 0;
		
		switch (alignment)
		{
		case 0:
			rectX = (short) (pixelX - pixelHeight / 2);
			rectY = (short) (pixelY - pixelWidth);
			rectWidth = pixelHeight;
			rectHeight = pixelWidth;
			break;
		case 1:
			rectX = (short) (pixelX - pixelHeight / 2);
			rectY = pixelY;
			rectWidth = pixelHeight;
			rectHeight = pixelWidth;
			break;
		case 2:
			rectX = (short) (pixelX - pixelWidth);
			rectY = (short) (pixelY - pixelHeight / 2);
			rectWidth = pixelWidth;
			rectHeight = pixelHeight;
			break;
		case 3:
			rectX = pixelX;
			rectY = (short) (pixelY - pixelHeight / 2);
			rectWidth = pixelWidth;
			rectHeight = pixelHeight;
			break;
		case 4:
			rectX = (short) (pixelX - pixelWidth / 4);
			rectY = (short) (pixelY - pixelHeight / 4);
			rectWidth = (short) (pixelWidth / 2);
			rectHeight = (short) (pixelHeight / 2);
		}
		
		return AppController.getInstance().getCurrentPage().clipRect(rectX, rectY, rectWidth, rectHeight);
	}
	
	/**
	 * Returns true if given alignment's view occupies that pixelX/Y.
	 */
	public static boolean hitTestPopup(final byte alignment, final short pixelX, final short pixelY,
			final boolean checkShift)
	{
		final Page currentPage = AppController.getInstance().getCurrentPage();
		final Rect view = currentPage.getViewport();
		if (!view.contains(pixelX, pixelY))
		{
			return false;
		}
		
		// The band sizes are half the view dimensions converted to document units.
		final short pixelWidth = (short) (currentPage.toDocument(currentPage.getViewWidth()) / 2);
		final short pixelHeight = (short) (currentPage.toDocument(currentPage.getViewHeight()) / 2);
		final Rect canvasRect;
		boolean inShifted = true;
		
		// Alignments 0 and 1 test a band four half-widths wide starting at the scroll x, whose top
		// is a quarter view height above the page bottom; the others test a band four half-heights
		// tall whose left edge is a quarter view width left of the page right edge.
		if ((alignment == 0) || (alignment == 1))
		{
			canvasRect = new Rect(currentPage.getScrollX(), currentPage.getBottom() - pixelHeight / 2,
					pixelWidth << 2, pixelHeight);
		}
		else
		{
			canvasRect = new Rect(currentPage.getRight() - pixelWidth / 2, currentPage.getScrollY(),
					pixelWidth, pixelHeight << 2);
		}
		
		// With checkShift the point must also lie in a copy of the band moved 89 pixels in the
		// alignment's direction, so only the overlap of the two bands matches.
		if (checkShift)
		{
			short x = canvasRect.left;
			short y = canvasRect.top;
			
			switch (alignment)
			{
			case 0:
				y -= 89;
				break;
			case 1:
				y += 89;
				break;
			case 2:
				x -= 89;
				break;
			case 3:
				x += 89;
			}
			
			final Rect shiftCheckerRect = new Rect(x, y, canvasRect.width, canvasRect.height);
			inShifted = shiftCheckerRect.contains(pixelX, pixelY);
		}
		
		return (canvasRect.contains(pixelX, pixelY) && inShifted);
	}
	
	/**
	 * Attempts to extract hostname from given URL.
	 */
	public static String extractHost(final String url)
	{
		int pathIndex;
		String baseHost = url;
		
		if ((pathIndex = url.indexOf("://")) != -1)
		{
			baseHost = baseHost.substring(pathIndex + 3);
		}
		
		if ((pathIndex = baseHost.indexOf('/')) != -1)
		{
			baseHost = baseHost.substring(0, pathIndex);
		}
		
		return baseHost;
	}
	
	/**
	 * For a region reaching below its parent widget, searches the inner list of the parent's next
	 * sibling widget for a region with the same flags, position and size, and returns the first
	 * match or null.
	 */
	public static PageRegion findDuplicateSibling(final PageRegion element)
	{
		PageRegion sibling;
		Widget parent;
		ListNode node;
		
		if (element == null)
		{
			return null;
		}
		
		// parent is not a widget
		if ((element.owner.getFlags() & 0x80) != 0x80)
		{
			return null;
		}
		
		// The cast relies on the 0x80 flag check above.
		parent = (Widget) element.owner;
		
		// only an element reaching past its parent widget can have a duplicate in the following widget
		if (element.getY() + element.getHeight() <= parent.getY() + parent.getHeight())
		{
			return null;
		}
		
		if (parent.getSibling() == null)
		{
			return null;
		}
		
		// is the parent also a widget
		if ((element.owner.getFlags() & 0x80) != 0x80)
		{
			return null;
		}
		
		// Only the immediate next sibling's inner nodes are scanned; nodes without flag 0x100 are
		// skipped before the cast to PageRegion.
		for (node = ((Widget) parent.getSibling()).getInner(); node != null; node = node.getSibling())
		{
			if ((node.getFlags() & 0x100) != 0x100)
			{
				continue;
			}
			
			sibling = (PageRegion) node;
			
			if (sibling.getFlags() != element.getFlags())
			{
				continue;
			}
			
			if (sibling.getX() != element.getX() || sibling.getY() != element.getY())
			{
				continue;
			}
			
			if (sibling.getWidth() != element.getWidth() || sibling.getHeight() != element.getHeight())
			{
				continue;
			}
			
			return sibling;
		}
		return null;
	}
	
	/**
	 * Type codes 0, 1, 2, 3, 5, 8 and 9 each make a page covering the whole back buffer and build
	 * its layout; any other code returns null.
	 */
	public static Page createViewByType(final byte pageType)
	{
		final AppController app = AppController.getInstance();
		final short appWidth = (short) (app.getBackBuffer()).getWidth();
		final short appHeight = (short) app.getBackBuffer().getHeight();
		Page newView = null;
		
		switch (pageType)
		{
		case 0:
			newView = new HomePage((short) 0, (short) 0, appWidth, appHeight);
			break;
		case 1:
			newView = new BookmarksPage((short) 0, (short) 0, appWidth, appHeight);
			break;
		case 2:
			newView = new FeedsPage((short) 0, (short) 0, appWidth, appHeight);
			break;
		case 3:
			newView = new HistoryPage((short) 0, (short) 0, appWidth, appHeight);
			break;
		case 5:
			newView = new SettingsPage((short) 0, (short) 0, appWidth, appHeight);
			break;
		case 8:
			newView = new PageFlipper((short) 0, (short) 0, appWidth, appHeight);
			break;
		case 9:
			newView = new PageInfoPage((short) 0, (short) 0, appWidth, appHeight);
			break;
		}
		
		if (newView != null)
		{
			newView.buildLayout();
		}
		
		return newView;
	}
	
	public static void copyScreenArea(final int fromX, final int fromY, final int pixelWidth, final int pixelHeight,
			final int toX, final int toY)
	{
		final GraphicsWrapper gw = AppController.getInstance().getRenderer();
		final Graphics g = gw.getGraphics();
		final Image image = AppController.getInstance().getBackBuffer();
		final int origTranslateX = g.getTranslateX();
		final int origTranslateY = g.getTranslateY();
		boolean fromBackBuffer = false;
		
		// On a known phone at scale 2 the copy goes through the back buffer; copying the region
		// into a separate image first means the source pixels are read before any are overwritten,
		// which matters when source and target overlap.
		if (AppController.getInstance().knownPhone)
		{
			fromBackBuffer = false;
			
			if (2 == AppController.getInstance().getRenderer().getScale())
			{
				fromBackBuffer = true;
			}
			
			if (fromBackBuffer)
			{
				final Image regionImage = Image.createImage(image, fromX, fromY, pixelWidth, pixelHeight,
						Sprite.TRANS_NONE);
				image.getGraphics().drawRegion(regionImage, 0, 0, pixelWidth, pixelHeight, Sprite.TRANS_NONE, toX,
						toY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		if (!fromBackBuffer)
		{
			final int origCX = g.getClipX();
			final int origCY = g.getClipY();
			final int origRealWidth = g.getClipWidth();
			final int origRealHeight = g.getClipHeight();
			// copyArea works in translated coordinates, so the translation is undone and the clip
			// opened to the whole back buffer; both are restored after the copy.
			g.translate(-origTranslateX, -origTranslateY);
			g.setClip(0, 0, image.getWidth(), image.getHeight()); // reset to origo, clip to the whole image
			g.copyArea(fromX, fromY, pixelWidth, pixelHeight, toX, toY, Graphics.TOP | Graphics.LEFT);
			g.translate(origTranslateX, origTranslateY);
			g.setClip(origCX, origCY, origRealWidth, origRealHeight);
		}
	}
	
	/**
	 * Returns the distance from startPos to the next tab, or to the end of the line if none, e.g.
	 * "ab\tcd" gives 2 from 0 and 2 from 3; a start past the last character gives -1.
	 */
	static public int findTabEnd(final String line, final int startPos)
	{
		if (startPos > ((line.length()) - 1))
		{
			return -1;
		}
		String rest = line.substring(startPos);
		int index = rest.indexOf('\t');
		
		if (index == -1)
		{
			index = rest.length();
		}
		
		return index;
	}
	
	/**
	 * Splits the text at newlines into rows. With newLinesAllowed false each line is only
	 * truncated to the width; otherwise lines too wide are wrapped at spaces and words wider than
	 * a row are broken by characters.
	 */
	public static Vector wrapText(final String str, final Font f, final short pixelWidth, final boolean newLinesAllowed)
	{
		final Vector printed = new Vector(5);
		
		if (pixelWidth <= 10) // too narrow for any text
		{
			return printed;
		}
		
		// The trailing space lets the word splitter find a space after the last word. maxChars
		// estimates the characters per row from the width of 'w'.
		String string = str + " ";
		int index = -1;
		String part = "";
		String next;
		boolean lastLine = false;
		int stringWidth;
		int neededW;
		// E.g. width 100 with 'w' 10 pixels wide allows 10 characters.
		int maxChars = (pixelWidth / f.stringWidth("w")); // max chars in one row
		
		while (!lastLine)
		{
			index = string.indexOf("\n");
			next = index == -1 ? string : string.substring(0, index);
			
			if (index != -1)
			{
				string = string.substring(index + 1);
			}
			else
			{
				lastLine = true;
			}
			
			if (!newLinesAllowed)
			{
				printed.addElement(truncateToWidth(next, f, pixelWidth));
				continue;
			}
			
			if ((stringWidth = f.stringWidth(next)) > pixelWidth)
			{
				do
				{
					part = "";
					stringWidth = 0;
					
					while (next.length() > 0)
					{
						index = next.indexOf(" ");
						
						if (index != -1)
						{
							// found next word
							if ((stringWidth + (neededW = f.stringWidth(next.substring(0, index + 1)))) > pixelWidth)
							{
								if (neededW <= pixelWidth)
								{
									printed.addElement(part);
									part = "";
									stringWidth = 0;
								}
								else
								{
									index = -1;
								}
							}
							else
							{
								part += next.substring(0, index + 1);
								stringWidth += neededW;
								next = next.substring(index + 1);
								
								if (next.length() == 0)
								{
									printed.addElement(part);
								}
							}
						}
						if (index == -1)
						{
							// Takes a first chunk of characters, then adds one at a time while the
							// row is narrower than pixelWidth, so the last one added can take the
							// row to the width or past it.
							int crop = ((maxChars - stringWidth) < next.length()) ? (Math.max(0, maxChars
									- stringWidth)) : (next.length());
									part += next.substring(0, crop);
									next = next.substring(crop);
									
									// add characters while they still fit
									while ((f.stringWidth(part) < pixelWidth) && (next.length() > 0))
									{
										part += next.substring(0, 1);
										next = next.substring(1);
									}
									
									printed.addElement(part);
									// The break leaves the word loop; the do-while starts a new
									// row with whatever text is left.
									break;
						}
					}
				}
				while (next.length() > 0);
			}
			else
			{
				printed.addElement(next);
			}
		}
		
		return printed;
	}
	
	/**
	 * Removes one character at a time from the end and remeasures until the text fits, e.g. a 60
	 * pixel string in 50 pixels loses characters until its width is 50 or less.
	 */
	public static String truncateToWidth(final String str, final Font f, final short pixelWidth)
	{
		String stripped = str;
		int stringW = f.stringWidth(stripped);
		
		while (stringW > pixelWidth)
		{
			stripped = stripped.substring(0, stripped.length() - 1);
			stringW = f.stringWidth(stripped);
		}
		return stripped;
	}
	
	/**
	 * Returns up to limit entries ordered by priority, then timestamp, both descending. Each pass
	 * rescans the whole list for the best entry strictly below the last one added, so an entry
	 * with the same priority and timestamp as an added one is never taken. A limit of zero or less
	 * gives an empty vector.
	 */
	public static Vector topAutoUrls(final byte limit)
	{
		final Vector domainList = EvdeNix.instance().getAutoUrl().entries;
		final Vector priorityUrls = new Vector((limit < 0) ? 0 : limit);
		if (domainList.size() == 0)
		{
			return priorityUrls;
		}
		
		Domain highestPriority = null;
		boolean accepted;
		Domain inList;
		Domain lastAdded = null;
		int i;
		
		for (int j = limit; j > 0; j--)
		{
			highestPriority = null;
			
			for (i = 0; i < domainList.size(); i++)
			{
				inList = (Domain) domainList.elementAt(i);
				accepted = (highestPriority == null);
				
				if (!accepted)
				{
					accepted = (inList.priority > highestPriority.priority || (inList.priority == highestPriority.priority && inList.timestamp > highestPriority.timestamp));
				}
				
				if (accepted)
				{
					if (lastAdded != null)
					{
						accepted = (inList != lastAdded);
						accepted = accepted
								&& (inList.priority < lastAdded.priority || (inList.priority == lastAdded.priority && inList.timestamp < lastAdded.timestamp));
					}
					
					if (accepted)
					{
						highestPriority = inList;
					}
				}
			}
			
			if (highestPriority == null)
			{
				break;
			}
			
			priorityUrls.addElement(highestPriority);
			lastAdded = highestPriority;
		}
		
		return priorityUrls;
	}
	
	/**
	 * Creates the shared Random on first use, seeded with the current time, and keeps it on the
	 * EvdeNix instance for later calls.
	 */
	public static int randomInt()
	{
		if (EvdeNix.instance().m_random == null)
		{
			EvdeNix.instance().m_random = new Random(System.currentTimeMillis());
		}
		
		return (EvdeNix.instance().m_random.nextInt());
	}
	
	/**
	 * The panel is drawn at 0,0 with the given size; x and y are not passed on.
	 */
	public static void drawFramedPanel(final Graphics graphics, final int x, final int y, final int pixelWidth,
			final int pixelHeight, final int shadowSize)
	{
		drawPanel(new GraphicsWrapper(graphics), 0, 0, pixelWidth, pixelHeight, shadowSize);
	}
	
	/**
	 * Draws a gradient panel with a shadow inside the given area, then restores the caller's clip.
	 * pixelHeight must not be zero, since step divides by it.
	 */
	public static void drawPanel(final GraphicsWrapper gw, final int pixelX, final int pixelY, final int pixelWidth,
			final int pixelHeight, final int shadowSize)
	{
		gw.setColor(0xf0f0f0);
		final int clipX = gw.getClipX(), clipY = gw.getClipY(), clipW = gw.getClipWidth(), clipH = gw.getClipHeight();
		gw.setClip(pixelX, pixelY, pixelWidth, pixelHeight);
		int step = 0;
		
		// Red and green fall by 2*step on rows where y % 3 is 0, blue by 2 where y % 4 is 0, e.g.
		// height 40 gives step 2, a drop of 4 every third row; heights over 100 give step 1.
		if ((step = (100 / pixelHeight)) == 0)
		{
			step = 1;
		}
		
		int redVal = 240;
		int greenVal = 240;
		int blueVal = 255;
		gw.setRgbColor(redVal, greenVal, blueVal);
		
		for (int y = pixelY; y < pixelY + pixelHeight - shadowSize; y++)
		{
			gw.drawLine(pixelX + shadowSize, y, pixelX + pixelWidth - shadowSize, y);
			redVal -= ((y % 3) == 0 ? (step << 1) : 0);
			greenVal -= ((y % 3) == 0 ? (step << 1) : 0);
			blueVal -= ((y % 4) == 0 ? 2 : 0);
			gw.setRgbColor(redVal, greenVal, blueVal);
		}
		// The top and left edges use the last gradient colour.
		gw.drawLine(pixelX, pixelY, pixelX + pixelWidth - shadowSize, pixelY);
		gw.drawLine(pixelX, pixelY, pixelX, pixelY + pixelHeight - shadowSize);
		
		// Shadow lines run along the right and bottom edges in grey 85 * (3 - i), e.g. shadowSize
		// 2 draws grey 85 one pixel in and grey 170 on the outer edge.
		for (int i = shadowSize; i > 0; i--)
		{
			gw.setRgbColor(85 * (3 - i), 85 * (3 - i), (85 * (3 - i)));
			gw.drawLine(pixelX + pixelWidth - i, pixelY + shadowSize - i, pixelX + pixelWidth - i, pixelY
					+ pixelHeight - i);
			gw.drawLine(pixelX + shadowSize - i, pixelY + pixelHeight - i, pixelX + pixelWidth - i, pixelY
					+ pixelHeight - i);
		}
		gw.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Adds byAbout to each channel of the current colour and puts 0xee in any channel that reaches
	 * 255, e.g. 0x102030 by 200 gives 0xd8e8f8 and black gives 0xc8c8c8.
	 */
	public static int lightenColor(final Graphics g, final int byAbout)
	{
		final int origColor = g.getColor();
		int red = (origColor & 0x00ff0000) >> 16;
		int green = (origColor & 0x0000ff00) >> 8;
		int blue = (origColor & 0x000000ff);
		
		return (((red + byAbout) >= 255 ? 0xee : (red + byAbout)) << 16)
				+ (((green + byAbout) >= 255 ? 0xee : (green + byAbout)) << 8)
				+ ((blue + byAbout) >= 255 ? 0xee : (blue + byAbout));
	}
	
	/**
	 * Edges are inclusive, so rectangles that only touch overlap, e.g. (0,0,10,10) and (10,0,5,5)
	 * returns true.
	 */
	public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2,
			final int y2, final int w2, final int h2)
	{
		return ((x1 <= x2 + w2) && (x1 + w1 >= x2) && (y1 <= y2 + h2) && (y1 + h1 >= y2));
	}
	
	/**
	 * The left and top edges are inside and the right and bottom edges outside, e.g. x 10 is not
	 * inside a rectangle at x 0 of width 10.
	 */
	public static boolean pointInRect(final int x1, final int y1, final int w1, final int h1, final int x2,
			final int y2)
	{
		return (x2 < (x1 + w1) && x2 >= x1 && y2 < (y1 + h1) && y2 >= y1);
	}
}
