/*
 * A pressable labelled item that holds a URL-like string, shows an icon chosen from that string,
 * and acts on presses according to the string's prefix. The constructor configures position,
 * colour, font and label, then picks the icon. setIcon shifts the item's x by 18 so draw can place
 * the icon in the space left of the text. hitTest gives the optional BaseForm listener the first
 * chance at a press, then dispatches by prefix, and focus changes are reported to the same
 * listener. readFrom restores the url and an optional byte block from a stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import evdenix.GraphicsWrapper;
import evdenix.EvdeNix;
import evdenix.ViewUtils;

public final class FocusTarget extends LinkIndex
{
	private String url;
	private byte[] data;
	private Image icon;
	private BaseForm listener = null;;

	public FocusTarget(Scene entry, int x, int y, int color, int font, String label, String normal, byte[] data, int associatedValue)
	{
		super(entry);

		this.configure((short) x, (short) y, color, (short) font, label);

		this.url = normal;
		this.data = null;
		super.value = associatedValue;

		// The icon is held in a local and applied through setIcon so the x shift happens; any
		// exception while loading, including one from a null url, leaves the item without an icon.
		Image icon = null;

		try
		{
			if (normal.indexOf("google") != -1)
				icon = Image.createImage("/evdenix/res/google.png");
			else if (normal.indexOf("weather.com") != -1)
				icon = Image.createImage("/evdenix/res/weather.png");
			else if (normal.indexOf("msn") != -1)
				icon = Image.createImage("/evdenix/res/msn.png");
			else if (normal.indexOf("yahoo") != -1)
				icon = Image.createImage("/evdenix/res/yahoo.png");
			else if (normal.indexOf("cnn") != -1)
				icon = Image.createImage("/evdenix/res/cnn.png");
			else if (normal.indexOf("slashdot") != -1)
				icon = Image.createImage("/evdenix/res/slashdot.png");
			else if (normal.indexOf("bbc.co.uk") != -1)
				icon = Image.createImage("/evdenix/res/bbc.png");
			else if (normal.indexOf("flickr.com") != -1)
				icon = Image.createImage("/evdenix/res/flickr.png");
			else if (normal.indexOf("http://") != -1)
				icon = EvdeNix.instance().getBlankPageIcon();
		}
		catch (Exception e)
		{
		}

		if (icon != null)
			this.setIcon(icon);
	}

	public final void setListener(BaseForm listener)
	{
		this.listener = listener;
	}

	@Override
	public final boolean hitTest(int x, int y)
	{
		if (ViewUtils.pointInRect(this.getX(), this.getY(), this.getWidth(), this.getHeight(), x, y))
		{
			// The listener is consulted first; a true answer ends handling before the prefix
			// dispatch.
			if (this.listener != null && this.listener.onItemPressed(this))
			{
				return true;
			}
			
			AppController controller = AppController.getInstance();
			short width = (short) controller.getBackBuffer().getWidth();
			short height = (short) controller.getBackBuffer().getHeight();
			// Prefixes must start the url, at index 0. Every press inside the bounds returns true,
			// except "custom:" with a listener, which returns the listener's answer; "rss:" is
			// accepted but does nothing.
			if (this.url.indexOf("http:") == 0)
			{
				new SyncClient().sendUrl(this.url, null);
			}
			else if (this.url.indexOf("bookmark:") == 0)
			{
				// Bookmark and history pages take the back buffer's size and have their layout
				// built before they are opened.
				BookmarksPage page = new BookmarksPage((short) 0, (short) 0, width, height);
				page.buildLayout();
				controller.openPage(page, true);
			}
			else if (this.url.indexOf("history:") == 0)
			{
				HistoryPage page = new HistoryPage((short) 0, (short) 0, width, height);
				page.buildLayout();
				controller.openPage(page, true);
			}
			else if (this.url.indexOf("rss:") == 0)
			{

			}
			else if (this.url.indexOf("custom:") == 0 && this.listener != null)
			{
				return this.listener.onItemPressed(this);
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public final boolean focusGained()
	{
		// Gaining focus also passes true and this item to the listener.
		if (this.listener != null)
			this.listener.setActiveItem(true, this);

		return super.focusGained();
	}

	@Override
	public final boolean focusLost()
	{
		// Losing focus also passes false and this item to the listener.
		if (this.listener != null)
			this.listener.setActiveItem(false, this);

		return super.focusLost();
	}

	@Override
	public final void readFrom(DataInputStream input)
	{
		try
		{
			super.readFrom(input);
			this.url = input.readUTF();
			
			int length = 0;
			// A length of zero or below leaves data untouched; otherwise bytes are read in chunks
			// of at most 2048, stopping early at end of stream, so data may hold fewer than length
			// bytes.
			if ((length = input.readInt()) > 0)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] chunk = new byte[Math.min(length, 2048)];
				int remaining = length;
				while (remaining > 0)
				{
					int count = input.read(chunk, 0, Math.min(remaining, chunk.length));
					if (count == -1)
						break;
					bytes.write(chunk, 0, count);
					remaining -= count;
				}
				this.data = bytes.toByteArray();
			}
		}
		catch (Throwable e)
		{
			// Any failure, including a checked IOException, leaves unchanged; rethrow always
			// throws, and the outer throw only satisfies the compiler.
			throw FocusTarget.<RuntimeException>rethrow(e);
		}
		
	}

	@Override
	public final void draw(GraphicsWrapper wrapper)
	{
		super.draw(wrapper);

		if (this.icon != null)
		{
			wrapper.drawImage(this.icon, this.getX() - 18, this.getY(), 0);
		}
	}

	public final void setIcon(Image icon)
	{
		// Keeps the 18-pixel gap in step with the icon: adding one moves x right by 18, removing
		// one moves it back, and replacing one keeps x.
		int x = this.getX();
		if (this.icon != null && icon == null)
			x -= 18;
		else if (this.icon == null && icon != null)
			x += 18;

		this.icon = icon;
		this.setX(x);
	}

	public final String getUrl()
	{
		return this.url;
	}

	// Rethrows the given throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
