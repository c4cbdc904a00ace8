package evdenix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.AppController;
import unnamed.ImageNode;
import unnamed.ListNode;

/**
 * Per-scene list of images, unique by image id.
 */
public final class ImageCache extends ListNode {
	public ImageCache() {
		// Set the node flags
		setFlags(2);
		m_entries = new Vector(16, 4);
	}

	/**
	 * An image already held by a scene in the history is shared rather than created again, so
	 * pages reuse one copy. Either way the entry is added here.
	 */
	public final void attachImage(ImageNode imageNode) {
		CachedImage cachedImage;
		if ((cachedImage = findImage(imageNode.getImageId())) == null) {
			Source historyStack = EvdeNix.instance().m_historyStack;
			int imageId = imageNode.getImageId();
			cachedImage = null;
			for (int i = 0; i < historyStack.entries.size(); ++i) {
				Link link = (Link)historyStack.entries.elementAt(i);
				if (link.scene == null)
					continue;
				if ((cachedImage = link.scene.getCache().findImage(imageId)) != null)
					break;
			}
			
			// Create new image if not found
			if (cachedImage == null)
				cachedImage = new CachedImage(imageNode.getImageId());
			m_entries.addElement(cachedImage);
		}
		imageNode.cachedImage = cachedImage;
	}

	public final CachedImage findImage(int imageNodeId) {
		for (Enumeration e = m_entries.elements(); e.hasMoreElements(); ) {
			CachedImage j = (CachedImage)e.nextElement();
			if (j.getImageId() == imageNodeId) {
				return j;
			}
		}
		return null;
	}
	
	public final void releaseImages() {
		for (Enumeration e = m_entries.elements(); e.hasMoreElements(); ) {
			CachedImage j = (CachedImage)e.nextElement();
			j.discardImage();
		}
	}

	/**
	 * Layout: an int total size, then records of int id, int size, short style and the data. E.g.
	 * total 110 holding one record of size 100: the header brings read to 10, 100 fits the 100
	 * left, and read ends at 110.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		int totalSize = in.readInt();
		int read = 0;
		int lastRead = 0;
		byte[] data = null;
		try {
			lastRead = read;
			while (read < totalSize) {
				// Read the record header
				int imageId = in.readInt();
				int imageSize = in.readInt();
				short imageStyle = in.readShort();
				read += 10; // two ints and a short
				
				// The record data has to fit in what is left of the block
				if (imageSize > totalSize - read)
					throw new IOException("Image record exceeds data size");
				
				// Determine the image that is associated with
				// this record
				CachedImage image = findImage(imageId);

				// Read the image data if we have a record for it.
				data = null;
				// Records for unknown ids, or with no data, are skipped.
				if (image == null || imageSize <= 0) {
					// Ignore this record
					in.skipBytes(imageSize);
				} else {
					int tmp, remaining = 0;
					image.style = imageStyle;
					try {
						data = new byte[imageSize];
					} catch (OutOfMemoryError ex) {
						// One retry after freeing memory; a second failure reaches the outer
						// catch.
						EvdeNix.instance().collectMemory(imageSize);
						data = new byte[imageSize];
					}
					for (remaining = 0;
						 remaining < imageSize;
						 remaining += tmp)
					{
						// read may return fewer bytes than asked, so loop until the record is
						// filled or the stream ends.
						tmp = in.read(data, remaining, imageSize - remaining);
						if (tmp == -1)
							break;
					}
				}
				read += imageSize;

				// If we found an image render it now
				if (image != null) {
					int bytesRead = read - lastRead;
					lastRead = read;
					EvdeNix.instance().m_pageView.onImagesLoaded();
					image.setData(data, false);
				}
			}
		} catch (OutOfMemoryError ex) {
			EvdeNix.instance().collectMemory(10*1024);
		} catch (Exception ex) {
			ex.getMessage();
		}
		AppController.getInstance().getCurrentPage().repaintAll();
	}

	/**
	 * Writes the image count and ids only, no image data, in the order held.
	 */
	public final void save(DataOutputStream out) throws IOException {
		// Save the unique id of each available image
		out.writeInt(m_entries.size());
		for (int i = 0; i < m_entries.size(); ++i) {
			CachedImage entry = (CachedImage)m_entries.elementAt(i);
			out.writeInt(entry.getImageId());
		}
	}
	
	private Vector m_entries;
}
