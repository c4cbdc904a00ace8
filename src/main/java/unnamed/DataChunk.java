/*
 * Holds a private copy of a byte array together with a parent Chunked; changes to the caller's
 * array after construction do not reach it.
 */
package unnamed;

final public class DataChunk implements Chunked {
  private byte[] data;
  private Chunked parent;

  public DataChunk(Chunked parent, byte[] data) {
    this(parent, data, 0, data.length);
  }

  private DataChunk(Chunked parent, byte[] data, int offset, int length) {
    this.data = new byte[length];
    this.parent = parent;
    System.arraycopy(data, 0, this.data, 0, length);
  }

  public final byte[] getData() {
    return data;
  }
  public final Chunked getParent() {
    return parent;
  }

}
