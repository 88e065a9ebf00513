/*
 * Shows rows with a main text and an optional info line for a partially loaded list. Item holds
 * the text and info. Its loadingInfo flag lets needsInfo tell a caller whether info still has to
 * be fetched for that row. ItemView is a LinearLayout holding both TextViews, inflated from the
 * large or normal two-line layout. The layout is chosen by the large-item setting, which is read
 * once in the constructor. getView reuses an ItemView when one is passed in, and otherwise builds
 * a new one. A row past the loaded items shows the please-wait text.
 */
package de.selvolia.android.rokucontrol;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PartialResultListInfoItemAdapter extends AbstractPartialResultListAdapter<PartialResultListInfoItemAdapter.Item> {
    
    private Context context;
    private SettingsHelper settingsHelper;
    private boolean largeListItem;
    private boolean hideInfo;

    public PartialResultListInfoItemAdapter(Context context) {
        this.context = context;
        settingsHelper = new SettingsHelper(PreferenceManager.getDefaultSharedPreferences(context));
        // The choice of layout is fixed for the adapter's lifetime.
        largeListItem = settingsHelper.isLargeListItem();
    }
    
    /**
     * Hides the info line in item views created afterwards.
     */
    public void hideInfo() {
        hideInfo = true;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView view;
        // A null or foreign convertView fails the instanceof check and gets a new ItemView.
        if (convertView instanceof ItemView) {
            view = (ItemView) convertView;
        } else {
            view = new ItemView();
        }
        if (position < list.size()) {
            view.setItem(list.get(position));
        } else {
            view.setText(R.string.please_wait);
        }
        return view;
    }

    /**
     * The fields are package-visible so ItemView can read them directly.
     */
    public static class Item {
        String text;
        String info;
        boolean loadingInfo;
        public Item(String text, String info) {
            super();
            this.text = text;
            this.info = info;
        }
        /**
         * With info left null, needsInfo stays true until info is loaded or loading is flagged.
         */
        public Item(String text) {
            super();
            this.text = text;
        }
        /**
         * new Item("a") gives true; after setLoadingInfo(true) it gives false; setInfo("x") keeps
         * it false and clears the flag, while setInfo(null) makes it true again.
         */
        public boolean needsInfo() {
            return info==null && !loadingInfo;
        }
        public void setInfo(String info) {
            this.info = info;
            loadingInfo = false;
        }
        public String toString() {
            return text;
        }
        public void setLoadingInfo(boolean loadingInfo) {
            this.loadingInfo = loadingInfo;
        }
    }
    
    /**
     * Non-static, so it uses the outer adapter's context, largeListItem and hideInfo.
     */
    public class ItemView extends LinearLayout {
        private TextView tvText;
        private TextView tvInfo;

        ItemView() {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (largeListItem) {
                inflater.inflate(R.layout.large_two_line_list_item, this, true);
                tvText = (TextView)findViewById(R.id.large_two_line_item_text);
                tvInfo = (TextView)findViewById(R.id.large_two_line_item_info);
            } else {
                inflater.inflate(R.layout.two_line_list_item, this, true);
                tvText = (TextView)findViewById(R.id.two_line_item_text);
                tvInfo = (TextView)findViewById(R.id.two_line_item_info);
            }
            if (hideInfo) {
                tvInfo.setVisibility(View.GONE);
            }
        }
        void setItem(Item item) {
            // A null text or info is shown as an empty line rather than passed to setText.
            tvText.setText(item.text == null ? "" : item.text);
            tvInfo.setText(item.info == null ? "" : item.info);
        }
        void setText(int res) {
            tvText.setText(res);
        }
        /**
         * Returns null only if the TextView was not found in the inflated layout.
         */
        public CharSequence getText() {
            return tvText == null ? null : tvText.getText();
        }
    }
}
