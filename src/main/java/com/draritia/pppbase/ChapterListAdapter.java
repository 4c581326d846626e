/*
 * Renders list rows from integer uids. Each uid is looked up first among the active protocol set's
 * groups and then among its protocols, which gives the row's text, color and optional left icon.
 * When the set's dataStore has notes for that uid, a notes icon is added on the right. Inflated
 * rows are reused through a ViewHolder kept in each view's tag.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import java.util.ArrayList;

// Adapter class to load and format each row in the list.
public class ChapterListAdapter extends ArrayAdapter<Integer> {

    ChapterListAdapter(Context context, int resource, ArrayList<Integer> items) {
        super(context,resource, items);
        this.items = items;

    }

    static class ViewHolder {
        TextView label;
    }

    /**
     * Holds the same list reference that was passed to ArrayAdapter, so getItem reads the caller's
     * list directly.
     */
    private ArrayList<Integer> items;
    @Override
    public Integer getItem(int p) {
        return items.get(p);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) Util.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chapter_list_item, parent, false);
            holder.label = convertView.findViewById(R.id.listItemTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Icon height is the label's minimum height minus 32 pixels; for example, a 96 px minimum
        // gives 64 px icons.
        int size = holder.label.getMinHeight() - 32;
        Drawable drawable = null;
        Drawable secondDrawable = null;
        int uid = getItem(position);
        // Stays 0 when the uid matches nothing, and that value is then used as the text color.
        int color = 0;

        // Groups win if a uid is present in both maps.
        if (Util.requireActiveProtocol().protocolData.groups.get(uid) != null) {
            ContentGroup g = Util.requireActiveProtocol().protocolData.groups.get(uid);
            holder.label.setText(g.name);
            color = g.color;
            String iconName = g.iconName;
            if (iconName != null) {
                drawable = Util.loadScaledDrawable(iconName, size);
            }
        } else if (Util.requireActiveProtocol().protocolData.protocols.get(uid) != null) {
            Protocol pe = Util.requireActiveProtocol().protocolData.protocols.get(uid);
            holder.label.setText(pe.title);
            color = pe.color;
            String iconName = pe.iconName;
            if (iconName != null) {
                drawable = Util.loadScaledDrawable(iconName, size);
            }
        } else {
            Util.logError("No group or protocol entry for UID " + uid);
        }
        holder.label.setTextColor(color);
        if (Util.requireActiveProtocol().dataStore.notes.containsKey(uid)) {
            Drawable unscaledDrawable = Util.getAppResources().getDrawable(R.drawable.ic_notes);
            unscaledDrawable.setBounds(0, 0, unscaledDrawable.getIntrinsicWidth(), unscaledDrawable.getIntrinsicHeight());
            // The notes icon is only shrunk, never enlarged. With size 64, a 96x96 drawable gets a
            // ratio of about 0.667 and bounds of 64x64, while a 48x48 drawable keeps its own size.
            if (unscaledDrawable.getIntrinsicHeight() > size) {
                float ratio = ((float)size) / unscaledDrawable.getIntrinsicHeight();
                unscaledDrawable.setBounds(0, 0, (int)(unscaledDrawable.getIntrinsicWidth() * ratio), (int)(unscaledDrawable.getIntrinsicHeight() * ratio));
            }
            secondDrawable = unscaledDrawable;
        }

        // setCompoundDrawables uses the bounds already set on each drawable, which is why the
        // notes icon's bounds are set above.
        holder.label.setCompoundDrawables(drawable, null, secondDrawable, null);
        holder.label.setCompoundDrawablePadding(16);
        return convertView;
    }

}
