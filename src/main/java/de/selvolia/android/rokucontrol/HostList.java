/*
 * Keeps up to ten known hosts keyed by id and shows them, sorted by name, in a submenu whose items
 * call selectHost with the host's address. Hosts persist in SharedPreferences as a count plus
 * numbered id, name and address entries. load clears the map and replays each stored slot through
 * addHost, so the same null checks and limit apply. clearHistory removes the first ten numbered
 * slots and sets the count to zero.
 */
package de.selvolia.android.rokucontrol;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class HostList {
	
	private static final String KEY_HOST_COUNT = "hosts.count";
	/**
	 * %d is filled with the slot index; for example, index 2 gives "hosts.2.id".
	 */
	private static final String KEY_HOST_ID = "hosts.%d.id";
	private static final String KEY_HOST_ADDR = "hosts.%d.addr";
	private static final String KEY_HOST_NAME = "hosts.%d.name";

	private static class HostInfo implements Comparable<HostInfo> {
		String id;
		String name;
		String address;
		
		public HostInfo(String id, String name, String address) {
			this.id = id;
			this.name = name;
			this.address = address;
		}

		@Override
		public int compareTo(HostInfo another) {
			// Orders by name alone; names are never null because addHost rejects null parts.
			return name.compareTo(another.name);
		}
	}
	
	private HashMap<String, HostInfo> id2HostMap = new HashMap<String, HostList.HostInfo>();
	
	public synchronized void addHost(String id, String name, String address) {
		// A new id is accepted only while fewer than ten hosts are stored. A known id can always
		// be replaced, so at ten hosts it still gets its name and address refreshed. An entry with
		// any null part is dropped without notice.
		if (id != null && name != null && address != null && (id2HostMap.size() < 10 || id2HostMap.containsKey(id))) {
			id2HostMap.put(id, new HostInfo(id, name, address));
		}
	}

	public void createSubMenuItems(SubMenu menu, int itemId, final RemoteControl remoteControl) {
		// Sorting a copy leaves the map untouched; every item gets the same itemId and is told
		// apart only by its click listener.
		LinkedList<HostInfo> hostList = new LinkedList<HostList.HostInfo>(id2HostMap.values());
		Collections.sort(hostList);
		for (final HostInfo hi : hostList) {
				MenuItem menuItem = menu.add(Menu.NONE, itemId, Menu.NONE, hi.name);
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						remoteControl.selectHost(hi.address);
						return true;
					}
				});
		}
	}
	
	public synchronized void save(SharedPreferences settings) {
		Editor editor = settings.edit();
		editor.putInt(KEY_HOST_COUNT, id2HostMap.size());
		int i=0;
		// Slots are numbered in HashMap iteration order, not by name, and run from 0 to size-1 to
		// match the stored count.
		for (HostInfo hi : id2HostMap.values()) {
			editor.putString(String.format(KEY_HOST_ID, i), hi.id);
			editor.putString(String.format(KEY_HOST_NAME, i), hi.name);
			editor.putString(String.format(KEY_HOST_ADDR, i), hi.address);
			i++;
		}
		editor.commit();
	}
	
	public synchronized void load(SharedPreferences settings) {
		id2HostMap.clear();
		int count = settings.getInt(KEY_HOST_COUNT, 0);
		// A slot with any missing value is skipped by addHost; the loop still reads the remaining
		// slots.
		for (int i=0; i<count; i++) {
			String id = settings.getString(String.format(KEY_HOST_ID, i), null);
			String name = settings.getString(String.format(KEY_HOST_NAME, i), null);
			String addr = settings.getString(String.format(KEY_HOST_ADDR, i), null);
			addHost(id, name, addr);
		}
	}
	
	public static void clearHistory(SharedPreferences settings) {
		Editor editor = settings.edit();
		// Ten matches the host limit in addHost, which covers every slot save can write.
		for (int i=0; i<10; i++) {
			editor.remove(String.format(KEY_HOST_ID, i));
			editor.remove(String.format(KEY_HOST_NAME, i));
			editor.remove(String.format(KEY_HOST_ADDR, i));
		}
		editor.putInt(KEY_HOST_COUNT, 0);
		editor.commit();
	}
}
