/*
 * Opens the county set's Protocols tab and walks it by touch: rows and their colours, icons and
 * note marks, back navigation, and a protocol's pages in the zoomable view. Taps on pages are
 * given in PDF points and converted to view pixels through each page's size and the view's pan
 * matrix. This lets the tests hit link rectangles on plain and rotated pages and check where they
 * lead. Every helper reads the activity stored in the field, so countySetOnProtocolsTab must run
 * first.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The Protocols tab on the county set: browsing its groups, and a protocol's pages and links. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolsTabTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private TabsFragmentActivity a;

	private void countySetOnProtocolsTab() {
		a = TestApp.withCountySet();
		a.selectTab("Protocols");
		AppStart.settle();
	}

	private String rows() {
		ListView lv = a.findViewById(android.R.id.list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++)
			s.append(((TextView) lv.getChildAt(i)).getText()).append('\n');
		return s.toString();
	}

	private TextView row(int i) {
		return (TextView) ((ListView) a.findViewById(android.R.id.list)).getChildAt(i);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void open(int i) {
		ListView lv = a.findViewById(android.R.id.list);
		// Position and id are both passed as i.
		lv.performItemClick(lv.getChildAt(i), i, i);
		AppStart.settle();
	}

	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A tap is a down and an up at one point 50 ms apart; settling then lets the click run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppStart.settle();
	}

	private PdfViewFragment pdf() {
		return (PdfViewFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	private ZoomableLinearLayout zoomView() {
		return a.findViewById(R.id.pdfViewZoomView);
	}

	/** Taps a point of a shown page, given as the page shows it: points from its left, and up from its bottom. */
	private void tapPage(int page, float x, float y) {
		ZoomableLinearLayout z = zoomView();
		PageImageView p = (PageImageView) z.getChildAt(page);
		float[] m = z.getMatrixValues();
		// PDF y runs up from the bottom, so it is flipped before scaling, and m[2] and m[5] add
		// the current x and y pan. For a 612 by 792 point page drawn 306 by 396 pixels, (100, 595)
		// maps to 50 pixels across and 98.5 below the page top.
		touch(z, x * p.getWidth() / p.pageWidthPoints + m[2], p.getTop() + (p.pageHeightPoints - y) * p.getHeight() / p.pageHeightPoints + m[5]);
	}

	@Test
	public void browsesTheMainGroupOpensAGroupAndReturns() throws Exception {
		TestApp.serveCopy(tmp);
		countySetOnProtocolsTab();
		// Switching to Settings and back redraws the list after the note is added.
		Util.requireActiveProtocol().dataStore.notes.put(3, "Check doses");
		a.selectTab("Settings");
		a.selectTab("Protocols");
		AppStart.settle();

		assertEquals("Adult Medical\nMedications (restricted)\n", rows());
		// Colours are compared as the packed ints getCurrentTextColor returns; index 0 of the
		// compound drawables is the left icon, index 2 the right note mark.
		assertEquals(-3662296, row(0).getCurrentTextColor());
		assertNotNull("icon", row(0).getCompoundDrawables()[0]);
		assertNull(row(0).getCompoundDrawables()[2]);
		assertEquals(-8388608, row(1).getCurrentTextColor());
		assertNotNull("note mark", row(1).getCompoundDrawables()[2]);
		assertEquals("San Juan County EMS", text(R.id.chapterHeader));
		assertTrue(text(R.id.chapterFooter), text(R.id.chapterFooter).startsWith("Version 3.1.0 [Updated "));

		open(0);
		assertEquals("Cardiac Arrest\nAirway\n", rows());
		assertEquals("San Juan County EMS", text(R.id.chapterHeader));
		// Back returns one level, to the main group.
		a.getOnBackPressedDispatcher().onBackPressed();
		AppStart.settle();
		assertEquals("Adult Medical\nMedications (restricted)\n", rows());

		open(0);
		open(1);
		assertEquals("Airway Management\n", rows());
		// Tapping the first tab's indicator from two levels down returns straight to the main
		// group.
		touch(a.tabHost.getTabWidget().getChildAt(0), 10, 10);
		assertEquals("Adult Medical\nMedications (restricted)\n", rows());
	}

	@Test
	public void aProtocolShowsItsPagesAndItsLinksOpenTheirTargets() throws Exception {
		TestApp.serveCopy(tmp);
		countySetOnProtocolsTab();
		open(0);
		open(0);
		assertEquals("Cardiac Arrest", pdf().protocol.title);
		ZoomableLinearLayout z = zoomView();
		assertEquals(2, z.getChildCount());
		for (int i = 0; i < 2; i++) {
			PageImageView page = (PageImageView) z.getChildAt(i);
			// Each page keeps the portrait ratio 792 over 612, within 0.01.
			assertEquals(792f / 612f, (float) page.getHeight() / page.getWidth(), 0.01f);
			assertNotNull(page.getDrawable());
		}

		// A pan brings page 2 into view: reported as visible, it is rendered as such
		long t = SystemClock.uptimeMillis();
		// The drag runs from y 300 up to 0 in 20-pixel moves, so a pan of about 300 pixels leaves
		// the y translation below -200.
		z.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
		for (int y = 280; y >= 0; y -= 20)
			z.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, 160, y, 0));
		z.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 160, 0, 0));
		AppStart.settle();
		assertTrue(z.getMatrixValues()[5] < -200);
		// The check relies on page 2's image becoming a LayerDrawable once it is in view.
		assertTrue(((PageImageView) z.getChildAt(1)).getDrawable() instanceof LayerDrawable);

		// (100, 595) lies in page 2's web link {{72, 585}, {206, 20}}, that is x 72..278 and y
		// 585..605.
		tapPage(1, 100, 595);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.org/guidelines", web.getDataString());

		// (100, 565) lies in page 1's link {{72, 555}, {135, 20}}, x 72..207 and y 555..575, which
		// opens Airway Management.
		tapPage(0, 100, 565);
		assertEquals("Airway Management", pdf().protocol.title);
		tapPage(0, 100, 565);
		// Its link names page 2 of Cardiac Arrest, which opens scrolled to that page
		assertEquals("Cardiac Arrest", pdf().protocol.title);
		// The y translation equals minus page 2's top within a pixel, that is page 2 scrolled to
		// the top.
		assertEquals(-zoomView().getChildAt(1).getTop(), zoomView().getMatrixValues()[5], 1f);
	}

	/** Links are given in the unrotated page's points; a page shown rotated (/Rotate 90, or -90 as 270) is hit where it shows them. */
	@Test
	public void linksOnRotatedPagesAreHitWhereTheyShow() throws Exception {
		File cardiac = new File(TestApp.serveCopy(tmp), "sets/1/files/cardiac.pdf");
		PdfReader reader = new PdfReader(FileUtils.readFileToByteArray(cardiac));
		// The two pages get opposite quarter turns, so both the 90 and the 270 mapping are
		// exercised.
		reader.getPageN(1).put(PdfName.ROTATE, new PdfNumber(-90));
		reader.getPageN(2).put(PdfName.ROTATE, new PdfNumber(90));
		new PdfStamper(reader, new FileOutputStream(cardiac)).close();
		countySetOnProtocolsTab();
		open(0);
		open(0);
		// Turned a quarter turn, page 1 shows landscape, height over width 612 over 792.
		assertEquals(612f / 792f, (float) zoomView().getChildAt(0).getHeight() / zoomView().getChildAt(0).getWidth(), 0.01f);

		// Page 2's web link {{72, 585}, {206, 20}} turned by 90: x 585..605, y 334..540
		tapPage(1, 595, 437);
		assertEquals("https://www.example.org/guidelines", shadowOf(a).getNextStartedActivity().getDataString());
		// Page 1's link {{72, 555}, {135, 20}} turned by 270: x 217..237, y 72..207
		tapPage(0, 227, 140);
		assertEquals("Airway Management", pdf().protocol.title);
	}
}
