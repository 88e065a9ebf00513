/*
 * A list adapter whose row count is a declared total (resultSize) rather than the number of items
 * loaded so far, so a list can show its full length while results still arrive in batches. getItem
 * returns null for positions not yet loaded. add and addAll only ever raise resultSize to the
 * loaded size, and clear resets it to zero. When mNotifyOnChange is true, every change notifies
 * attached views.
 */
package de.selvolia.android.rokucontrol;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPartialResultListAdapter<T> extends BaseAdapter 
{
	protected int resultSize;
	protected boolean mNotifyOnChange = true;

	protected ArrayList<T> list = new ArrayList<T>();
	
	public void add(T object)
	{
		list.add(object);
		// Keeps getCount from dropping below the number of loaded items. For example, after
		// setResultSize(10) and adding 12 items, the count becomes 12.
		if (list.size() > resultSize) resultSize = list.size();
		if (mNotifyOnChange) notifyDataSetChanged();
	}
	
	public void addAll(List<T> objects)
	{
		list.addAll(objects);
		if (list.size() > resultSize) resultSize = list.size();
		if (mNotifyOnChange) notifyDataSetChanged();
	}
	
	public List<T> getAll()
	{
		// Returns the backing list itself, not a copy, so callers see and can change the adapter's
		// contents.
		return list;
	}

	public void setResultSize(int resultSize) 
	{
		this.resultSize = resultSize;
		if (mNotifyOnChange) notifyDataSetChanged();
	}
	
	public void clear()
	{
		resultSize = 0;
		list.clear();
		if (mNotifyOnChange) notifyDataSetChanged();
	}
	
	public int getCount() 
	{
		return resultSize;
	}

	public Object getItem(int position) 
	{
		// Rows between the loaded size and resultSize yield null. Callers casting the item must
		// expect this.
		return position < list.size() ? list.get(position) : null;
	}

	public long getItemId(int position) 
	{
		return position;
	}

}
