/*
 * Adds a fast-scroll section index to the single-line string adapter. Each added non-empty string
 * falls into a section named by its first character, upper-cased in the US locale. With the
 * ignoreThe sort, the character after a leading "the " is used instead. index maps each section to
 * the position of the first item added in it. sections holds the sorted keys and is rebuilt after
 * each add. Change notifications are switched off while an item and its index entry are added,
 * then fired once.
 */
package de.selvolia.android.rokucontrol;

import android.content.Context;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import de.selvolia.android.rokucontrol.MusicModuleLink.BrowseListSort;

public class PartialResultListSectionAdapter extends PartialResultListAdapter implements SectionIndexer {

    /**
     * When a section is already present, its position stays that of its first item.
     */
    private HashMap<String, Integer> index = new HashMap<String, Integer>();
    private String[] sections = new String[] {};
    /**
     * Counts the items indexed so far; it is the position given to the next item.
     */
    private int count = 0;
    private BrowseListSort sortOrder;
    
    public PartialResultListSectionAdapter(Context context, BrowseListSort sortOrder) {
        super(context);
        this.sortOrder = sortOrder;
    }

    @Override
    public void add(String item) {
        // Null or empty strings are skipped, because sectionName needs at least one character.
        if (!TextUtils.isEmpty(item)) {
            mNotifyOnChange = false;
            super.add(item);
            addToIndex(item);
            createSectionList();
            mNotifyOnChange = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(List<String> list) {
        // Rebuilding the section list and notifying once after the loop avoids repeating both for
        // every element; the list itself must not be null.
        mNotifyOnChange = false;
        for (String item : list) {
            if (!TextUtils.isEmpty(item)) {
                super.add(item);
                addToIndex(item);
            }
        }
        createSectionList();
        mNotifyOnChange = true;
        notifyDataSetChanged();
    }

    public int getPositionForSection(int sectionIndex) {
        // An out-of-range section is clamped; with sections [A, B], a request for 5 uses B and
        // returns B's first position.
        if (sectionIndex < 0) {
            sectionIndex = 0;
        } else if (sectionIndex >= sections.length) {
            sectionIndex = sections.length-1;
        }
        return index.get(sections[sectionIndex]);
    }

    public int getSectionForPosition(int position) {
        int sectionIndex;
        if (position < 0) {
            sectionIndex = 0;
        } else if (position >= count) {
            // Positions past the indexed items map to the last section.
            sectionIndex = sections.length-1;
        } else {
            String item = (String) getItem(position);
            String sectionName = sectionName(item);
            sectionIndex = Arrays.binarySearch(sections, sectionName);
        }
        // binarySearch returns -(insertion point) - 1 for a missing name, so -3 becomes section 2.
        if (sectionIndex < 0) {
            sectionIndex = -sectionIndex -1;
        }
        return sectionIndex;
    }

    public Object[] getSections() {
        return sections;
    }

    private void createSectionList() {
        ArrayList<String> sectionList = new ArrayList<String>(index.keySet());
        // Sorting by natural String order is required for the binarySearch in
        // getSectionForPosition.
        Collections.sort(sectionList);
        sections = sectionList.toArray(new String[sectionList.size()]);
    }
    
    /**
     * Adding "Abba", "Air", "Beck" yields A→0 and B→2, and count ends at 3.
     */
    private void addToIndex(String item) {
        String sectionName = sectionName(item);
        if (!index.containsKey(sectionName)) {
            index.put(sectionName, count);
        }
        count++;
    }
    
    private String sectionName(String item) {
        int startPos = 0;
        // "The Who" starts at 4 and files under "W"; "The " alone is not longer than 4, so it
        // files under "T".
        if (sortOrder==BrowseListSort.ignoreThe && item.length() > 4 && item.substring(0, 4).equalsIgnoreCase("the ")) {
            startPos = 4;
        }
        return item.substring(startPos, startPos+1).toUpperCase(Locale.US);
    }

}
