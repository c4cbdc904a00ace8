/*
 * A Text subclass whose two constructors simply pass through to Text.
 */
package unnamed;

final public class Caption extends Text {
  public Caption() {
    super();
  }

  public Caption(String value) {
    super(value);
  }
}
