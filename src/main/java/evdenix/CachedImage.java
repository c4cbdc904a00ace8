package evdenix;

import javax.microedition.lcdui.Image;

/**
 * A cached image handles two resources: a decoded image and the raw
 * data for that image.
 *
 * The image is decoded from the raw data when it is first requested.
 * 
 * \sa ImageCache
 * \sa ImageNode
 */
public final class CachedImage {
	public CachedImage(int imageId) {
		m_imageId = imageId;
	}

	/**
	 * Decodes on first request. On OutOfMemoryError it asks for 128*1024 = 131072 bytes to be
	 * freed and returns null, as for any other decode failure; a later call tries again.
	 */
	public final Image getImage() {
		if (m_image == null && m_data != null) {
			try {
				m_image = Image.createImage(m_data, 0, m_data.length);
			} catch (OutOfMemoryError ex) {
				EvdeNix.instance().collectMemory(128*1024);
			} catch (Exception ex) {
			}
		}
		return m_image;
	}

	/**
	 * Only the decoded image is dropped; the raw data stays so getImage can rebuild it.
	 */
	public final void discardImage() {
		m_image = null;
	}

	public final int getImageId() {
		return m_imageId;
	}

	public final void setData(byte[] buffer, boolean transient_) {
		m_data = buffer;
	}
	
	public short style;
	private int m_imageId;
	private byte[] m_data;
	private Image m_image;
}
