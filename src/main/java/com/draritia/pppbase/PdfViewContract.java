package com.draritia.pppbase;

/**
 * Common calls the tab host makes on its content fragments.
 */
public interface PdfViewContract {

    //Sets the navigation tag used when showing further fragments
    void setNavTag (String tag);
    //Checks whether the current selection can be displayed
    boolean isSelectionValid();

    void onReset();
}
