/*
 * Shows the loaded strings of a partially fetched result list as single-line text rows. The
 * constructor reads the large-item setting once and uses it to choose between a larger layout and
 * the platform's simple list item. getView reuses a TextView when one is passed in. A row at a
 * position past the loaded items shows the please-wait text instead.
 */
package de.selvolia.android.rokucontrol;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PartialResultListAdapter extends AbstractPartialResultListAdapter<String> {
    
    private Context context;
    private SettingsHelper settingsHelper;
    private boolean largeListItem;

    public PartialResultListAdapter(Context context) {
        this.context = context;
        settingsHelper = new SettingsHelper(PreferenceManager.getDefaultSharedPreferences(context));
        // The setting is read only once, so a change takes effect only in a newly built adapter.
        largeListItem = settingsHelper.isLargeListItem();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // instanceof is false for a null convertView, so a fresh row is inflated in that case.
        if (convertView instanceof TextView) {
            view = (TextView) convertView;
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (TextView) inflater.inflate(largeListItem ? 
                    R.layout.large_list_item : android.R.layout.simple_list_item_1, null);
        }
        // With 20 strings loaded, positions 0 to 19 show text and position 20 gets the
        // placeholder.
        if (position < list.size()) {
            view.setText(list.get(position));
        } else {
            view.setText(R.string.please_wait);
        }
        return view;
    }
}
