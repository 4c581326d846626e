package com.draritia.pppbase;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A protocol set's own saved data (favorites, notes, the typed restricted-content password's MD5),
 * kept as a serialized map in the set's custom.dat.
 */
class SearchIndex
{
    ArrayList<Integer> favorites = new ArrayList<>();
    HashMap<Integer, String> notes = new HashMap<>();
    /** MD5 of the restricted-content password the user typed; empty until one is typed. */
    String passwordHash = "";

    /** Loads the saved data from file; when there is none, or it can't be read, starts empty. */
    SearchIndex (File file, AppManifest manifest) {
        FileInputStream fis = Util.openInputStream(file);
        if (fis == null)
            return;
        try {
            ObjectInputStream in = new ObjectInputStream(fis);
            //noinspection unchecked
            HashMap<String, Object> data = (HashMap<String, Object>) in.readObject();
            in.close();
            //noinspection unchecked
            favorites = (ArrayList<Integer>) data.get ("favorites");
            //noinspection unchecked
            notes = (HashMap<Integer, String>) data.get ("notes");
            passwordHash = (String) data.get ("passwordHash");
        } catch (Exception e) {
            Util.logError("Unable to read saved favorites and notes: " + e.getMessage());
        }
    }

    void save (File file) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("favorites", favorites);
        data.put("notes", notes);
        data.put("passwordHash", passwordHash);
        try {
            ObjectOutputStream out = new ObjectOutputStream(Util.createOutputStream(file));
            out.writeObject(data);
            out.close();
        } catch (Exception e) {
            Util.logError("Unable to save favorites and notes: " + e.getMessage());
        }
    }
}
