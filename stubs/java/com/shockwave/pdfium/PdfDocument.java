// A stand-in for the pdfium-android library's PdfDocument (com.shockwave.pdfium), whose real
// package ships only native code that cannot run here. It holds what PdfiumCore read from the file.
package com.shockwave.pdfium;

import java.util.HashSet;
import java.util.Set;

public class PdfDocument {

    // Page sizes in points as displayed (rotation applied), by page index
    final int[] pageWidths;
    final int[] pageHeights;
    // Pages opened by PdfiumCore.openPage; sizes and rendering need an opened page
    final Set<Integer> openedPages = new HashSet<>();

    PdfDocument(int[] pageWidths, int[] pageHeights) {
        this.pageWidths = pageWidths;
        this.pageHeights = pageHeights;
    }
}
