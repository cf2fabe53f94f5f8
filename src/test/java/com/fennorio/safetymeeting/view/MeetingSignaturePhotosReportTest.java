/*
 * Robolectric tests that drive the meeting screens end to end: the signature pad, the photo pager,
 * the attendees screen's single photo and the shared PDF report. The static helpers play the
 * user's hand and the device. draw feeds touch events to a SignatureView, camera and choose answer
 * the capture and picker intents with generated JPEGs, and reportText opens the PDF that the share
 * chooser carries. Each test checks two sides: the screens' own views, and the records the server
 * has stored, which count, lastIdent and storedColor read back. Before reading stored state, tests
 * wait with idleUntil, idleUntilAnswered or idleUntilAllAnswered, and many then reopen the meeting
 * by ident to check that the app loads what was saved.
 */
package com.fennorio.safetymeeting.view;

import static com.fennorio.safetymeeting.StandIn.idleUntil;
import static com.fennorio.safetymeeting.StandIn.idleUntilAllAnswered;
import static com.fennorio.safetymeeting.StandIn.idleUntilAnswered;
import static com.fennorio.safetymeeting.StandIn.launch;
import static com.fennorio.safetymeeting.StandIn.nextStarted;
import static com.fennorio.safetymeeting.StandIn.offline;
import static com.fennorio.safetymeeting.StandIn.returnTo;
import static com.fennorio.safetymeeting.StandIn.server;
import static com.fennorio.safetymeeting.view.ActivityAdminTest.actionBarMenu;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.ident;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.idents;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.lastStored;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.meetings;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.newMeeting;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.open;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.reopen;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.rows;
import static com.fennorio.safetymeeting.view.ActivityMeetingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Robolectric runs each test in its own simulated application, so the helpers can use shadowOf on
 * screens and RuntimeEnvironment for permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingSignaturePhotosReportTest {

	/** A stroke from one point to another, as a finger draws it. */
	static void draw(SignatureView pad, float x1, float y1, float x2, float y2) {
		// The three events share down time 0 and have event times 0, 10 and 20 ms, so the view
		// sees one gesture: down at the start, a move through the midpoint, up at the end. For
		// example, draw(pad, 20, 20, 120, 20) passes through (70, 20), the pixel the first test
		// checks for black.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** A solid JPEG, as a camera or a gallery hands it over. */
	static byte[] jpeg(java.awt.Color color) throws Exception {
		// The 64 by 48 image is filled pixel by pixel with one colour, so the centre (32, 24) that
		// storedColor samples carries it. JPEG is lossy, which is why the tests compare one
		// channel against 200 rather than the exact colour.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The camera answers the screen's capture intent with a JPEG written where it asked. */
	static void camera(Activity screen, java.awt.Color color) throws Exception {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
		// one capture request. The screen must already have started it, or capture is null and the
		// next line throws.
		Intent capture = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The screen must pass a content Uri as EXTRA_OUTPUT, and the helper writes the JPEG there
		// through the content resolver before reporting success.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
			out.write(jpeg(color));
		}
		// The result carries no data intent, as with a real capture to EXTRA_OUTPUT, so the screen
		// has to read the photo from the Uri it chose.
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** Picks the add or replace item and then the camera (0) or the gallery (1). */
	static void choose(ActivityPhoto photos, int item, int source) {
		// The latest dialog is taken to be an AlertDialog listing camera at position 0 and gallery
		// at 1. A dialog in another order would silently pick the wrong source.
		shadowOf(photos).clickMenuItem(item);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
	}

	/**
	 * This is a plain substring test over each stored record's XML. Callers end the part with '<'
	 * so that, for example, ident 12 does not match a record holding 123.
	 */
	static int count(String objtype, String part) {
		return (int) server().stored(objtype).stream().filter(xml -> xml.contains(part)).count();
	}

	/** The stand-in's image, fetched as the app fetches it, as its colour in the middle. */
	static java.awt.Color storedColor(Activity screen, String objtype, int ident) throws Exception {
		// The URL comes from the app's own generateURL, so it reaches the same server with
		// whatever the app adds to its URLs, but it is read with plain java.net.URL. (32, 24) is
		// the centre of jpeg's images. ImageIO.read gives null for bytes it cannot decode, and
		// then getRGB throws.
		String url = ((SafetyMeeting) screen.getApplication()).generateURL("read.php", objtype, "&ident=" + ident);
		try (InputStream in = new URL(url).openStream()) {
			return new java.awt.Color(ImageIO.read(in).getRGB(32, 24));
		}
	}

	static int lastIdent(String objtype) {
		String xml = lastStored(objtype);
		// The pattern has to match the whole string, and without DOTALL '.' does not cross line
		// breaks, so this works only on single-line XML. If the tag is absent, the string stays
		// unchanged and parseInt throws. For '<meetingPhoto><meetingPhoto_ident>1004<...' it gives
		// 1004.
		return Integer.parseInt(xml.replaceAll(".*<" + objtype + "_ident>(\\d+)<.*", "$1"));
	}

	/** A stored UTC time as a report shows it, in the device's zone. */
	static String local(String utc) throws Exception {
		// The first format parses in UTC. The second keeps the JVM's default zone, so a 14:00 time
		// prints as 15:00 in a zone one hour ahead of UTC and stays 14:00 under UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(format.parse(utc));
	}

	/** The text of the PDF that the screen offers through the share chooser. */
	static String reportText(Activity screen) throws Exception {
		// The next started intent must be the chooser, which wraps the actual share intent in
		// EXTRA_INTENT.
		Intent chooser = nextStarted(screen);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", share.getType());
		Uri report = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The PDF is read back through the screen's own content resolver, so the provider with
		// this authority must resolve the Uri.
		assertEquals("com.fennorio.safetymeeting.provider", report.getAuthority());
		try (InputStream in = screen.getContentResolver().openInputStream(report);
				PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
			// Layout is lost in extraction, so callers search the text for short pieces with
			// contains.
			return new PDFTextStripper().getText(pdf);
		}
	}

	/**
	 * Signature saves are covered in order: a failed save while offline, a blank pad, then a
	 * drawing made after a clear. The meeting's ident lets the test reopen it and check what the
	 * app reloads.
	 */
	@Test
	public void signatureIsDrawnClearedDrawnAgainSavedAndShownOnReopening() {
		Activity meeting = newMeeting();
		int ident = ident(lastStored("meeting"));
		ActivityMeetingSignature unsent = (ActivityMeetingSignature) open(meeting, R.id.meeting_overview_signature);
		draw(unsent.m_view, 20, 20, 120, 20);
		// with no network the save fails: the screen hears of it and goes back with no signature
		offline(() -> {
			unsent.onBackPressed();
			idleUntil(unsent::isFinishing);
		});
		// -1 marks the failed save. The default 0 passed here would show if the extra were
		// missing, so this also proves it was set.
		assertEquals(-1, shadowOf(unsent).getResultIntent().getIntExtra("meetingSig_ident", 0));
		ActivityMeetingSignature blank = (ActivityMeetingSignature) open(meeting, R.id.meeting_overview_signature);
		blank.onBackPressed();
		idleUntil(blank::isFinishing);
		// The blank screen's own result code and intent are fed back to the meeting, keyed by the
		// intent that started it.
		shadowOf(meeting).receiveResult(blank.getIntent(), shadowOf(blank).getResultCode(), shadowOf(blank).getResultIntent());
		// All calls must be answered before reopen, so the reload reflects the blank pad's save.
		idleUntilAllAnswered();
		assertEquals("a blank pad is no signature", "", text(reopen(ident), R.id.meeting_overview_signature));

		ActivityMeetingSignature signature = (ActivityMeetingSignature) open(meeting, R.id.meeting_overview_signature);
		draw(signature.m_view, 20, 20, 120, 20);
		// (70, 20) is the midpoint of the stroke from (20, 20) to (120, 20). Black there shows the
		// stroke reached the bitmap, and white after Clear shows the bitmap itself was wiped.
		assertEquals(Color.BLACK, signature.m_view.getBitmap().getPixel(70, 20));
		signature.findViewById(R.id.buttonClearSig).performClick();
		assertEquals(Color.WHITE, signature.m_view.getBitmap().getPixel(70, 20));
		// This stroke runs along y 60, clear of the first one's line, so the reopened pad can tell
		// the two apart.
		draw(signature.m_view, 30, 60, 150, 60);
		signature.onBackPressed();
		idleUntil(signature::isFinishing);
		shadowOf(meeting).receiveResult(signature.getIntent(), shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
		assertEquals("Signature Recorded", text(meeting, R.id.meeting_overview_signature));
		// Two records, by the message, also means the offline attempt stored none.
		assertEquals("the blank pad and the drawing", 2, count("meetingSig", "<meeting_ident>" + ident + "<"));
		idleUntilAllAnswered();

		ActivityMeetingSignature again = (ActivityMeetingSignature) open(reopen(ident), R.id.meeting_overview_signature);
		// The saved signature loads asynchronously, so the test waits for black on the second
		// stroke before checking that the cleared stroke is white.
		idleUntil(() -> again.m_view.getBitmap().getPixel(90, 60) == Color.BLACK);
		assertEquals(Color.WHITE, again.m_view.getBitmap().getPixel(70, 20));
	}

	@Test
	public void aReadOnlyAccountCannotDrawASignature() {
		ActivityMeetingSelection list = meetings("viewer@example.com", "viewer-pass");
		// Picks the row whose ident is 31 and launches the intent the list starts for it.
		rows(list).performItemClick(null, idents(list).indexOf(31), 0);
		Activity meeting = launch(nextStarted(list));
		// A non-empty location shows the meeting has loaded before its signature screen opens.
		idleUntil(() -> text(meeting, R.id.meeting_overview_location).length() > 0);
		ActivityMeetingSignature signature = (ActivityMeetingSignature) open(meeting, R.id.meeting_overview_signature);
		draw(signature.m_view, 30, 60, 150, 60);
		// getHasTouched staying false shows the touches were refused, not merely drawn away from
		// the pixel checked next.
		assertFalse(signature.m_view.getHasTouched());
		assertEquals(Color.WHITE, signature.m_view.getBitmap().getPixel(90, 60));
		assertFalse(signature.findViewById(R.id.buttonClearSig).isEnabled());
	}

	@Test
	public void photosFromCameraAndGalleryAreAddedReplacedDeletedAndKept() throws Exception {
		// The grant is made on the application before the photo screen opens, so a CAMERA check in
		// that screen passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Activity meeting = newMeeting();
		int ident = ident(lastStored("meeting"));
		String linked = "<meeting_ident>" + ident + "<";
		ActivityPhoto photos = (ActivityPhoto) open(meeting, R.id.meeting_overview_photo);
		ViewPager pager = photos.findViewById(R.id.photoViewPager);

		choose(photos, R.id.menu_item_add_photo, 0);
		camera(photos, java.awt.Color.RED);
		idleUntilAnswered();
		assertEquals(1, count("meetingPhoto", linked));
		// The camera photo's ident is kept as first, the record later replaced and kept.
		int first = lastIdent("meetingPhoto");

		choose(photos, R.id.menu_item_add_photo, 1);
		// The gallery is answered with a file Uri as the result's data rather than through
		// EXTRA_OUTPUT. The file sits in the cache dir, where the screen can open it.
		Intent pick = shadowOf(photos).getNextStartedActivity();
		File picked = new File(photos.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), jpeg(java.awt.Color.GREEN));
		shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idleUntilAnswered();
		assertEquals(2, count("meetingPhoto", linked));
		int second = lastIdent("meetingPhoto");
		// The pager's page count is checked apart from the stored count, since the two could
		// disagree.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(storedColor(photos, "meetingPhoto", second).getGreen() > 200);

		// Page 0 holds the first photo, and replace acts on the current page, so this selects
		// which record gets the blue image.
		pager.setCurrentItem(0);
		choose(photos, R.id.menu_item_replace_photo, 0);

		camera(photos, java.awt.Color.BLUE);
		idleUntilAnswered();
		// Replacing keeps the ident: the record first now serves the new image.
		assertTrue(storedColor(photos, "meetingPhoto", first).getBlue() > 200);

		pager.setCurrentItem(1);
		shadowOf(photos).clickMenuItem(R.id.menu_item_delete_photo);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntilAnswered();
		assertEquals(1, pager.getAdapter().getCount());
		// The record that remains is first, so the delete took the photo on page 1.
		assertEquals(1, count("meetingPhoto", "<meetingPhoto_ident>" + first + "<"));

		returnTo(meeting, photos);
		// The overview's text comes from the photo screen's result, and the reopened meeting shows
		// the same count loaded from the server.
		assertEquals("1 Photo Recorded", text(meeting, R.id.meeting_overview_photo));
		assertEquals("1 Photo Recorded", text(reopen(ident), R.id.meeting_overview_photo));
	}

	/**
	 * The attendees screen's photo screen holds one photo. Capturing again replaces that photo's
	 * image under the same ident, both within the session and after the meeting is reopened.
	 */
	@Test
	public void theAttendeesScreensSinglePhotoIsTakenAndRetaken() throws Exception {
		Activity meeting = newMeeting();
		int ident = ident(lastStored("meeting"));
		Activity attendees = open(meeting, R.id.meeting_overview_attendees);
		// clickMenuItem is true only when the item was handled. The photo screen's intent is then
		// launched by the test.
		assertTrue(shadowOf(attendees).clickMenuItem(R.id.meeting_photo));
		Activity photo = launch(nextStarted(attendees));
		// Idling the main looper builds the action bar menu before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, actionBarMenu(photo).size());
		assertEquals(R.id.meeting_capture_photo, actionBarMenu(photo).getItem(0).getItemId());

		shadowOf(photo).clickMenuItem(R.id.meeting_capture_photo);
		camera(photo, java.awt.Color.RED);
		// The image view shows the photo before the upload is answered.
		assertNotNull(((ImageView) photo.findViewById(R.id.meetingPhotoImageView)).getDrawable());
		idleUntilAnswered();
		assertEquals(1, count("meetingPhoto", "<meeting_ident>" + ident + "<"));
		int taken = lastIdent("meetingPhoto");

		shadowOf(photo).clickMenuItem(R.id.meeting_capture_photo);
		camera(photo, java.awt.Color.BLUE);
		idleUntilAnswered();
		assertTrue(storedColor(photo, "meetingPhoto", taken).getBlue() > 200);
		// Still one record: a retake overwrites taken rather than adding a photo.
		assertEquals(1, count("meetingPhoto", "<meeting_ident>" + ident + "<"));
		returnTo(attendees, photo);
		returnTo(meeting, attendees);
		assertEquals("1 Photo Recorded", text(meeting, R.id.meeting_overview_photo));
		// Every pending call is answered before reopening, so the reopened meeting reads the
		// stored state.
		idleUntilAllAnswered();

		Activity meetingAgain = reopen(ident);
		assertEquals("1 Photo Recorded", text(meetingAgain, R.id.meeting_overview_photo));
		Activity again = open(meetingAgain, R.id.meeting_overview_attendees);
		assertTrue(shadowOf(again).clickMenuItem(R.id.meeting_photo));
		Activity retake = launch(nextStarted(again));
		// The existing photo is fetched from the server, so the test waits until it shows before
		// retaking.
		idleUntil(() -> ((ImageView) retake.findViewById(R.id.meetingPhotoImageView)).getDrawable() != null);
		shadowOf(retake).clickMenuItem(R.id.meeting_capture_photo);
		camera(retake, java.awt.Color.GREEN);
		idleUntilAnswered();
		assertEquals(1, count("meetingPhoto", "<meeting_ident>" + ident + "<"));
		// The image changed under taken, so reopening did not lead the screen to create a second
		// record.
		assertTrue(storedColor(retake, "meetingPhoto", taken).getGreen() > 200);
	}

	/**
	 * Meeting 31's report as a plain account sees it. The time is converted with local, so the
	 * check matches a report rendered in the device's zone.
	 */
	@Test
	public void theSharedReportIsTheMeetingsOwnPdf() throws Exception {
		ActivityMeetingSelection list = meetings("plain@example.com", "plain-pass");
		rows(list).performItemClick(null, idents(list).indexOf(31), 0);
		Activity meeting = launch(nextStarted(list));
		idleUntil(() -> text(meeting, R.id.meeting_overview_location).length() > 0);
		// The chooser started by the share item is what reportText reads next.
		assertTrue(shadowOf(meeting).clickMenuItem(R.id.menu_item_share));
		String text = reportText(meeting);
		// Attendee names are expected as last name, then first.
		for (String part : new String[] { local("2026-11-02 14:00"), "Ladder safety", "Cole, Dana", "Brooks, Avery", "North yard", "Check the ladders" })
			assertTrue(part + " in " + text, text.contains(part));
	}
}
