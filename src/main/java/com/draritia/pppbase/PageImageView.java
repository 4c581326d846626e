/*
 * An image view for one page that also carries its index, its minimum pixel size and its page size
 * in points.
 */
package com.draritia.pppbase;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class PageImageView extends AppCompatImageView {

    public int minWidth;
    public int minHeight;
    public int pageIndex;
    public int pageWidthPoints;
    public int pageHeightPoints;

    public PageImageView(Context context) {
        super(context);
    }

    /**
     * The copy takes only these numeric fields and reapplies the minimum size to the new view; the
     * drawable and other view state are not copied.
     */
    public PageImageView(PageImageView that) {
        this(that.getContext());
        minWidth=that.minWidth;
        minHeight=that.minHeight;
        pageIndex=that.pageIndex;
        setMinimumWidth(minWidth);
        setMinimumHeight(minHeight);
        pageWidthPoints=that.pageWidthPoints;
        pageHeightPoints=that.pageHeightPoints;
    }
}
