package unnamed;

/**
 * Cặp số thứ tự và nhãn.
 */
public final class Viewport
{
	/** Số thứ tự */
    public int index;
    /** Nhãn */
    public String label;
    
    /**
     * Tạo viewport mới.
     *
     * @param tab   không dùng
     * @param index số thứ tự
     * @param label nhãn
     */
    public Viewport( NameTable tab, int index, String label )
    {
        // The NameTable argument is not kept. Only index and label are stored.
        this.index = index;
        this.label = label;
    }
}
