/*
 * Builds an app manifest from a parsed key-value root map by copying the version fields and
 * delegating each nested section to a Util builder. Absent keys leave numeric fields at zero and
 * strings null. The file and icon maps are replaced by empty maps when their builder returns null,
 * but protocols, groups, contacts and alerts keep whatever their builder or cast yields.
 * Construction also picks the group marked as main and reports a fatal error when none is flagged.
 */
package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

public class AppManifest {
    int versionCode;
    int osVersion;
    String restrictedMD5;

    HashMap<String, CachedFile> files;
    HashMap<String, CachedFile> icons;
    HashMap<Integer, Protocol> protocols;
    HashMap<Integer, ContentGroup> groups;
    ContentGroup mainGroup;
    ArrayList<ProtocolEntry> contacts;
    ArrayList<String> alerts;
    ArrayList<HashMap<String, Object>> receiptAcknowledgements;
    String receiptAckText;

    AppManifest(HashMap<String, Object> root) {
        //<editor-fold desc="AppManifest(HashMap<String, Object> root)">
        if (root.get("versionCodeAndroid") != null) {
            this.versionCode = (int) root.get("versionCodeAndroid");
        }

        if (root.get("OSAndroid") != null) {
            this.osVersion = (int) root.get("OSAndroid");
        }

        if (root.get("restrictedMD5") != null) {
            this.restrictedMD5 = (String) root.get("restrictedMD5");
        }

        this.files = Util.buildFileMap((HashMap<String, HashMap<String, Object>>) root.get("files"));
        if (files == null) files = new HashMap<>();

        this.icons = Util.buildFileMap((HashMap<String, HashMap<String, Object>>) root.get("icons"));
        if (icons == null) icons = new HashMap<>();

        this.protocols = Util.buildProtocolMap((HashMap<String, HashMap<String, Object>>) root.get("protocols"));

        // The loop below dereferences this map directly, so the groups section must produce a
        // non-null map.
        this.groups = Util.buildGroupMap((HashMap<String, HashMap<String, Object>>) root.get("groups"));

        // Set the main group variable, used as the default when switching protocols
        for (ContentGroup cGroup : groups.values()) {
            if (cGroup.isMain) {
                mainGroup = cGroup;
            }
        }
        if (mainGroup == null) {
            Util.reportFatalError("null main group");
        }

        this.contacts = Util.buildOrderedList((HashMap<String, HashMap<String, Object>>) root.get("contacts"));

        this.alerts = (ArrayList<String>) root.get("alerts");

        this.receiptAcknowledgements = (ArrayList<HashMap<String, Object>>) root.get("receiptAcknowledgementInfo");
        this.receiptAckText = (String) root.get("receiptAckText");

        //</editor-fold>
    }
}
