/*
 * Keeps an ordered list of ListNode items, each recording this component as owner and its position
 * as index; inserts and removals shift later indexes so every index keeps matching its place.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Component extends Control
{
	private Vector items;
	
	public Component()
	{
		setFlags( 0x800 );
		items = new Vector( 50 );
	}
	
	/** Đọc dữ liệu item. Ghi đè ở subclass để đọc fields cụ thể. */
	public void readFrom(DataInputStream dis) throws IOException {}
	
	/**
	 * The appended item gets the last position, e.g. index 3 once the list holds 4.
	 */
	public final void addItem( ListNode item )
	{
		item.owner = this;
		items.addElement( item );
		item.setIndex( items.size() - 1 );
	}
	
	/**
	 * Appending suffices when after is last; otherwise later nodes shift up, e.g. inserting after
	 * index 1 of 4 gives child 2, old 2,3 become 3,4.
	 */
	public final void insertAfter( ListNode child, ListNode after )
	{
		child.owner = this;
		child.setIndex( after.getIndex() + 1 );
		
		int size;
		
		if ( after.getIndex() == items.size() - 1 )
		{
			items.addElement( child );
		}
		else
		{
			items.insertElementAt( child, after.getIndex() + 1 );
			size = items.size();
			
			for ( int i = child.getIndex() + 1; i < size; i ++)
			{
				((ListNode) items.elementAt( i )).setIndex(((ListNode)items.elementAt( i )).getIndex() + 1 );
			}
		}
	}
	
	public final void insertBefore( ListNode child, ListNode before )
	{
		child.owner = this;
		child.setIndex( before.getIndex() );
		// Child takes before's slot, so before and every later node move up by one.
		items.insertElementAt( child, before.getIndex() );
		
		int size = items.size();
		
		for ( int i = child.getIndex() + 1; i < size; i ++)
		{
			((ListNode) items.elementAt( i )).setIndex(((ListNode)items.elementAt( i )).getIndex() + 1 );
		}
	}
	
	public final void removeItem( int idx )
	{
		// Nothing is removed while this component itself has no owner.
		if ( super.owner == null )
		{
			return;
		}
		
	
		items.removeElementAt( idx );
		
		int size = items.size();
		
		// Later nodes slid down one slot, so their indexes drop by one.
		for ( int i = idx; i < size; i ++)
		{
			((ListNode) items.elementAt( i )).setIndex(((ListNode)items.elementAt( i )).getIndex() - 1 );
		}
	}
	
	public final ListNode getInner()
	{
		if ( items.size() == 0 )
		{
			return null;
		}
		else
		{
			return( ListNode ) items.firstElement();
		}
	}
	
	public final ListNode getOuter()
	{
		if ( items.size() == 0 )
		{
			return null;
		}
		else
		{
			return( ListNode ) items.lastElement();
		}
	}
	
	/**
	 * Null when idx is 0 or beyond the list.
	 */
	public final ListNode getPrevious( int idx )
	{
		--idx;
		
		if ( idx < 0 || idx >= items.size() )
		{
			return null;
		}
		
		return( ListNode ) items.elementAt( idx );
	}
	
	/**
	 * Null when idx is -1 or already the last position.
	 */
	public final ListNode getNext( int idx )
	{
		++idx;
		
		if ( idx == 0 || idx >= items.size() )
		{
			return null;
		}
		
		return( ListNode ) items.elementAt( idx );
	}
}
