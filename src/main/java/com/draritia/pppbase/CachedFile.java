package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

class CachedFile
{
    String name;
    String url;
    /** MD5 of the file, in hex. */
    String hash;
    int size;
    /**
     * Per page, the page's links, each a map with "rect" ("{{x,y},{w,h}}") and either
     * "targetUID" (with an optional "targetUIDPage") or "targetURI"; null when the file has none.
     */
    ArrayList<ArrayList<HashMap<String, Object>>> links;

    /**
     * Builds a file from its table-of-contents entry, whose key is the file's name; a missing size,
     * or a wrong value type, throws.
     */
    CachedFile (String name, HashMap <String, Object> data) {
        this.name = name;
        url = (String)data.get ("url");
        hash = (String)data.get ("hash");
        size = (int)data.get ("size");
        //noinspection unchecked
        links = (ArrayList<ArrayList<HashMap<String, Object>>>) data.get ("links");
    }
}
