package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

class ContentGroup
{
    String name;
    int color;
    String iconName;
    /** UIDs of the groups and protocols listed in this group, in display order. */
    ArrayList<Integer> entries;
    boolean restricted;
    boolean stripped;
    boolean isMain;

    /**
     * Builds a group from its table-of-contents entry; a missing color, or a wrong value type,
     * throws.
     */
    ContentGroup (HashMap <String, Object> data) {
        name = (String)data.get ("name");
        color = (int)data.get ("color");
        iconName = (String)data.get ("iconName");
        //noinspection unchecked
        entries = (ArrayList<Integer>) data.get ("entries");

        // Absent flags default to false.
        restricted = data.get ("restricted") != null && (boolean)data.get("restricted");
        stripped = data.get ("isStripped") != null && (boolean)data.get("isStripped");
        isMain = data.get ("isMain") != null && (boolean)data.get("isMain");
    }

    /** Builds a group made in code, such as Favorites or search results. */
    ContentGroup (String name, int color, ArrayList<Integer> entries) {
        this.name = name;
        this.color = color;
        this.entries = entries;
    }
}
