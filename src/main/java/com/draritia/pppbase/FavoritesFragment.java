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
        if (p != null) {
            setGroup(new ProtocolOption("Favorites", -1610612736, p.dataStore.favorites));
        }
    }

    @Override
    public void s0(Bundle savedInstanceState) {
        Util.logCaller();
        super.s0(savedInstanceState);
    }

    @Override
    public View w0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.w0(inflater, container, savedInstanceState);
        searchView.setVisibility(View.GONE);
        return v;

    }

}
