package com.draritia.pppbase;

import java.util.HashMap;

class Protocol
{
    int uid;
    String title;
    String fileName;
    int color;
    String iconName;
    boolean restricted;
    boolean stripped;
    /** The PDF's extracted text, lowercased; set by ProtocolSet and searched as the full text index. */
    String text;

    /**
     * Builds a protocol from its table-of-contents entry; a missing uid or color, or a wrong value
     * type, throws.
     */
    Protocol (HashMap <String, Object> data) {
        uid = (int)data.get ("uid");
        title = (String)data.get ("title");
        fileName = (String)data.get ("fileName");
        color = (int)data.get ("color");
        iconName = (String)data.get ("iconName");

        // Absent flags default to false.
        restricted = data.get ("restricted") != null && (boolean)data.get("restricted");
        stripped = data.get ("isStripped") != null && (boolean)data.get("isStripped");
    }
}
