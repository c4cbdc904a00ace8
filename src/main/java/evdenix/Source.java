package evdenix;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import unnamed.AppController;
import unnamed.Page;
import unnamed.Scene;

/**
 * This class represents a backwards and forwards list of history items.
 */
public final class Source {
	/**
	 * Index of the current entry in entries, -1 while empty.
	 */
	public int position;
	public Vector entries;
	public RecordStore recordStore;

	public Source() {
		// Construct the source at position -1
		position = -1;
		recordStore = null;
		entries = new Vector();
	}
	
	/**
	 * With no entries both sides are -1, so this is false.
	 */
	public final boolean canGoForward() {
		return position != entries.size() - 1;
	}
	
	public final boolean canGoBack() {
		return position > 0;
	}

	/**
	 * A push of the current entry's URL replaces it in place and keeps forward entries; any other
	 * URL drops the forward entries before appending.
	 */
	public final void push(Scene scene, byte[] buffer) {
		Link link;
		if (position != -1 && (link = (Link)entries.elementAt(position))
				.url.equals(scene.url))
		{
			// Replace the current entry
			Link e = (Link)entries.elementAt(position);
			entries.removeElementAt(position);
			e = createEntry(scene, buffer);
			entries.insertElementAt(e, position);
		}
		else {
			// Verify we are at the last position
			if (position != entries.size() - 1) {
				// Remove entries until we are right back
				for (int i = entries.size() - 1; i > position; --i) {
					link = (Link)entries.elementAt(i);
					entries.removeElementAt(i);
				}
			}
			appendEntry(scene, buffer);
		}
	}

	/**
	 * The outgoing entry's decoded images are released; its raw image data stays for reuse.
	 */
	private void appendEntry(Scene scene, byte[] buffer) {
		// Don't push a scene without a URL
		if (scene.url == null) {
			return;
		}
		Link link;
		if (position != -1 && (link = (Link)entries.elementAt(position))
			.scene != null)
		{
			link.scene.getCache().releaseImages();
		}
		entries.addElement(createEntry(scene, buffer));
		++position;
	}	
	
	private Link createEntry(Scene scene, byte[] buffer) {
		Link link = new Link(this);
		link.label = scene.label;
		link.url = scene.url;
		link.scene = scene;
		link.scrollX = scene.view.getScrollX();
		link.scrollY = scene.view.getScrollY();
		link.flags = -1;
		return link;
	}
	
	/**
	 * offset may be negative; position plus offset must stay within entries, or elementAt throws.
	 * The current entry's scroll offsets are saved first, but only from the page view.
	 */
	public final Link navigate(int offset) {
		Link link = (Link)entries.elementAt(position);
		Page page;
		if ((page = AppController.getInstance().getCurrentPage()) == 
			EvdeNix.instance().m_pageView)
		{
			link.scrollX = page.getScrollX();
			link.scrollY = page.getScrollY();
		}
		
		// Move to the new position and return its entry
		position += offset;
		return (Link)entries.elementAt(position);
	}
}
