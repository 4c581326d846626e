/*
 * Shows the protocol sets, including ones not yet downloaded, as a list and starts a
 * DownloadManager for the set the user picks. A tap runs a full download (shallow false, which
 * DownloadManager receives as restoreMode false); in debug mode a long-press menu offers a shallow
 * one. pendingDownload holds the running manager from startDownload until one of its listeners
 * fires, and while it is set further taps are ignored. After a result the store is saved and the
 * list rebuilt. A ContentObserver follows the system auto-rotate setting from onCreate until
 * onDestroy.
 */
package com.draritia.pppbase;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

public class AddProtocolActivity extends ListActivity implements AdapterView.OnItemClickListener {
    private DownloadManager pendingDownload;
    private ContentObserver rotationObserver;

    private void startDownload(ProtocolSet protocolSet, boolean shallow) {
        // The result listener is the second constructor argument and the completion listener the
        // third. DownloadManager calls the completion listener from its finishTask, which also
        // runs on errors, declines and cancels, so onDownloadCancelled clears pendingDownload
        // whenever a run ends that way.
        pendingDownload = new DownloadManager(AddProtocolActivity.this, (mgr, set) -> {
            onDownloadFinished(shallow, mgr, set);
        }, (downloadManager) -> {
            onDownloadCancelled(downloadManager);
        });
        // shallow is passed as restoreMode: true skips the terms-of-service prompt and goes
        // straight to the index download.
        pendingDownload.startDownload(protocolSet.protocolId, shallow);
    }

    private void onDownloadFinished(boolean shallow, DownloadManager manager, ProtocolSet set) {
        Util.logCaller();
        pendingDownload = null;
        ProtocolStore ps = ProtocolStore.getInstance();
        // A shallow download is saved but not made the selected set; a full one is selected before
        // saveState so the choice is stored too.
        if (!shallow)
            ps.selectSet(set, false);
        ps.saveState();

        // The adapter is rebuilt from the store so the new download state shows in the list.
        setListAdapter(
                new IndexListAdapter(AddProtocolActivity.this, R.layout.list_item,
                        ps.getProtocolSets(), ps.categories, ps.categoriesLong,
                        IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED)
        );

        // When the downloaded manifest carries restrictedMD5, the password prompt is shown at
        // once.
        if (set.protocolData.restrictedMD5 != null) {
            Util.promptPassword(R.string.restrictedContentPromptInitial);
        }
    }

    private void onDownloadCancelled(DownloadManager downloadManager) {
        Util.logCaller();
        pendingDownload = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Reachable only in debug mode, since the context menu is registered only then.
        if (item.getItemId() == R.id.context_add_shallow) {
            ProtocolSet set = ((IndexListAdapter) getListAdapter()).getItem(info.position);
            startDownload(set, true);
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProtocolStore ps;
        try {
            // If getInstance throws IllegalStateException, the activity finishes before setting a
            // view, a click listener or the rotation observer.
            ps = ProtocolStore.getInstance();
        } catch (IllegalStateException e) {
            finish();
            return;
        }
        Util.setCurrentActivity(this);

        setContentView(R.layout.addprotocol);
        ListView lv = getListView();
        lv.setTextFilterEnabled(false);
        lv.setOnItemClickListener(this);

        if (Util.isDebugDebugMode()) {
            registerForContextMenu(lv);
        }

        setListAdapter(
            new IndexListAdapter(this, R.layout.list_item,
                ps.getProtocolSets(), ps.categories, ps.categoriesLong,
                IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED)
        );

        // Accommodate Auto-rotate setting
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            // Reached when the setting reads 1; a missing setting defaults to 0 and takes the
            // no-sensor branch.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // The observer re-applies the same rule whenever the setting changes, and its reference is
        // kept so onDestroy can unregister it.
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                rotationObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        } else
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_context, menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (pendingDownload != null)
            return; // Already downloading
        ProtocolSet set = ((IndexListAdapter) getListAdapter()).getItem(position);
        startDownload(set, false);
    }

    @Override
    public void onPause() {
        Util.logCaller();
        super.onPause();
        // Clearing the current activity keeps code that reads Util.getCurrentActivity, such as
        // DownloadManager's dialog creation, from using this activity while it is paused; onResume
        // sets it again.
        Util.setCurrentActivity(null);
    }

    @Override
    public void onResume() {
        Util.logCaller();
        super.onResume();
        Util.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer added in onCreate; left registered, the resolver would keep
        // this activity reachable after it is destroyed.
        getContentResolver().unregisterContentObserver(rotationObserver);
        super.onDestroy();
    }
}
