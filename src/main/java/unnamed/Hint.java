/*
 * Holds a label and a position; the constructor ignores its argument.
 */
package unnamed;

final class Hint
{
  public String label;
  public int position;

  Hint(Owner ow) {
  }
}
