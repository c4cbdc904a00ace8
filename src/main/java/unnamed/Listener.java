/*
 * Single-method callback that receives a ToggleField to act on.
 */
package unnamed;

public interface Listener {
    public abstract void handle(ToggleField choice);
}
