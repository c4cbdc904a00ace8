/*
 * A list entry whose single int packs a 16-bit index in the low half with flag bits in the high
 * half; the owner uses the index to remove the entry and to find its neighbours.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ListNode
{
	public Component owner;
	private int packed;

	protected ListNode()
	{
		this.packed = 0;

		this.owner = null;
	}

	public final void detach()
	{
		if (this.owner == null)
		{
			return;
		}

		this.owner.removeItem(this.packed & 0xffff);
	}

	public final ListNode getPrevious()
	{
		if (this.owner == null)
		{
			return null;
		}

		return this.owner.getPrevious(this.packed & 0xffff);
	}

	public final ListNode getSibling()
	{
		if (this.owner == null)
		{
			return null;
		}

		return this.owner.getNext(this.packed & 0xffff);
	}

	public ListNode getInner()
	{
		return null;
	}

	public ListNode getOuter()
	{
		return null;
	}

	public final void setFlags(int flags)
	{
		// Flags are ORed in and never cleared: index 5 followed by setFlags(0x40) gives 0x400005.
		this.packed = ((this.packed >> 16 | flags) << 16) + (this.packed & 0xffff);
	}

	public final int getFlags()
	{
		return this.packed >> 16;
	}

	public final void setIndex(int index)
	{
		// The index is added, not masked, so values outside 0..0xffff reach the flag bits.
		this.packed = (this.packed & ~0xffff) + index;
	}

	public final int getIndex()
	{
		return this.packed & 0xffff;
	}

	public abstract void readFrom(DataInputStream input) throws IOException;

	public final boolean isSelectable()
	{
		return (this.packed >> 16 & 0x40) == 64 || (this.packed >> 16 & 0x400) == 1024;
	}
}
