/*
 * Buffers input for a block transform so that data of any length is processed a block at a time,
 * adding pad bytes on encryption and checking and removing them on decryption. setMode stores the
 * direction, clears the buffer and initialises the transform. update processes each full block but
 * always keeps the last full block buffered, and doFinal pads or unpads that block and resets the
 * state. paddedLength and unpaddedLength size output buffers from the count of bytes waiting in
 * position.
 */
package unnamed;

/**
 * A buffer wrapper for a block transform.
 */
public final class BufferedCipher extends Transform
{
	private Padding padding;

	/**
	 * The buffer holds exactly one block, and position counts the bytes waiting in it.
	 */
	private BufferedCipher(BlockTransform cipher, Padding padding)
	{
		this.blockCipher = cipher;
		this.padding = padding;
		this.buffer = new byte[cipher.getBlockSize()];
		position = 0;
	}

	/**
	 * Create buffered Transform.
	 *
	 * @param cipher the block transform to be buffered.
	 */
	public BufferedCipher(BlockTransform cipher)
	{
		this(cipher, new Padding());
	}

	public final void setMode(boolean forEncryption, Chunked params)
	{
		this.encrypt = forEncryption;

		reset();

		// EmptyData parameters reach the transform as null.
		if (params instanceof EmptyData)
		{
			this.blockCipher.init(forEncryption, null);
		}
		else
		{
			this.blockCipher.init(forEncryption, params);
		}
	}

	/**
	 * Output size for the whole operation; on encryption a block-aligned total gains a full pad
	 * block. Block 16, position 5, inputLen 11: the total is 16, giving 32 when encrypting and 16
	 * otherwise; inputLen 10 gives 15, rounded up to 16.
	 */
	public final int paddedLength(int inputLen)
	{
		int tLength = inputLen + position;
		int leftOver = tLength % buffer.length;

		if (leftOver == 0)
		{
			if (encrypt)
			{
				return tLength + buffer.length;
			}

			return tLength;
		}

		return tLength - leftOver + buffer.length;
	}

	/**
	 * Bytes update can emit: the total rounded down to a block, less one block when it is aligned,
	 * because that last block is held back. Block 16, position 0: length 32 gives 16, and length
	 * 20 also gives 16.
	 */
	public final int unpaddedLength(int length)
	{
		int tLength = length + position;
		int leftOver = tLength % buffer.length;

		if (leftOver == 0)
		{
			return tLength - buffer.length;
		}

		return tLength - leftOver;
	}

	public final int update(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff)
	{
		if (srcLen < 0)
		{
			throw new IllegalArgumentException("Không thể có một độ dài nhập vào âm!");
		}

		int length = this.getBufferSize();
		int len = this.unpaddedLength(srcLen);

		// The check runs before anything is copied, so a short destination leaves the buffer
		// unchanged.
		if (len > 0 && dstOff + len > dst.length)
		{
			throw new Caption("đệm đầu ra quá ngắn");
		}

		int resultLen = 0;
		int gapLen = (buffer.length - position);

		// Strict comparisons here and in the loop keep a final full block in the buffer for
		// doFinal. Block 16, position 0, srcLen 32: the first block is processed, the loop does
		// not run, the second block is buffered with position 16, and 16 is returned.
		if (srcLen > gapLen)
		{
			System.arraycopy(src, srcOff, buffer, position, gapLen);

			resultLen += blockCipher.process(buffer, 0, dst, dstOff + resultLen);

			position = 0;
			srcLen -= gapLen;
			srcOff += gapLen;

			while (srcLen > buffer.length)
			{
				resultLen += blockCipher.process(src, srcOff, dst, dstOff + resultLen);

				srcLen -= length;
				srcOff += length;
			}
		}

		System.arraycopy(src, srcOff, buffer, position, srcLen);

		position += srcLen;

		return resultLen;
	}

	public final int doFinal(byte[] dst, int dstOff) throws CryptoException
	{
		int blockSize = blockCipher.getBlockSize();
		int resultLen = 0;

		if (encrypt)
		{
			if (position == blockSize)
			{
				// A full buffer produces two blocks: the data block and a whole pad block.
				if (dstOff + 2 * blockSize > dst.length)
				{
					reset();

					throw new Caption("đệm đầu ra quá ngắn");
				}

				resultLen = blockCipher.process(buffer, 0, dst, dstOff);

				position = 0;
			}

			// Fill the rest of the block with the pad length
			byte padValue = (byte) (buffer.length - position);
			// Position 13 of 16 pads with three bytes of 3; position 0 pads a whole block of 16s.
			for (int i = position; i < buffer.length; i++)
			{
				buffer[i] = padValue;
			}

			resultLen += blockCipher.process(buffer, 0, dst, dstOff + resultLen);

			reset();
		}
		else
		{
			if (position == blockSize)
			{
				// Decrypts in place so the pad can be checked before anything reaches dst.
				resultLen = blockCipher.process(buffer, 0, buffer, 0);

				position = 0;

				try
				{
					// The last byte holds the pad length; every pad byte must equal it
					int padLen = buffer[buffer.length - 1] & 0xff;

					// Valid pad lengths are 1 to the block size; the finally resets state even
					// when the pad is rejected.
					if (padLen == 0 || padLen > buffer.length)
					{
						throw new CryptoException("Tấm đệm khối hỏng");
					}

					for (int i = 1; i <= padLen; i++)
					{
						if (buffer[buffer.length - i] != padLen)
						{
							throw new CryptoException("Tấm đệm khối hỏng");
						}
					}

					resultLen -= padLen;

					System.arraycopy(buffer, 0, dst, dstOff, resultLen);
				}
				finally
				{
					reset();
				}
			}
			else
			{
				// Decryption needs exactly one full block buffered; anything else is rejected
				// after resetting.
				reset();

				throw new Caption("cuối khối không đầy đủ trong giải mã");
			}
		}

		return resultLen;
	}
}
