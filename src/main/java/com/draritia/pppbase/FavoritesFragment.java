/*
 * ProtocolManager variant that lists only favorites. Each new protocol set is wrapped in a
 * Favorites group built from its dataStore favorites, and the inherited search view is hidden once
 * the parent has created the view.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FavoritesFragment extends ProtocolManager {

    @Override
    protected void setProtocolSet(ProtocolSet p)
    {
        super.setProtocolSet(p);
        // A null set still reaches the parent but builds no group.
        if (p != null) {
            setGroup(new ContentGroup("Favorites", -1610612736, p.dataStore.favorites));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.logCaller();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        searchView.setVisibility(View.GONE);
        return v;

    }

}
