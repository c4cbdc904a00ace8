package unnamed;

/**
 * An unchecked error carrying a message.
 */
public class Text extends RuntimeException {
  /**
   * Unchecked, so callers need no throws clause to raise it.
   */
  public Text() {
    super();
  }

  public Text(String value) {
    super(value);
  }
}
