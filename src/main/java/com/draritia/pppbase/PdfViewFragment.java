/*
 * Shows one PDF protocol as a vertical stack of page image views inside a zoomable layout,
 * rendering pages with Pdfium on a single background thread. onViewCreated opens the file, reads
 * each page's rotation and boxes with iText, then setupPageViews sizes the views and picks render
 * DPIs from free heap before renderInitialPages fills the first pages. Each matrix change cancels
 * queued work and schedules a focused render for every visible page and a low-DPI or clearing
 * render for the rest. Tasks hand their drawables to the UI thread and block until these are
 * applied, sharing pageStates, spareBitmap and poorDpi, which drops to 0 once memory runs out.
 * Taps are matched against cached link rectangles to open another protocol, a chapter or a URL.
 */
package com.draritia.pppbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PdfViewFragment extends Fragment implements PdfViewContract, ZoomableLinearLayout.MatrixChangedListener, ZoomableLinearLayout.SingleTapListener {

	static {
		// Runs once when the class loads and puts the BouncyCastle provider first, so JCA lookups
		// anywhere in the process prefer it.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Set in onViewCreated together with protocol; both stay null until then, which
	 * isSelectionValid checks.
	 */
	public ProtocolSet protocolSet = null;
	public Protocol protocol = null;

	// PDF Viewer
	private PdfiumCore pdfium;
	private ZoomableLinearLayout pageView;
	private PdfDocument pdfDocument;
	private ParcelFileDescriptor fileDescriptor;
	/**
	 * One entry per page, indexed the same as pageView's children; created in onViewCreated and
	 * dropped in onDestroyView.
	 */
	private PageState[] pageStates;
	private final int defaultDpi = 100;
	/**
	 * fullDpi is used for whole-page renders of visible pages, poorDpi for pages out of view; both
	 * start at the screen density, setupPageViews halves them to fit memory, and poorDpi becomes 0
	 * after an OutOfMemoryError, meaning off-screen pages are cleared rather than drawn.
	 */
	private int fullDpi;
	private int poorDpi;
	/**
	 * Single-threaded, so render tasks never run at the same time as each other.
	 */
	ScheduledExecutorService executor;
	/**
	 * Futures scheduled by onMatrixChanged, cancelled as a group on the next change or on
	 * teardown.
	 */
	ArrayList<ScheduledFuture<?>> pendingTasks;
	/**
	 * At most one released full-page bitmap, kept so renderPageBitmap can reuse its memory instead
	 * of allocating; a newer spare recycles the older one.
	 */
	private Bitmap spareBitmap = null;
	private String tabTag;

	/**
	 * renderedDpi is 0 at first and after a clearing render, poorDpi or fullDpi after a plain
	 * render, and -1 after a focused render or a failed initial render.
	 */
	private class PageState {
		int rotation = 0;
		int renderedDpi = 0;
		int pageIndex = -1;
		Rectangle mediaBox;
		Rectangle cropBox;
		Bitmap poorBitmap = null;
		Bitmap fullBitmap = null;
		Bitmap focusedBitmap = null;
		/**
		 * Handshake flag between the render thread and the UI runnable that applies its result.
		 */
		boolean busy;
	}

	/**
	 * Renders a page that is out of view at a low DPI, or clears it when dpi is 0, and frees the
	 * page's larger bitmaps once the new image is shown.
	 */
	private class PoorRenderTask implements Runnable {
		int dpi;
		int pageIndex;
		PoorRenderTask(int _pageIndex, int _dpi) {
			dpi = _dpi;
			pageIndex = _pageIndex;
		}
		public void run() {
			final PageImageView view = (PageImageView) pageView.getChildAt(pageIndex);
			final PageState page = pageStates[pageIndex];
			Util.logDebug("Running unfocused page " + pageIndex + ", renderedDpi = " + page.renderedDpi);

			// A page never rendered still has renderedDpi 0, so a clearing task for it returns
			// here without touching the view.
			if (page.renderedDpi == dpi) {
				// We are already rendered at that low a DPI, don't need to do anything.
				return;
			}

			final Drawable drawable;
			Bitmap bitmap;
			if (dpi == 0) {
				drawable = new ColorDrawable(Color.TRANSPARENT);
			} else {
				// When poorDpi is, say, 105 and the page already holds a 105 DPI bitmap, that
				// bitmap is shown again instead of being rendered anew.
				if (dpi == poorDpi && page.poorBitmap != null) {
					Util.logDebug("Page " + pageIndex + ": Using renderBitmapPoor");
					bitmap = page.poorBitmap;
				} else {
					bitmap = renderPage(pageIndex, dpi);
					if (bitmap == null) {
						Util.logError("Received null bitmap from rendering unfocused. Please report this.");
						return;
					}
					if (dpi == poorDpi) {
						page.poorBitmap = bitmap;
					} else {
						// A bitmap at any other DPI is shown but not cached, so only the drawable
						// holds it.
						Util.logDebug("Unexpected request for " + dpi + " DPI when _poorDpi is " + poorDpi);
					}
				}
				drawable = new BitmapDrawable(getResources(), bitmap);
			}

			// Rendering might take a very long time. Check if we've been cancelled
			// now, skipping pointless UI operations if so
			if (executor.isShutdown()) {
				Util.logDebug("ExecutorService has been shut down.");
				return;
			}

			Runnable mainRunnable = new Runnable() {
				public void run() {
					Util.logDebug("Setting poorDpi " + poorDpi + " drawable for page " + pageIndex);
					// A new PageImageView built from the current one is swapped into the same
					// index instead of changing the old view's drawable.
					PageImageView mview = new PageImageView(view);
					mview.setImageDrawable(drawable);
					pageView.replaceView(mview, pageIndex);

					// The focused strip is no longer displayed, so it is recycled; the full bitmap
					// becomes the spare, recycling any earlier spare first.
					if (page.focusedBitmap != null) {
						Util.logDebug("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(), "%.2f", page.focusedBitmap.getAllocationByteCount() / 1024f / 1024f) + "MB");
						page.focusedBitmap.recycle();
						page.focusedBitmap = null;
					}
					if (page.fullBitmap != null) {
						if (spareBitmap != null) {
							spareBitmap.recycle();
						}
						Util.logDebug("Recycling page " + pageIndex + " full bitmap to spare");
						spareBitmap = page.fullBitmap;
						page.fullBitmap = null;
					}
					// Clearing also frees the poor bitmap and asks for a collection to return the
					// memory quickly.
					if (drawable instanceof ColorDrawable) {
						if (page.poorBitmap != null) {
							page.poorBitmap.recycle();
							page.poorBitmap = null;
						}
						Runtime.getRuntime().gc();
					}

					// Inside the runnable, this is mainRunnable itself, the same monitor the
					// render thread waits on.
					synchronized (this) {
						page.busy = false;
						this.notify();
					}

				}
			};

			// The worker marks the page busy, posts the runnable and waits until the UI thread
			// clears the flag, so the next task cannot change this page's bitmaps while the UI is
			// still applying them; shutdownNow interrupts the wait and ends it early.
			try {
				synchronized (mainRunnable) {
					page.busy = true;
					Util.getMainActivity().runOnUiThread(mainRunnable);
					while (page.busy) mainRunnable.wait();
				}
			}
			catch (InterruptedException ignored) {}

			// Recorded even after an interrupted wait, so a later request for the same DPI is
			// skipped.
			page.renderedDpi = dpi;
		}
	}

	/**
	 * Renders a visible page for the current zoom as two layers: a whole-page bitmap at fullDpi
	 * below, and above it a bitmap at screen density covering only the page strip now on screen.
	 */
	private class PageRenderTask implements Runnable {
		Matrix matrix;
		int pageIndex;
		float[] clipRect;
		float[] pageRect;
		float[] insetRect;

		PageRenderTask(int _pageIndex, Matrix _matrix, float[] _clipRect, float[] _pageRect, float[] _insetRect) {
			matrix = _matrix;
			pageIndex = _pageIndex;
			clipRect = _clipRect;
			pageRect = _pageRect;
			insetRect = _insetRect;
		}

		public void run() {
			Util.logDebug("Page " + pageIndex + " running...");
			final PageState page = pageStates[pageIndex];
			final PageImageView view = (PageImageView) pageView.getChildAt(pageIndex);
			final BitmapDrawable drawables[] = new BitmapDrawable[2];

			Bitmap renderBitmapFull;

			final int fullRenderDpi = ProtocolStore.getInstance().screenDensity;
			// When both DPIs are equal the cached poor bitmap serves as the full one, so a page is
			// not rendered twice at the same size.
			if (fullDpi == poorDpi && page.poorBitmap != null) {
				renderBitmapFull = page.poorBitmap;
			} else {
				renderBitmapFull = page.fullBitmap;
				if (renderBitmapFull == null) {
					try {
						renderBitmapFull = renderPage(pageIndex, fullDpi);
					} catch (OutOfMemoryError e) {
						Util.logDebug("Ran out of memory during rendering. Ceasing off-screen rendering.");
						if (poorDpi != 0) {
							poorDpi = 0;
							submitPoorRenders(true);
						}
						renderBitmapFull = null;
					}
					if (renderBitmapFull == null) {
						return;
					}
					if (fullDpi == poorDpi) {
						page.poorBitmap = renderBitmapFull;
					} else {
						page.fullBitmap = renderBitmapFull;
					}
				}
			}

			drawables[0] = new BitmapDrawable(getResources(), renderBitmapFull);

			// Starts as the full bitmap, so when the focused render fails for memory both layers
			// show the full bitmap; a null result means the page has left the screen.
			Bitmap renderBitmapFocused = renderBitmapFull;
			try {
				renderBitmapFocused = renderPageSafely(pageIndex, fullRenderDpi, matrix);
			} catch (OutOfMemoryError e) {
				Util.logDebug("Ran out of memory during rendering. Ceasing off-screen rendering.");
				if (poorDpi != 0) {
					poorDpi = 0;
					submitPoorRenders(true);
				}
			}
			if (renderBitmapFocused == null) {
				return;
			}
			drawables[1] = new BitmapDrawable(getResources(), renderBitmapFocused);

			// Rendering might take a very long time. Check if we've been cancelled
			// now, skipping pointless UI operations if so
			if (executor.isShutdown()) {
				Util.logDebug("ExecutorService has been shut down.");
				return;
			}

			final LayerDrawable layers = new LayerDrawable(drawables);

			Runnable mainRunnable = new Runnable() {
				public void run() {
					// pageRect is the page's size under the zoom matrix with its origin at 0,0,
					// and the inset pushes the focused layer down to the visible strip inside it.
					drawables[0].setBounds((int)pageRect[0], (int)pageRect[1], (int)pageRect[2], (int)pageRect[3]);
					layers.setLayerInset(1, (int)insetRect[0], (int)insetRect[1], (int)insetRect[2], (int)insetRect[3]);

					// Applies the result only if the view's matrix still equals the one this task
					// rendered for; otherwise a newer task is already queued, and this bitmap is
					// thrown away.
					float[] checkMatrixValues = new float[9];
					matrix.getValues(checkMatrixValues);
					if (Arrays.equals(checkMatrixValues, pageView.getMatrixValues())) {
						Util.logDebug("Setting drawable for page " + pageIndex + ".");
						view.setImageDrawable(layers);
						pageView.invalidate();
						if (page.focusedBitmap != null) {
							Util.logDebug("calling recycle on renderedBitmapFocused of size " + String.format(Locale.getDefault(), "%.2f", page.focusedBitmap.getAllocationByteCount() / 1024f / 1024f) + "MB");
							page.focusedBitmap.recycle();
							page.focusedBitmap = null;
						}
						// The page holds one focused bitmap at a time. The previous one is
						// recycled before it is replaced.
						// A focused render that ran out of memory shows the cached full bitmap,
						// which stays owned by the page.
						if (drawables[1].getBitmap() != drawables[0].getBitmap())
							page.focusedBitmap = drawables[1].getBitmap();
					} else {
						Util.logDebug("Not setting drawable for page " + pageIndex + " due to matrix mismatch.");
						// Recycled only when it is a separate focused bitmap, because the full
						// bitmap belongs to the page.
						if (drawables[1].getBitmap() != drawables[0].getBitmap())
							drawables[1].getBitmap().recycle();
					}

					synchronized (this) {
						page.busy = false;
						this.notify();
					}
				}
			};

			try {
				synchronized (mainRunnable) {
					page.busy = true;
					Util.getMainActivity().runOnUiThread(mainRunnable);
					while (page.busy) mainRunnable.wait();
				}
			}
			catch (InterruptedException ignored) {}

			// -1 matches no real DPI, so any later low-DPI request for this page runs again.
			page.renderedDpi = -1;
		}
	}

	/**
	 * Parses a link string of four numbers split by braces and commas as x, y, width and height in
	 * PDF points, then converts it into the page's rotated space measured from the crop box. Fewer
	 * than four tokens throws NoSuchElementException and a non-number throws
	 * NumberFormatException.
	 */
	private RectF parseRect(String _rect, PageState page) {
		StringTokenizer st = new StringTokenizer(_rect, "{},");

		Rectangle mBox = page.cropBox;
		float rectPos[] = new float[]
				{Float.parseFloat(st.nextToken()),
						Float.parseFloat(st.nextToken()),
						Float.parseFloat(st.nextToken()),
						Float.parseFloat(st.nextToken())};

		// Translate the link rectangle into the page's rotated coordinate space
		float ppts[] = new float[] {rectPos[0], rectPos[1], rectPos[2], rectPos[3]};
		// With rotation 0 and a crop box at left 10, bottom 20, "{110,220,50,30}" gives 100, 200,
		// 50, 30 and finally RectF(100, 200, 149, 229).
		if (page.rotation == 0) {
			ppts[0] = rectPos[0] - mBox.getLeft();
			ppts[1] = rectPos[1] - mBox.getBottom();
		} else if (page.rotation == 90) {
			ppts[0] = rectPos[1] - mBox.getBottom();
			ppts[1] = mBox.getRight() - rectPos[0];
			ppts[2] = rectPos[3];
			ppts[3] = -rectPos[2];
		} else if (page.rotation == 180) {
			ppts[0] = mBox.getRight() - rectPos[0];
			ppts[1] = mBox.getTop() - rectPos[1];
			ppts[2] = -rectPos[2];
			ppts[3] = -rectPos[3];
		} else if (page.rotation == 270) {
			ppts[0] = mBox.getTop() - rectPos[1];
			ppts[1] = rectPos[0] - mBox.getLeft();
			ppts[2] = -rectPos[3];
			ppts[3] = rectPos[2];
		} else {
			Util.logError("Invalid rotation for page " + page.pageIndex + ": " + page.rotation);
			ppts[0] = rectPos[0] - mBox.getLeft();
			ppts[1] = rectPos[1] - mBox.getBottom();
		}

		// Rotation can flip an extent negative; the origin moves back by that amount and the
		// extent turns positive, so the RectF is always ordered.
		if (ppts[2] < 0) {
			ppts[0] += ppts[2];
			ppts[2] = -ppts[2];
		}
		if (ppts[3] < 0) {
			ppts[1] += ppts[3];
			ppts[3] = -ppts[3];
		}
		// The -1 makes right and bottom the last covered unit instead of one past it.
		return new RectF(ppts[0], ppts[1], ppts[0] + ppts[2] - 1, ppts[1] + ppts[3] - 1);
	}

	/**
	 * Draws a 5 by 5 grid of lines at the edges and quarter marks, coloured by page index:
	 * unfocused page 0 gets argb(255, 255, 0, 0) and page 1 argb(255, 0, 0, 255), while focused
	 * page 0 gets argb(255, 255, 192, 192).
	 */
	private void drawDebugGrid(Bitmap bitmap, int pageIndex, boolean focused) {
		int color;
		if (focused) {
			color = Color.argb(255, ((pageIndex+1)*255) % 510 + (pageIndex*192 % (256 + 128)), 192, (pageIndex*255) % 510 + ((pageIndex+1)*192 % (256 + 128)));
		} else {
			color = Color.argb(255, ((pageIndex+1)*255) % 510, 0, (pageIndex*255) % 510);
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(5f);

		canvas.drawLine(0, 0, 0, height, paint);
		canvas.drawLine(width/4, 0, width/4, height, paint);
		canvas.drawLine(width/2, 0, width/2, height, paint);
		canvas.drawLine(width*3/4, 0, width*3/4, height, paint);
		canvas.drawLine(width, 0, width, height, paint);

		canvas.drawLine(0, 0, width, 0, paint);
		canvas.drawLine(0, height/4, width, height/4, paint);
		canvas.drawLine(0, height/2, width, height/2, paint);
		canvas.drawLine(0, height*3/4, width, height*3/4, paint);
		canvas.drawLine(0, height, width, height, paint);
	}

	/**
	 * Debug overlay: each link box is flipped from PDF's bottom-up y axis to the bitmap's top-down
	 * axis using the page height, mapped through the render matrix and filled in translucent
	 * yellow.
	 */
	private void drawLinkBoxes(Bitmap bitmap, int pageIndex, Matrix matrix) {
		CachedFile cachedFile = protocolSet.protocolData.files.get(protocol.fileName);
		if (cachedFile.links == null) return;

		float pageHeight = pdfium.getPageHeightPoint(pdfDocument, pageIndex);

		// Links are stored per page, so cachedFile.links.get(pageIndex) is this page's list.
		for (HashMap<String,Object> link : cachedFile.links.get(pageIndex)) {
			RectF rect = parseRect((String) link.get("rect"), pageStates[pageIndex]);

			float left = rect.left;
			float top = rect.top;
			float width = rect.width();
			float height = rect.height();

			float renderPos[] = new float[4];
			matrix.mapPoints(renderPos, new float[] {left, pageHeight - top, left + width - 1, pageHeight - (top + height - 1)});
			RectF renderedBox = new RectF(renderPos[0], renderPos[1], renderPos[2], renderPos[3]);

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(64, 255, 255, 0));

			canvas.drawRect(renderedBox, paint);
		}
	}

	/**
	 * Whole-page render with no zoom matrix, so it never returns null for being off-screen.
	 */
	private Bitmap renderPage(int pageIdx, int dpi) {
		return renderPageSafely(pageIdx, dpi, null);
	}

	/**
	 * The page is opened before every render; errors are logged and rethrown so each caller
	 * decides how to handle memory failures.
	 */
	private Bitmap renderPageSafely(int pageIdx, int dpi, Matrix matrix) {
		pdfium.openPage(pdfDocument, pageIdx);
		try {
			return renderPageBitmap(pageIdx, dpi, matrix);
		} catch (OutOfMemoryError e) {
			Util.logDebug("Ran out of memory rendering page " + pageIdx);
			throw e;
		} catch (Exception e) {
			Util.logDebug(e.toString());
			Util.logDebug(e.getMessage());
			Util.logDebug("Failed to render page " + pageIdx + " due to unexpected exception.");
			throw e;
		}
	}

	/**
	 * Renders pages 0 to 2 at fullDpi and the rest at poorDpi, storing each bitmap in its
	 * PageState. When both DPIs are equal, the first branch stores every bitmap as poorBitmap. The
	 * first OutOfMemoryError blanks that page, sets poorDpi to 0, clears other pages, queues a
	 * warning and stops.
	 */
	private void renderInitialPages() {
		Util.logDebug("Rendering initial pages.");
		int pageCount = pdfium.getPageCount(pdfDocument);
		// Measured once before the loop and used only in the warning text.
		final long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		for (int i = 0; i < pageCount; i++) {
			if (executor.isShutdown()) return;
			final PageState page = pageStates[i];
			final boolean focused = (i <= 2);
			int dpi = fullDpi;
			if (!focused) {
				dpi = poorDpi;
			}
			final PageImageView view = (PageImageView) pageView.getChildAt(i);
			try {
				final Bitmap bitmap = renderPage(i, dpi);
				Util.logDebug("bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", bitmap.getAllocationByteCount() / 1024f / 1024f) + "MB");
				Util.getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The fragment may have been detached by the time the UI thread runs this.
						if (isAdded()) {
							view.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
						}
					}
				});
				page.renderedDpi = dpi;
				if (dpi == poorDpi) {
					page.poorBitmap = bitmap;
				} else if (dpi == fullDpi) {
					page.fullBitmap = bitmap;
				} else {
					Util.logError("Unexpected DPI in renderInitialPages: " + dpi);
				}
			} catch (OutOfMemoryError e) {
				Util.getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							view.setImageResource(android.R.color.transparent);
						}
					}
				});
				page.renderedDpi = -1;
				if (page.poorBitmap != null) {
					page.poorBitmap.recycle();
					page.poorBitmap = null;
				}
				poorDpi = 0;
				submitPoorRenders(false);
				Util.queueDialogMessage(R.string.memoryLimitedSubject, Util.getFormattedString(R.string.memoryLimited, protocolSet.display, protocol.title, availableMemory / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()), protocolSet.protocolId, true, false, true, false);
				return;
			}
		}
		Util.logDebug("Done rendering initial pages.");
	}

	/**
	 * Computes a bitmap size from the screen's short side and the page's aspect, then either
	 * renders the whole page at dpi or, given a zoom matrix, only the strip currently on screen at
	 * screen size. Example: short side 1080, screen density 420 and a 612 by 792 point page give
	 * scaleFactor about 2.571; at dpi 210 the bitmap is 540 by 698.
	 */
	private Bitmap renderPageBitmap(int pageIdx, int dpi, Matrix matrix) {
		PageImageView pageImage = (PageImageView) pageView.getChildAt(pageIdx);
		int mWidth = Util.getScreenMinDimension();
		float mWidthPts = pdfium.getPageWidthPoint(pdfDocument, pageIdx);
		float mHeightPts = pdfium.getPageHeightPoint(pdfDocument, pageIdx);
		float aspect = mHeightPts / mWidthPts;
		int mHeight = (int) (mWidth * aspect);
		float scaleFactor = (float) mWidth / ProtocolStore.getInstance().screenDensity;
		int yOffset = 0;

		Matrix matrixScaled = new Matrix();
		// Maps page points to pixels at screen width before any zoom is applied.
		matrixScaled.postScale(mWidth / mWidthPts, mHeight / mHeightPts);

		Bitmap bitmapFocused = null;
		if (matrix != null) {
			// Adjust matrix so it applies to the correct spot on the bitmap,
			// then extract our focused region using this translation
			matrixScaled.postTranslate(0, pageImage.getTop());

			matrixScaled.postConcat(matrix);

			float[] viewportRect = new float[] {0, pageImage.getTop(), 0, pageImage.getBottom()};
			matrix.mapPoints(viewportRect);
			// The page's mapped top and bottom are clamped to the viewport; e.g. mapped -300 and
			// 2494 in a 2000 pixel view give a 2000 row strip and a shift up of 0, while mapped
			// 500 and 3300 give 1500 rows shifted up by 500.
			int nTop = Math.max(0, (int) viewportRect[1]);
			int nBottom = Math.min(pageView.getHeight(), (int) viewportRect[3]);

			if (nTop < nBottom) {
				bitmapFocused = Bitmap.createBitmap(pageView.getWidth(), nBottom - nTop, Bitmap.Config.ARGB_8888);
				Util.logDebug("Page " + pageIdx + " created a focused bitmap of size " + bitmapFocused.getWidth() + ", " + bitmapFocused.getHeight() + " ( " + String.format(Locale.getDefault(), "%.2f", bitmapFocused.getAllocationByteCount() / 1024f / 1024f) + "MB)");
				yOffset = -nTop;
				matrixScaled.postTranslate(0, yOffset);

				// Clear the region that gets cut off on the sides
				bitmapFocused.eraseColor(Color.WHITE);
			} else {
				Util.logDebug("Page " + pageIdx + " is already off-screen. Cancelling rendering: " + nTop + ", " + nBottom);
				return null;
			}
		}


		if (dpi != getResources().getDisplayMetrics().densityDpi) {
			mWidth = (int) (scaleFactor * dpi);
			mHeight = (int) (mWidth * aspect);
		}

		boolean useFocused = (bitmapFocused != null);

		// A spare is reused only for whole-page renders; reconfigure fails with
		// IllegalArgumentException when the new size needs more bytes than the spare holds, and a
		// new bitmap is allocated instead.
		if (bitmapFocused == null && spareBitmap != null) {
			spareBitmap.eraseColor(Color.WHITE);
			if (spareBitmap.getWidth() == mWidth && spareBitmap.getHeight() == mHeight) {
				bitmapFocused = spareBitmap;
				spareBitmap = null;
				Util.logDebug("Page " + pageIdx + ": Using DPI " + dpi + ", utilizing spare bitmap.");
			} else {
				try {
					spareBitmap.reconfigure(mWidth, mHeight, Bitmap.Config.ARGB_8888);
					bitmapFocused = spareBitmap;
					spareBitmap = null;
					Util.logDebug("Page " + pageIdx + ": Using DPI " + dpi + ", utilizing reconfigured spare bitmap.");
				} catch (IllegalArgumentException e) {
					// Fall back to allocating a new bitmap.
					Util.logDebug("Unable to reconfigure spare.");
				}
			}
		}

		if (bitmapFocused == null) {
			bitmapFocused = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Util.logDebug("Page " + pageIdx + ": Using DPI " + dpi + ", bitmap allocated size is " + String.format(Locale.getDefault(), "%.2f", bitmapFocused.getAllocationByteCount() / 1024f / 1024f) + "MB");
		}

		// For a whole-page render pdfium fills the bitmap; with a matrix, the page corners mapped
		// through matrixScaled give where the page lands and how large it is, which can extend
		// past the strip's edges.
		float[] focusedDims = new float[] {0, 0, mWidth, mHeight};
		float[] pageDims = new float[] {0, 0, mWidthPts, mHeightPts};
		if (matrix != null) {
			matrixScaled.mapPoints(focusedDims, pageDims);
		}

		int boxWidth = (int)(focusedDims[2] - focusedDims[0]);
		int boxHeight = (int)(focusedDims[3] - focusedDims[1]);

		// The final true asks pdfium to draw annotations. The document is then closed and
		// reopened, so later calls use a new handle; renderPageSafely opens the page again before
		// each render.
		pdfium.renderPageBitmap(pdfDocument, bitmapFocused, pageIdx, (int) focusedDims[0], (int) focusedDims[1], boxWidth, boxHeight, true);
		openDocument();

		if (Util.isDebugDebugMode()) {
			drawLinkBoxes(bitmapFocused, pageIdx, matrixScaled);
		}
		if (ProtocolStore.getInstance().showGridlines) {
			drawDebugGrid(bitmapFocused, pageIdx, useFocused);
		}

		return bitmapFocused;
	}

	/**
	 * Any failure is reported and leaves pdfDocument as whatever newDocument last produced, or
	 * null.
	 */
	private void openDocument() {
		closeDocument();
		try {
			fileDescriptor = ParcelFileDescriptor.open(Util.getStorageFile(protocolSet.getDataPath() + protocol.fileName, protocolSet.storageLocation), ParcelFileDescriptor.MODE_READ_ONLY);
			pdfDocument = pdfium.newDocument(fileDescriptor);
		} catch (Exception e) {
			Util.reportException(e);
		}
	}

	private void closeDocument() {
		pdfium.closeDocument(pdfDocument);
		pdfDocument = null;
		try {
			fileDescriptor.close();
			fileDescriptor = null;
		} catch (Exception e) {
			Util.reportException(e);
		}
	}

	/**
	 * Sizes one view per page at the screen's short side and chooses DPIs so the bitmaps fit in
	 * free heap. A 612 by 792 point page at 1080 pixels wide is 1397 tall, needing 1080 × 1397 × 4
	 * = 6,035,040 bytes.
	 */
	private void setupPageViews() {
		int pageCount = pdfium.getPageCount(pdfDocument);
		int totalSize = 0;
		int maxPageSize = 0;
		int widthPixels = Util.getScreenMinDimension();

		Util.logDebug("MemoryClass is " + Util.getActivityManager().getMemoryClass());
		Util.logDebug("LargeMemoryClass is " + Util.getActivityManager().getLargeMemoryClass());
		Runtime.getRuntime().gc();
		long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		Util.logDebug("Available memory is " + availableMemory);

		// Both DPIs start at screen density and only ever go down from here.
		fullDpi = poorDpi = ProtocolStore.getInstance().screenDensity;

		for (int i = 0; i < pageCount; i++) {
			pdfium.openPage(pdfDocument, i);
			// The page must be opened before its size in points can be read.
			int heightPixels = (int) (widthPixels * ((float) pdfium.getPageHeightPoint(pdfDocument, i) / (float) pdfium.getPageWidthPoint(pdfDocument, i)));
			int bytesRequired = widthPixels * heightPixels * 4; // 4 bytes for ARGB_8888
			maxPageSize = Math.max(maxPageSize, bytesRequired);
			totalSize += bytesRequired;

			PageImageView pageImage = new PageImageView(Util.getAppContext());
			pageImage.setMinimumWidth(widthPixels);
			pageImage.setMinimumHeight(heightPixels);

			// These fields are read later: minWidth and minHeight by onMatrixChanged, the point
			// sizes when mapping taps and links.
			pageImage.minWidth = widthPixels;
			pageImage.minHeight = heightPixels;
			pageImage.pageHeightPoints = pdfium.getPageHeightPoint(pdfDocument, i);
			pageImage.pageWidthPoints = pdfium.getPageWidthPoint(pdfDocument, i);
			pageImage.pageIndex = i;

			pageView.addView(pageImage);
		}

		int baseUsage = Util.getScreenMinDimension() * Util.getScreenMaxDimension() * 4; // Screen size, 4 bytes for ARGB_8888
		availableMemory -= baseUsage; // This being a critical memory level is fatal - don't forget about it

		// With a 1080 by 2340 screen, baseUsage is 10,108,800 bytes, so the example page needs
		// 30,326,400 + 12,070,080 = 42,396,480 bytes.
		int additionalMemoryRequired = 3 * baseUsage + 2 * maxPageSize; // We will create 2 bitmaps for a focused page rendering; in some cases we will also have a third small bitmap sitting around/being used by the OS/etc

		// If three screen bitmaps do not fit, the executor is shut down and nothing is rendered.
		if (3 * baseUsage > availableMemory) {
			Util.logError(Util.getFormattedString(R.string.memoryLimitedFatal, protocolSet.display, protocol.title, availableMemory / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()));
			executor.shutdown();
			return;
		}

		// Halving DPI quarters each bitmap's area, so maxPageSize drops by 4. The loop ends
		// because maxPageSize shrinks toward 0, and 3 screen bitmaps fit.
		while (additionalMemoryRequired > availableMemory) {
			// Halve the render DPI until we can fit in memory
			fullDpi /= 2;
			// With 40,000,000 bytes free, one halving brings maxPageSize to 1,508,760 and the
			// total to 33,343,920, which fits; fullDpi 420 becomes 210.
			poorDpi /= 2;
			maxPageSize /= 4;
			additionalMemoryRequired = 3 * baseUsage + 2 * maxPageSize;
		}

		if (fullDpi != ProtocolStore.getInstance().screenDensity) {
			Util.queueDialogMessage(R.string.memoryLimitedSubject, Util.getFormattedString(R.string.memoryLimited, protocolSet.display, protocol.title, availableMemory / 1024 / 1024, Util.getActivityManager().getMemoryClass(), Util.getActivityManager().getLargeMemoryClass()), protocolSet.protocolId, true, false, true, false);
		}

		availableMemory -= additionalMemoryRequired;

		// Off-screen pages share what remains: with about 6,656,080 bytes left and twenty pages
		// totalling 120,700,800 bytes, three halvings are needed, taking poorDpi from 210 to 26.
		while (totalSize > availableMemory) {
			poorDpi /= 2;
			totalSize /= 4;
		}
	}

	/**
	 * Cancels pending tasks through onMatrixChanged with a null matrix, then submits clearing
	 * tasks at once for each page not yet at poorDpi. Callers set poorDpi to 0 first, so this
	 * clears every page not already cleared. These tasks are not tracked in pendingTasks, so later
	 * matrix changes do not cancel them.
	 */
	private void submitPoorRenders(boolean refreshViews) {
		if (executor.isShutdown()) {
			Util.logDebug("ExecutorService has been shut down.");
			return;
		}

		onMatrixChanged(null, 0, 0);

		for (int i = 0; i < pageView.getChildCount(); i++)
		{
			if (pageStates[i].renderedDpi != poorDpi) {
				PoorRenderTask task = new PoorRenderTask(i, 0);
				executor.submit(task);
			}
		}

		// PageRenderTask passes true and renderInitialPages passes false.
		if (refreshViews) {
			pageView.notifyVisiblePages();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pdf_view, container, false);
	}

	/**
	 * Creates the executor before anything else, because setupPageViews may shut it down when
	 * memory is too short. The start position comes from a saved matrix in the arguments first,
	 * then a page number, then the saved instance state.
	 */
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		executor = Executors.newSingleThreadScheduledExecutor();
		pendingTasks = new ArrayList<>();

		pageView = view.findViewById(R.id.pdfViewZoomView);
		pageView.setOnMatrixChangedListener(this);
		pageView.setOnSingleTapListener(this);

		final Bundle arguments = getArguments();
		if (arguments == null) {
			Util.logError("PDFViewFragment created without arguments.");
			return;
		}
		// getInt yields 0 when the key is absent.
		Integer uid = arguments.getInt("protocol");
		Util.logDebug("Found extras with protocol " + uid);

		protocolSet = Util.getActiveProtocol();
		if (protocolSet == null) {
			((TabsFragmentActivity)getActivity()).selectTab("Settings");
			return;
		}
		if (protocolSet.protocolData.protocols.get(uid) == null) {
			Util.reportFatalError("Passed protocol UID " + uid + " to new PDFViewFragment but there is no such protocol.");
		}
		protocol = protocolSet.protocolData.protocols.get(uid);

		File fileToDisplay = Util.getStorageFile(protocolSet.getDataPath() + protocol.fileName, protocolSet.storageLocation);

		try {
			pdfium = new PdfiumCore(Util.getAppContext());
			fileDescriptor = ParcelFileDescriptor.open(fileToDisplay, ParcelFileDescriptor.MODE_READ_ONLY);
			pdfDocument = pdfium.newDocument(fileDescriptor);

			PdfReader reader = new PdfReader(fileToDisplay.getAbsolutePath());
			pageStates = new PageState[pdfium.getPageCount(pdfDocument)];
			// iText numbers pages from 1, so page i here is i + 1 there.
			for (int i = 0; i < pdfium.getPageCount(pdfDocument); i++) {
				PageState page = new PageState();
				page.pageIndex = i;
				PdfNumber rotation = reader.getPageN(i + 1).getAsNumber(PdfName.ROTATE);
				if (rotation != null) {
					// Brings any rotation into 0 to 359, e.g. -90 becomes 270 and 450 becomes 90,
					// matching the cases parseRect handles.
					page.rotation = (rotation.intValue() % 360 + 360) % 360;
				}
				page.mediaBox = reader.getBoxSize(i + 1, "media");
				page.cropBox = reader.getBoxSize(i + 1, "crop");
				if (page.cropBox == null) {
					Util.logDebug("CropBox is null, using MediaBox.");
					page.cropBox = page.mediaBox;
				}
				pageStates[i] = page;
			}
			reader.close();
		} catch (Exception e) {
			Util.reportException(e);
			return;
		}

		setupPageViews();

		// The executor has been shut down when memory was too short.
		if (executor.isShutdown()) {
			return;
		}

		executor.submit(new Runnable() {
			@Override
			public void run() {
				renderInitialPages();
			}
		});

		if (arguments.containsKey("matrix")) {
			pageView.setMatrixValues(arguments.getFloatArray("matrix"), arguments.getFloat("scaleFactor"));
		} else if (arguments.containsKey("page")) {
			// The page argument counts from 1; the layout scrolls by index from 0.
			pageView.pendingScrollIndex = arguments.getInt("page") - 1;
		} else if (savedInstanceState != null){
			pageView.setMatrixValues(savedInstanceState.getFloatArray("matrix"), savedInstanceState.getFloat("scaleFactor"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Util.logCaller();
		super.onSaveInstanceState(outState);
		// Read back by onViewCreated when the fragment is recreated.
		outState.putFloatArray("matrix", pageView.getMatrixValues());
		outState.putFloat("scaleFactor", pageView.getScaleFactor());
	}

	@Override
	public void onReset() {
	}

	/**
	 * Stores the zoom in the arguments, so a recreated view restores it ahead of any page
	 * argument. Stops the executor, interrupting a running task's wait, and waits up to five
	 * seconds for it to end before closing the document the tasks render from.
	 */
	@Override
	public void onDestroyView() {
		Bundle arguments = getArguments();
		arguments.putFloatArray("matrix", pageView.getMatrixValues());
		arguments.putFloat("scaleFactor", pageView.getScaleFactor());

		executor.shutdownNow();
		for (ScheduledFuture<?> singleTask : pendingTasks) {
			singleTask.cancel(false);
		}
		pendingTasks.clear();
		try {
			if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
				Util.logDebug("Failed to shut down executor service.");
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		closeDocument();

		Util.logDebug("Removing all views.");
		pageView.removeAllViews();
        pageStates = null;
        spareBitmap = null;
        pdfium = null;
        Runtime.getRuntime().gc();

		super.onDestroyView();
	}

	/**
	 * Called by the layout with the visible page range, and by submitPoorRenders with a null
	 * matrix only to cancel queued work. cancel(false) lets a task already running finish.
	 */
	@Override
	public void onMatrixChanged(Matrix currentMatrix, int minIdx, int maxIdx) {
		if (executor.isShutdown()) {
			Util.logDebug("ExecutorService has been shut down.");
			return;
		}

		// Cancel any outstanding rendering tasks
		for (ScheduledFuture<?> singleTask : pendingTasks) {
			singleTask.cancel(false);
		}
		pendingTasks.clear();

		if (currentMatrix == null) {
			// Page views were refreshed
			return;
		}

		// A copy, so queued tasks keep the values from this call and later compare them with the
		// view's current matrix.
		Matrix matrix = new Matrix(currentMatrix);

		// Selectively re-render pages that aren't in view
		for (int i = 0; i < pageView.getChildCount(); i++) {
			if (i < minIdx || i > maxIdx) {
				if (pageStates[i].renderedDpi != poorDpi) {
					final PoorRenderTask task = new PoorRenderTask(i, poorDpi);
					// The 100 ms delay means quick successive changes cancel these before they
					// run, so only a settled view triggers rendering.
					pendingTasks.add(executor.schedule(task, 100, TimeUnit.MILLISECONDS));
				}
			}
		}

		// Queue renderings for what we need
		for (int i = minIdx; i <= maxIdx; i++) {
			PageImageView view = (PageImageView) pageView.getChildAt(i);

			// Scaling the unzoomed page size and moving it to the origin gives the drawn page
			// size; at zoom 2, a 1080 by 1397 page gives 0, 0, 2160, 2794.
			float[] unscaledPageSize = new float[] {0,  0, view.minWidth, view.minHeight};
			float[] pageRect = new float[4];
			matrix.mapPoints(pageRect, unscaledPageSize);
			pageRect[2] -= pageRect[0];
			pageRect[0] = 0;
			pageRect[3] -= pageRect[1];
			pageRect[1] = 0;

			float[] viewportRect = new float[] {0, view.getTop(), view.getRight(), view.getBottom()};
			float[] intersectRect = new float[4];
			matrix.mapPoints(intersectRect, viewportRect);
			float[] clipRect = new float[] {0, Math.max(0, intersectRect[1]), pageView.getWidth(), Math.min(pageView.getHeight(), intersectRect[3])};

			// Insets are how far the visible strip lies inside the mapped page on each side; a
			// page mapped from -300 to 2494 in a 2000 pixel view gets a top inset of 300 and a
			// bottom inset of 494.
			float[] insetRect = new float[] {clipRect[0] - intersectRect[0], clipRect[1] - intersectRect[1], intersectRect[2] - clipRect[2], intersectRect[3] - clipRect[3]};

			final PageRenderTask task = new PageRenderTask(i, matrix, clipRect, pageRect, insetRect);
			pendingTasks.add(executor.schedule(task, 100, TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * The tap position is compared directly with the rectangles from parseRect, and only the first
	 * link containing it is acted on.
	 */
	@Override
	public void onSingleTap(PointF rectPosition, int pageIndex) {
		CachedFile cachedFile = protocolSet.protocolData.files.get(protocol.fileName);
		if (cachedFile.links == null) return;

		for (HashMap<String,Object> link : cachedFile.links.get(pageIndex)) {
			RectF linkBox = parseRect((String) link.get("rect"), pageStates[pageIndex]);

			if (!linkBox.contains(rectPosition.x, rectPosition.y)) continue;

			// A target UID that names no protocol is opened as a group in a ProtocolManager;
			// otherwise a new PdfViewFragment opens, at the link's page if one is given. Both are
			// pushed onto this fragment's tab.
			if (link.get("targetUID") != null) {
				Integer uidTarget = (Integer) link.get("targetUID");
				if (protocolSet.protocolData.protocols.get(uidTarget) == null) {
					// No protocol for targetUID, render as chapter
					Bundle args = new Bundle();
					args.putInt("group", uidTarget);
					ProtocolManager newFragment = (ProtocolManager) Fragment.instantiate(getActivity().getApplicationContext(), ProtocolManager.class.getName(), args);
					newFragment.setNavTag(tabTag);
					((TabsFragmentActivity) getActivity()).pushTabFragment(newFragment, tabTag);
				} else {
					// Render as protocol
					Bundle args = new Bundle();
					args.putInt("protocol", uidTarget);
					if (link.get("targetUIDPage") != null) {
						args.putInt("page", (Integer) link.get("targetUIDPage"));
					}
					PdfViewFragment newFragment = (PdfViewFragment) Fragment.instantiate(getActivity().getApplicationContext(), PdfViewFragment.class.getName(), args);
					newFragment.setNavTag(tabTag);
					((TabsFragmentActivity) getActivity()).pushTabFragment(newFragment, tabTag);
				}
			} else if (link.get("targetURI") != null) {
				Util.openUrl((String) link.get("targetURI"));
			} else {
				Util.logError("Invalid link: " + link.toString());
			}
			return;
		}
	}

	/**
	 * Shows a toast and refuses when no protocol is loaded, e.g. after onViewCreated returned
	 * early.
	 */
	@Override
	public boolean isSelectionValid() {
		if (protocolSet == null || protocol == null) {
			Toast.makeText(Util.getAppContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void setNavTag(String navTag) {tabTag = navTag;}
}
