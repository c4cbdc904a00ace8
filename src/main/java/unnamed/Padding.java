package unnamed;

/**
 * Marks block padding; BufferedCipher pads and unpads itself.
 */
public class Padding
{
}
