/*
 * Drives the app's screens under Robolectric against a local HTTP server that is started once for
 * the whole class. The JVM's http proxy properties point at that server, so the app's plain-HTTP
 * requests for the monitoring host reach it. Tests click buttons on MainActivity, Period_Data and
 * List_ID, and pass each started intent and its result back to MainActivity by hand with
 * receiveResult. Background work is awaited by sleeping and idling the main looper in bounded
 * loops, so a timeout ends the wait quietly and the assertion that follows reports it.
 */
package ru.obdarex.spsclientandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import monitor.MonitorServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job from MainActivity, against the monitoring server stand-in that the app reaches through
 * the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	static HttpServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system choose a free port; the port actually bound is read back through
		// getAddress on the proxy line below.
		server = MonitorServer.start(0);
		// These properties apply to every plain-HTTP URL connection in this JVM, including the
		// JSON requests and the picture loads. They must be set before any test makes a request.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	@Test
	public void latestRecordIsShownWithItsPictureUnknownIdLeavesListEmpty() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.etIDSkan.setText("999999");
		main.ibZap.performClick();
		// Each poll ends with one toast, and the toast count grows within a test, so this poll
		// waits for 1 and the next for 2.
		awaitPoll(1);
		// With no records for the id the adapter is never set, yet the update toast still appears.
		assertEquals(null, main.lvImag.getAdapter());
		assertEquals("Данные: 999999 обновлены", ShadowToast.getTextOfLatestToast());

		main.etIDSkan.setText("100001");
		main.ibZap.performClick();
		// The click returns at once; the record is shown when the request ends.
		assertEquals(null, main.lvImag.getAdapter());
		awaitPoll(2);
		assertEquals(1, main.lvImag.getAdapter().getCount());
		View row = main.lvImag.getAdapter().getView(0, null, main.lvImag);
		assertEquals("Дата: 2020-03-07 08:00:00\nБатарея: 3.7\nСигнал: 22\nМодем: 1\nБаланс: 144.00",
				((TextView) row.findViewById(R.id.tvZap)).getText().toString());
		ImageView ivImag = row.findViewById(R.id.ivImag);
		// The picture is fetched on a pool thread and set in onPostExecute, which runs only when
		// the main looper is idled. The loop waits up to about five seconds for the decoded bitmap
		// to reach 80 pixels wide.
		for (int i = 0; i < 100 && width(ivImag) != 80; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(80, width(ivImag));
	}

	@Test
	public void periodFromPeriodDataPollsEveryRecordOfThoseDays() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.etIDSkan.setText("100001");
		main.ibCol.performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Period_Data.class.getName(), started.getComponent().getClassName());
		Period_Data period = Robolectric.buildActivity(Period_Data.class, started).setup().get();
		// DatePicker months count from zero, so 2 is March; the extras checked below come back
		// unpadded, as "2020-3-5".
		period.datePicker1.updateDate(2020, 2, 5);
		period.datePicker2.updateDate(2020, 2, 6);
		period.btnOkDat.performClick();
		Intent result = shadowOf(period).getResultIntent();
		assertEquals(1, shadowOf(period).getResultCode());
		assertEquals("2020-3-5", result.getStringExtra("dat1"));
		assertEquals("2020-3-6", result.getStringExtra("dat2"));

		// Result code 1 stores the period; the poll itself starts only with the ibZap click that
		// follows.
		shadowOf(main).receiveResult(started, 1, result);
		main.ibZap.performClick();
		awaitPoll(1);
		ListAdapter rows = main.lvImag.getAdapter();
		// The rows arrive oldest first, and the dates checked below fall only on the two picked
		// days.
		assertEquals(3, rows.getCount());
		assertEquals("2020-03-05 00:00:00", ((String[]) rows.getItem(0))[1]);
		assertEquals("2020-03-05 18:30:00", ((String[]) rows.getItem(1))[1]);
		assertEquals("2020-03-06 23:45:00", ((String[]) rows.getItem(2))[1]);
	}

	@Test
	public void idPickedFromListIsPolledAtOnce() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.ibBD.performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(List_ID.class.getName(), started.getComponent().getClassName());
		List_ID list = Robolectric.buildActivity(List_ID.class, started).setup().get();
		add(list, "100002", "Склад");
		tap(list, 0);
		// Result code 2 makes MainActivity fill in the id and poll without any further click,
		// which is why the test only waits here.
		list.ibZapIDbd.performClick();
		assertEquals(2, shadowOf(list).getResultCode());

		shadowOf(main).receiveResult(started, 2, shadowOf(list).getResultIntent());
		assertEquals("100002", main.etIDSkan.getText().toString());
		awaitPoll(1);
		assertEquals("2020-03-08 12:00:00", ((String[]) main.lvImag.getAdapter().getItem(0))[1]);
	}

	@Test
	public void listStoresOnlySixCharacterIdsAndMenuShowsAndHides() {
		List_ID list = Robolectric.setupActivity(List_ID.class);
		View llBDMenu = list.findViewById(R.id.llBDMenu);
		assertEquals(View.GONE, llBDMenu.getVisibility());
		list.ibMenuBD.performClick();
		assertEquals(View.VISIBLE, llBDMenu.getVisibility());

		add(list, "100001", "Котельная");
		// This id has five characters and is not stored, yet both fields are still cleared, as the
		// next two assertions show.
		add(list, "10001", "Склад");
		assertEquals("", list.etID.getText().toString());
		assertEquals("", list.etObject.getText().toString());
		assertEquals(1, list.lvIDsps.getAdapter().getCount());
		View row = tap(list, 0);
		assertEquals("100001", ((TextView) row.findViewById(R.id.tvIdSPSListAdapter)).getText().toString());
		assertEquals("Котельная", ((TextView) row.findViewById(R.id.tvNameSPSListAdapter)).getText().toString());

		list.ibMenuBD.performClick();
		assertEquals(View.GONE, llBDMenu.getVisibility());
	}

	@Test
	public void deleteAsksAndYesRemovesTheRowAtOnceNoKeepsIt() {
		List_ID list = Robolectric.setupActivity(List_ID.class);
		add(list, "100001", "Котельная");
		add(list, "100002", "Склад");
		tap(list, 0);
		list.ibDelBD.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Вы хотите удалить 100001?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the work queued by the dialog button before the row count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.lvIDsps.getAdapter().getCount());

		tap(list, 0);
		list.ibDelBD.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.lvIDsps.getAdapter().getCount());
		assertEquals("100002", ((TextView) tap(list, 0).findViewById(R.id.tvIdSPSListAdapter)).getText().toString());
	}

	@Test
	public void lastIdIsThereAgainAfterDestroy() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		first.get().etIDSkan.setText("100002");
		// The id typed into the destroyed instance must show up in a new MainActivity instance, so
		// it is kept outside the activity.
		first.pause().stop().destroy();
		assertEquals("100002", Robolectric.setupActivity(MainActivity.class).etIDSkan.getText().toString());
	}

	static void add(List_ID list, String id, String object) {
		list.etID.setText(id);
		list.etObject.setText(object);
		list.ibAddSps.performClick();
	}

	/** Taps the row at position as a person would and returns its view. */
	static View tap(List_ID list, int position) {
		// Idling lets the ListView lay out its rows first. getChildAt counts visible children
		// only, so position matches the row index only while the list is not scrolled.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.lvIDsps.getChildAt(position);
		list.lvIDsps.performItemClick(row, position, 0);
		return row;
	}

	/** Waits until the test has shown this many toasts; each poll ends with one. */
	static void awaitPoll(int toasts) throws InterruptedException {
		// At most 100 rounds of 50 ms each. Each round gives pool threads time to finish, then
		// idles the main looper so their results are delivered.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < toasts; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static int width(ImageView imageView) {
		// The width of the decoded bitmap tells the loaded picture apart from the placeholder set
		// in getView.
		return ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth();
	}
}
