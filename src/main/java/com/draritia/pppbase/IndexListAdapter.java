package com.draritia.pppbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import java.util.ArrayList;
import java.util.Collections;

/** ArrayAdapter that provides a section/index-based structure to a set of protocols.
 * 
 * Implements an ArrayAdapter & a SectionIndexer to provide a consistent interface
 * for viewing a list of protocols by a user.
 *
 */
public class IndexListAdapter
	extends ArrayAdapter<ProtocolSet>
	implements SectionIndexer
{
/**
 * Flags that describe how the list of protocols should be passed in for filtering.
 */
public enum IndexListFlags
{
	/** Show all protocols in given list. */
	SHOW_ALL,
	/** Show items that have their {@code downloaded} variables set to {@code true}. */
	SHOW_DOWNLOADED,
	/** Show visible items that have their {@code downloaded} variables set to {@code false}. */
	SHOW_NOT_DOWNLOADED
}

// Storage of all section/category titles.
private String[] sectionTitles;
// Offset to be used when getting a section for a given position.
private int[] sectionOffsets;
// Items organized by category index.
private ArrayList<ArrayList<ProtocolSet>> sectionItems;

/** Creates a new IndexListAdapter object.
 * 
 * The argument {@code sections} lists the categories to which the protocols belong;
 * a protocol whose category is not found is placed in the first section.
 * Sections that end up empty are dropped.
 * 
 * @param context			The default context.
 * @param textViewResourceId	Layout resource passed on to the ArrayAdapter.
 * @param objects			Protocol objects to be included in the adapter.
 * @param sections			List of sections desired.
 * @param titles			List of titles for the previous sections.
 * @param flags			{@code IndexListFlags} describing the desired operation.
 * 
 * @see IndexListFlags
 */
IndexListAdapter(Context context, int textViewResourceId,
		ArrayList<ProtocolSet> objects, ArrayList<String> sections,
		ArrayList<String> titles, IndexListFlags flags)
{
	// The adapter's own item list is not used for lookup: getItem and getCount are overridden to
	// read from sectionItems and sectionOffsets.
	super(context, textViewResourceId, objects);
	
	int i, catIndex;
	ProtocolSet p;
	
	// Clone arrays in order to maintain associations.
	ArrayList<String> cats = new ArrayList<String>(sections),
			catTitles = new ArrayList<String>(titles);
	
	// sectionItems will hold groups of ProtocolSets organized by category.
	sectionItems = new ArrayList<ArrayList<ProtocolSet>>();
	
	// Add a new ArrayList<ProtocolSet> for each category.
	for (i = 0; i < sections.size(); ++i)
		sectionItems.add(new ArrayList<ProtocolSet>());
	
	// Loop through all of the protocols.
	for (i = 0; i < objects.size(); ++i)
	{
		p = objects.get(i);
		
		// Check flags.
		if (flags == IndexListFlags.SHOW_NOT_DOWNLOADED)
			if (p.downloaded || !p.isVisible())
				continue;
		if (flags == IndexListFlags.SHOW_DOWNLOADED)
			if (!p.downloaded)
				continue;
		
		// Get the index of the category to which the current protocol belongs.
		catIndex = sections.indexOf(p.category);
		
		// Error handling.
		if (catIndex == -1)
		{
			Util.logError("Invalid category for protocol ID " + p.protocolId);
			// A protocol with an unknown category is logged and put in the first section rather
			// than dropped.
			catIndex = 0;
		}
		
		// Add the protocol to the appropriate category list.
		sectionItems.get(catIndex).add(p);
	}
	
	// Remove any empty items, and sort the protocols of the rest.
	// Traversing backwards makes the array manipulation easy.
	for (i = sections.size() - 1; i >= 0; i--)
	{
		if (sectionItems.get(i).size() == 0)
		{
			sectionItems.remove(i);
			cats.remove(i);
			catTitles.remove(i);
		}
		else
			Collections.sort(sectionItems.get(i));
	}
	
	sectionTitles = new String[cats.size()];
	// sectionOffsets has one more slot than there are sections. Entry i is the position of the
	// first item of section i, and the last entry is the total count. For example, section sizes
	// 3, 0 and 2 leave 3 and 2 after the empty one is dropped, giving offsets {0, 3, 5}.
	sectionOffsets = new int[sectionItems.size() + 1];
	sectionOffsets[0] = 0;
	cats.toArray(sectionTitles);
	
	for (i = 0; i < sectionItems.size(); ++i)
		sectionOffsets[i + 1] = sectionOffsets[i] + sectionItems.get(i).size();
}

/** Return the ProtocolSet at the given index of this list.
 * 
 * Overriden from ArrayAdapter to take sections into account.
 * 
 * @param position	The position of the desired item, taking sections into account.
 * @return	The {@code ProtocolSet} at {@code position}.
 */
@Override
public ProtocolSet getItem(int position) {
	int section;
	int sectionOffset;

	// A flat list position maps to a section and an index inside it. With offsets {0, 3, 5},
	// position 4 falls in section 1 at inner index 4 - 3 = 1.
	section = getSectionForPosition(position);
	sectionOffset = getPositionForSection(section);
	
	return sectionItems.get(section).get(position - sectionOffset);
	
}

/**
 * Return the position of the protocol with the given ID.
 * @param p	ProtocolSet to find in the adapter.
 * @return {@code p}'s position in this adapter.
 */
@Override
public int getPosition(ProtocolSet p)
{
	if (p == null)
		return -1;
	
	// This is a linear scan that matches by protocolId, so an equal ID counts as a match even when
	// the object differs.
	for (int i = 0; i < getCount(); ++i)
	{
		if (getItem(i).protocolId == p.protocolId)
			return i;
	}
	
	return -1;
}

/**
 * Get the total count of items in this list.
 * @return Count of protocols included in this adapter.
 */
@Override
public int getCount() {
	// The last offset is the sum of all section sizes. With no sections this is 0.
	return sectionOffsets[sectionOffsets.length - 1];
}

/**
 * Get the position of the first element in the requested section.
 * @param section Index of the section whose offset is desired.
 * @return Position corresponding to the first item in the requested section.
 */
@Override
public int getPositionForSection(int section) {
	if (section >= sectionItems.size())
		Util.reportFatalError("section " + section + "is out of bounds (" + sectionItems.size() + ")");
	
	return sectionOffsets[section];
}

/**
 * Return the index of the section to which the given position belongs.
 * <p>
 * @param position The protocol position for which the section is requested.
 * @return the index of the section to which {@code position} belongs.
 */
@Override
public int getSectionForPosition(int position) {
	// The first section whose end offset is greater than position contains that position. A
	// position at or past getCount() reaches the fatal report.
	for (int i = 0; i < sectionItems.size(); ++i)
		if (sectionOffsets[i+1] > position)
			return i;
	
	Util.reportFatalError("position " + position + " is out of bounds");
	return 0;
}

/** Return the titles for each section in this adapter.
 * @return Array of titles for each section in this adapter.
 */
@Override
public Object[] getSections()
{
	return sectionTitles;
}

/** Override to allow changing of the list item's style. */
@Override
public View getView(int position, View convertView, ViewGroup parent)
{
	TextView listItemView = null;
	listItemView = (TextView)super.getView(position, convertView, parent);
	
	ProtocolSet item = getItem(position);
	
	// Items with an update available get the red background. Every other item is set back to
	// white, because convertView may be a recycled view that still carries the red one.
	if (item.updateAvailable)
		listItemView.setBackground(Util.getAppContext().getResources().
				getDrawable(R.drawable.list_item_red_background));
	else
		listItemView.setBackground(Util.getAppContext().getResources().
				getDrawable(R.drawable.list_item_white_background));
	
	return listItemView;
}
@Override
public boolean areAllItemsEnabled()
{
  return true;
}
}
