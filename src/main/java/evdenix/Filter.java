package evdenix;

/**
 * Receives the action id of a MenuItem that was selected.
 */
public interface Filter {
    /**
     * Returns true when the action was handled.
     */
    boolean accepts(int action);
}
