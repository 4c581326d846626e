package com.draritia.pppbase;

import android.os.AsyncTask;

import java.io.File;

/**
 * Parses a plist file off the UI thread and hands the listener the parsed handler, or null when the
 * file could not be read. A cancelled task calls no listener.
 */
class PlistLoadTask extends AsyncTask<File, Void, PropertyListHandler> {

    interface Listener {
        void onLoaded(PlistLoadTask task, PropertyListHandler handler);
    }

    private final Listener listener;

    PlistLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected PropertyListHandler doInBackground(File... files) {
        PropertyListHandler handler = new PropertyListHandler(this);
        return handler.readFile(files[0]) ? handler : null;
    }

    @Override
    protected void onPostExecute(PropertyListHandler handler) {
        listener.onLoaded(this, handler);
    }
}
