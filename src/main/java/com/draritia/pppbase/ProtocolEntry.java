/*
 * Builds one directory-style entry from a loosely typed key-value map by casting each value to its
 * expected type. When an address map is present, it also composes a two-line display address.
 */
package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

class ProtocolEntry
{
    String name;
    String email;
    ArrayList<String> numbers;
    HashMap<String, String> numbersMap;
    HashMap<String, String> address;
    String formattedAddress;
    String url;
    String notes;
    boolean restricted;
    boolean isStripped;
    int sortOrder;

    ProtocolEntry (HashMap <String, Object> data) {
        name = (String)data.get ("name");
        url = (String)data.get ("url");
        email = (String)data.get ("email");
        notes = (String)data.get ("notes");
        //noinspection unchecked
        numbers = (ArrayList<String>) data.get ("numbers");
        //noinspection unchecked
        numbersMap = (HashMap<String, String>) data.get ("numbersMap");
        //noinspection unchecked
        address = (HashMap<String, String>) data.get ("address");

        // An absent flag defaults to false and an absent sortOrder to -1; a present value of
        // another type fails its cast with ClassCastException.
        restricted = data.get ("restricted") != null && (boolean)data.get("restricted");
        isStripped = data.get ("isStripped") != null && (boolean)data.get("isStripped");
        sortOrder = data.get  ("sortOrder") != null ? (int)data.get ("sortOrder") : -1;

        // Example: Street "1 Oak St", City "Town", State "WA", ZIP "98250", Country "US" gives "1
        // Oak St\nTown, WA 98250 US"; a missing key prints as "null".
        if (address != null)
            formattedAddress = String.format ("%s\n%s, %s %s %s", address.get("Street"), address.get("City"), address.get("State"), address.get("ZIP"), address.get("Country"));

    }
}
