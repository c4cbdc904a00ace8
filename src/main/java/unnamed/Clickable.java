/*
 * Lets an object write itself to a data stream and report dirtiness.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public interface Clickable
{
	public void writeTo( DataOutputStream dos ) throws IOException;
	public boolean isDirty();
}
