/*
 * List of OptionEntry pairs read from a stream; it registers itself with the scene through
 * setFeeds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import evdenix.OptionEntry;

final public class OptionList
    extends ListNode
{
  private OptionEntry[] entries;

  public OptionList(Scene scene) {
    scene.setFeeds(this);
    setFlags(2);
  }

  /**
   * Reads an ignored int, a count, then that many pairs of UTF strings; a negative count fails.
   * size and getEntry need this to have run first.
   */
  public final void readFrom(DataInputStream in) throws IOException {
    in.readInt(); // skipped

    int size = in.readInt();
    if (size < 0) {
      throw new IOException("invalid entry count");
    }
    Vector list = new Vector();
    for (int i = 0; i < size; ++i) {
      list.addElement(new OptionEntry(in.readUTF(), in.readUTF()));
    }
    entries = new OptionEntry[list.size()];
    list.copyInto(entries);
  }

  public final int size() {
    return entries.length;
  }

  public final OptionEntry getEntry(int index) {
    return entries[index];
  }
}
