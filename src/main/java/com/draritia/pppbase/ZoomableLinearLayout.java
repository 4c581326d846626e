package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical layout of page views (PageImageView) that the user pans and pinch-zooms. One matrix
 * maps the laid-out pages onto the screen. After each change the listener hears the matrix and
 * the visible pages; a single tap is handed over in the tapped page's own coordinates.
 */
public class ZoomableLinearLayout extends LinearLayout {

    public interface MatrixChangedListener {
        void onMatrixChanged(Matrix matrix, int firstVisiblePage, int lastVisiblePage);
    }

    public interface SingleTapListener {
        void onSingleTap(PointF pointOnPage, int pageIndex);
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    // Page to bring to the top once laid out, or -1 for none
    public int pendingScrollIndex = -1;

    private final Matrix matrix = new Matrix();
    private float scaleFactor = 1f;
    private MatrixChangedListener matrixChangedListener;
    private SingleTapListener singleTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableLinearLayout(Context context) {
        this(context, null);
    }

    public ZoomableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scaleFactor * detector.getScaleFactor()));
                float change = newScale / scaleFactor;
                scaleFactor = newScale;
                matrix.postScale(change, change, detector.getFocusX(), detector.getFocusY());
                onMatrixMoved();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress())
                    return false;
                matrix.postTranslate(-distanceX, -distanceY);
                onMatrixMoved();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnMatrixChangedListener(MatrixChangedListener listener) {
        matrixChangedListener = listener;
    }

    public void setOnSingleTapListener(SingleTapListener listener) {
        singleTapListener = listener;
    }

    public float[] getMatrixValues() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Restores a saved matrix. It is fitted to the pages and reported at the next layout of a new
     * frame.
     */
    public void setMatrixValues(float[] values, float scaleFactor) {
        matrix.setValues(values);
        this.scaleFactor = scaleFactor;
        invalidate();
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /** Puts a page view in place of the one at index. */
    public void replaceView(View view, int index) {
        removeViewAt(index);
        addView(view, index);
    }

    /**
     * Tells the listener the matrix and the first and last page that show on screen. With no page
     * on screen it reports first 0 and last -1.
     */
    public void notifyVisiblePages() {
        if (matrixChangedListener == null)
            return;
        int first = -1;
        int last = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float[] edges = new float[] {0, child.getTop(), 0, child.getBottom()};
            matrix.mapPoints(edges);
            if (edges[3] > 0 && edges[1] < getHeight()) {
                if (first < 0)
                    first = i;
                last = i;
            }
        }
        if (first < 0)
            first = 0;
        matrixChangedListener.onMatrixChanged(matrix, first, last);
    }

    /** Each page view is measured at its minimum size, which the page's proportions set. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child.getMinimumWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getMinimumHeight(), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A replaced page view keeps the frame, so what shows changes only with a new frame or a
        // pending scroll.
        if (pendingScrollIndex >= 0 && pendingScrollIndex < getChildCount()) {
            matrix.setScale(scaleFactor, scaleFactor);
            matrix.postTranslate(0, -getChildAt(pendingScrollIndex).getTop() * scaleFactor);
            pendingScrollIndex = -1;
        } else if (!changed) {
            return;
        }
        onMatrixMoved();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void onMatrixMoved() {
        keepInBounds();
        invalidate();
        notifyVisiblePages();
    }

    /** Keeps the pages covering the view: no gap at the left or top, none at the right or bottom. */
    private void keepInBounds() {
        float contentWidth = 0;
        float contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth = Math.max(contentWidth, getChildAt(i).getRight());
            contentHeight = Math.max(contentHeight, getChildAt(i).getBottom());
        }
        float[] values = getMatrixValues();
        float minX = Math.min(0, getWidth() - contentWidth * values[Matrix.MSCALE_X]);
        float minY = Math.min(0, getHeight() - contentHeight * values[Matrix.MSCALE_Y]);
        float x = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
        float y = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
        matrix.postTranslate(x - values[Matrix.MTRANS_X], y - values[Matrix.MTRANS_Y]);
    }

    /**
     * Hands a tap on a page to the listener in that page's own coordinates: points, x from the
     * left and y up from the bottom edge, the space of the page's link rects.
     */
    private void handleTap(float x, float y) {
        if (singleTapListener == null)
            return;
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = new float[] {x, y};
        inverse.mapPoints(point);
        for (int i = 0; i < getChildCount(); i++) {
            PageImageView page = (PageImageView) getChildAt(i);
            if (point[0] >= page.getLeft() && point[0] < page.getRight() && point[1] >= page.getTop() && point[1] < page.getBottom()) {
                float pageX = (point[0] - page.getLeft()) * page.pageWidthPoints / page.getWidth();
                float pageY = page.pageHeightPoints - (point[1] - page.getTop()) * page.pageHeightPoints / page.getHeight();
                singleTapListener.onSingleTap(new PointF(pageX, pageY), i);
                return;
            }
        }
    }
}
