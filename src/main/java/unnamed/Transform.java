package unnamed;

/**
 * Base of a buffered block transform: one block of input is held until it can be processed.
 */
public abstract class Transform
{
	protected BlockTransform blockCipher;
	protected byte[] buffer;
	protected int position;
	protected boolean encrypt;

	/**
	 * Block size, the step used to walk through the input.
	 */
	public final int getBufferSize()
	{
		return buffer.length;
	}

	/**
	 * Clear the buffer and reset the block transform.
	 */
	public final void reset()
	{
		// Zeroed so input left from an earlier use cannot join the next block.
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = 0;
		}

		position = 0;

		// The block transform is reset as well, so no state carries over.
		blockCipher.reset();
	}
}
