/*
 * Label registered with a Scene as a StateListener; it reads an extra int after the base fields,
 * reports it as its uid and never accepts hit tests.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import evdenix.ViewUtils;

public class LinkIndex extends Label implements StateListener
{
   public int value; 
   
   public LinkIndex( Scene holder)
   {
         holder.addListener( this);
         setFlags( 32);
   }
   
   @Override
   public void readFrom( DataInputStream dis ) throws IOException
   {
      super.readFrom( dis);
      // This int follows whatever super.readFrom consumes, so order matters.
      value = dis.readInt();
   }

   public boolean hitTest( int mouseX, int mouseY )
   {
      return false;
   }

   /**
    * Each call invalidates this label's area and still returns false. focusLost does the same.
    */
   public boolean focusGained()
   {
      ViewUtils.invalidateArea( this);
      return false;
   }

   public boolean focusLost()
   {
      ViewUtils.invalidateArea( this);
      return false;
   }
   
   public final int getUid()
   {
      return value;
   }
}
