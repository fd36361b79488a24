/*
 * Drives the app's main screen and its measuring service through Robolectric as one user session:
 * launches go through full activity controllers, the service is created by hand and its binder
 * registered so the activity's bind succeeds, and GPS fixes and locations are fed through the
 * shadow location manager. Helpers hold shared state across a test: the controller list that
 * teardown pauses, the hosted service, and a latitude that keeps climbing with each simulated
 * move. Because the activity and service poll on their own threads, state checks follow a settle
 * call that idles the main looper, waits, and idles again.
 */
package oops.gpsdistancemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as Android does, with the background service bound as Android would bind it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	private ShadowLocationManager gps;
	/**
	 * Every launched controller is recorded here so teardown can pause it; tests that end an
	 * activity early remove its controller first, so no controller is paused twice.
	 */
	private final List<ActivityController<MainActivity>> activities = new ArrayList<ActivityController<MainActivity>>();
	private ServiceController<background> service;
	/**
	 * Start latitude for the next simulated location; move advances it by 0.001 after each send,
	 * so successive fixAndMove calls keep heading north from wherever the last one stopped.
	 */
	private double latitude = 45;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() {
		for (ActivityController<MainActivity> controller : activities) {
			controller.pause();
		}
		if (service != null) {
			service.destroy();
		}
	}

	private SharedPreferences prefs() {
		// The tests read and seed the app's saved keys ("agreement", "distanceunit",
		// "resulttripmeter", "resultodometer") in this preferences file, so the name must stay as
		// written.
		return app.getSharedPreferences("SaveSate", Context.MODE_PRIVATE);
	}

	private MainActivity launch() {
		// setup() runs the activity through create, start and resume, so dialogs raised at startup
		// already exist when this returns.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activities.add(controller);
		return controller.get();
	}

	private void agree(boolean gpsOn) {
		// commit rather than apply, so the value is written before the next launch reads it.
		prefs().edit().putBoolean("agreement", true).commit();
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
	}

	private MainActivity agreedLaunch(boolean gpsOn) {
		agree(gpsOn);
		return launch();
	}

	/** What Android does on startService and bindService: create the service and hand its binder on. */
	private void hostService() {
		// Only create() is run; the binder is registered so that the activity's bindService
		// connects to this instance. It must run before launch for the activity to bind on
		// startup.
		service = Robolectric.buildService(background.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, background.class),
				service.get().onBind(new Intent(app, background.class)));
	}

	private MainActivity playing() {
		agree(true);
		hostService();
		MainActivity activity = launch();
		// The order matters: agreement and the hosted service must exist before launch, and settle
		// lets the service's first notification and the activity's polling catch up after play.
		click(activity, R.id.playorpause);
		settle();
		return activity;
	}

	/** A GPS fix, then a location at the start and each step 0.001 degree of latitude north. */
	private void fixAndMove(int steps) {
		gps.simulateGnssStatusStarted();
		// The fix is reported before any location so the service treats the locations that follow
		// as measurable.
		gps.simulateGnssStatusFirstFix(1000);
		// The loop sends steps + 1 locations, which makes steps legs of 0.001 degree; each leg is
		// asserted as 111 m, so fixAndMove(2) yields 222 m.
		for (int i = 0; i <= steps; i++) {
			move();
		}
		settle();
	}

	private void move() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(30);
		location.setTime(System.currentTimeMillis());
		gps.simulateLocation(location);
		latitude += 0.001;
	}

	/** Runs what was posted, lets the activity's and the service's polling threads see it, then runs what they posted. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// 300 ms gives the polling threads time to see what the first idle delivered; an
			// interrupt only shortens the wait.
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void chooseUnit(MainActivity activity, int checkBox) {
		click(activity, R.id.setting);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(checkBox)).setChecked(true);
		dialog.findViewById(R.id.ok).performClick();
		settle();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int image(MainActivity activity, int id) {
		// Returns the drawable's resource id, so icons compare against R.drawable constants.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(background.NAPNOTI);
	}

	private String notificationLine() {
		Notification n = notification();
		// Title and text joined by one space, e.g. title "TRIPMETER" and text "222m" give
		// "TRIPMETER 222m".
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private void assertMeters(MainActivity activity, String odometer, String tripmeter, String distance) {
		assertEquals(odometer, text(activity, R.id.odometer));
		assertEquals(tripmeter, text(activity, R.id.tripmeter));
		assertEquals(distance, text(activity, R.id.distancemeter));
	}

	@Test
	public void firstLaunchAsksForAgreementUntilAgreed() {
		MainActivity refused = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.title), shadowOf((AlertDialog) dialog).getTitle().toString());
		assertEquals(app.getString(R.string.message), shadowOf((AlertDialog) dialog).getMessage().toString());
		// The agreement dialog cannot be dismissed by back or an outside touch; only its buttons
		// close it.
		assertFalse(shadowOf(dialog).isCancelable());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(refused.isFinishing());
		// The default true shows refusal actually stored false rather than leaving the key unset.
		assertFalse(prefs().getBoolean("agreement", true));

		launch();
		dialog = ShadowDialog.getLatestDialog();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertTrue(prefs().getBoolean("agreement", false));

		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		launch();
		// With agreement saved and GPS on, a third launch raises no dialog, so the latest dialog
		// is still the one from the second launch.
		assertTrue(dialog == ShadowDialog.getLatestDialog());
	}

	@Test
	public void gpsOffAlertOnLaunchAndOnPlay() {
		MainActivity activity = agreedLaunch(false);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alertcheckgps), shadowOf(alert).getMessage().toString());
		press(alert, AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		click(activity, R.id.playorpause);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != alert && again.isShowing());
		press(again, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(again.isShowing());
		// Declining the alert raised on play starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void playStartsAndBindsTheService() {
		MainActivity activity = playing();
		assertEquals(app.getString(R.string.startmessage), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.pause, image(activity, R.id.playorpause));
		assertEquals(R.drawable.recording, image(activity, R.id.printpause));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.printpause).getVisibility());
		assertEquals(background.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The activity holds the very instance that hostService created, reached through the
		// registered binder.
		assertTrue(activity.mBound && activity.mService == service.get());
	}

	@Test
	public void measuresFromLocationsAndShowsTheGpsStatus() {
		MainActivity activity = playing();
		// Before any GNSS event, both title and text are the app name.
		assertEquals("GPS Distance Meter GPS Distance Meter", notificationLine());
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		gps.simulateGnssStatusStarted();
		settle();
		assertEquals("Waiting for GPS fix... It may not work well in cloudy weather or indoor places.", notificationLine());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
		assertEquals(R.drawable.messagewait, image(activity, R.id.message));

		fixAndMove(2);
		assertMeters(activity, "222m", "222m", "222m");
		assertEquals("TRIPMETER 222m", notificationLine());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.message).getVisibility());
		// The tripmeter is saved as whole metres.
		assertEquals(222, prefs().getLong("resulttripmeter", 0));

		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.simulateGnssStatusStopped();
		settle();
		// Disabling the provider and stopping GNSS switches the notification and the screen
		// message to the turn-on-GPS prompt.
		assertEquals("Please Turn on the GPS on your phone Please Turn on the GPS on your phone", notificationLine());
		assertEquals(R.drawable.messagegps, image(activity, R.id.message));
	}

	@Test
	public void pauseHoldsTheDisplayAndPlayResumes() {
		MainActivity activity = playing();
		fixAndMove(1);
		click(activity, R.id.playorpause);
		assertEquals(R.drawable.play, image(activity, R.id.playorpause));
		assertEquals(R.drawable.pause2, image(activity, R.id.printpause));

		move();
		settle();
		// While paused the screen and notification hold the last values, 111 m, even though a
		// further location arrived.
		assertMeters(activity, "111m", "111m", "111m");
		assertEquals("TRIPMETER(PAUSE) 111m", notificationLine());

		click(activity, R.id.playorpause);
		settle();
		assertEquals(R.drawable.pause, image(activity, R.id.playorpause));
		// On resume the held move appears: 111 + 111 = 222 m.
		assertMeters(activity, "222m", "222m", "222m");
		assertEquals("TRIPMETER 222m", notificationLine());
	}

	@Test
	public void stopAsksThenZeroesAndStopsTheService() {
		MainActivity activity = playing();
		fixAndMove(1);
		click(activity, R.id.playorpause);
		move();
		settle();
		click(activity, R.id.stop);
		press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Declining keeps everything running and bound, and no service is stopped.
		assertMeters(activity, "111m", "111m", "111m");
		assertTrue(activity.mBound);
		assertNull(shadowOf(app).getNextStoppedService());

		click(activity, R.id.stop);
		press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming zeroes the tripmeter and distance while leaving the odometer, unbinds and
		// stops the service.
		assertMeters(activity, "111m", "0m", "0m");
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.printpause).getVisibility());
		assertFalse(activity.mBound);
		assertEquals(background.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		chooseUnit(activity, R.id.km);
		// The redraw in km shows 0.22 km on the odometer, which includes the move made during the
		// pause that the held display still showed as 111 m.
		assertMeters(activity, "0.22km", "0.0km", "0.0km");

		service.destroy();
		// Set to null so teardown does not destroy the service a second time.
		service = null;
		assertNull(notification());
		assertEquals(222, prefs().getLong("resultodometer", 0));
	}

	@Test
	public void resetOdometerZeroesTheSavedStateOrTheBoundService() {
		prefs().edit().putLong("resultodometer", 500).putInt("distanceunit", 1).commit();
		MainActivity unbound = agreedLaunch(true);
		click(unbound, R.id.resetodometer);
		press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// With no service bound, the reset writes 0 to saved state and the display follows in the
		// saved unit, km.
		assertEquals("0km", text(unbound, R.id.odometer));
		assertEquals(0, prefs().getLong("resultodometer", -1));
		activities.remove(0).pause();

		// distanceunit is still 1 from the seeding above, so this running session also prints km.
		MainActivity activity = playing();
		fixAndMove(1);
		click(activity, R.id.resetodometer);
		press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, service.get().getResultOdometer());
		settle();
		// 111 m of tripmeter prints as 0.11 km while the reset odometer reads 0.0 km.
		assertMeters(activity, "0.0km", "0.11km", "0.11km");

		move();
		settle();
		click(activity, R.id.playorpause);
		click(activity, R.id.resetodometer);
		press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// Reset while paused, then redrawn in metres: odometer 0 m, while the tripmeter keeps both
		// legs, 222 m.
		chooseUnit(activity, R.id.me);
		assertMeters(activity, "0m", "222m", "222m");
	}

	@Test
	public void unitsDialogChecksOneAndPrintsInIt() {
		MainActivity activity = playing();
		fixAndMove(2);
		click(activity, R.id.setting);
		Dialog dialog = ShadowDialog.getLatestDialog();
		CheckBox me = (CheckBox) dialog.findViewById(R.id.me);
		CheckBox km = (CheckBox) dialog.findViewById(R.id.km);
		assertTrue(me.isChecked());
		km.setChecked(true);
		// The unit checkboxes exclude each other: checking km clears metres, which was checked as
		// unit 0.
		assertFalse(me.isChecked());
		dialog.findViewById(R.id.ok).performClick();
		settle();
		assertEquals(1, prefs().getInt("distanceunit", 0));
		assertMeters(activity, "0.22km", "0.22km", "0.22km");
		assertEquals("TRIPMETER 0.22km", notificationLine());
	}

	@Test
	public void unitsConvertAndCutInTheDisplayAndTheNotification() {
		// Expected prints of 1105 m per unit index 0 to 5; values are cut, not rounded: 1105 /
		// 1000 = 1.105 gives 1.1 km, 1105 / 1609.344 = 0.6866 gives 0.68 mi, and 1105 / 1852 =
		// 0.5966 gives 0.59 nm.
		String[] expected = { "1105m", "1.1km", "3625ft", "1208yd", "0.68mi", "0.59nm" };
		prefs().edit().putLong("resulttripmeter", 1105).commit();
		for (int unit = 0; unit < 6; unit++) {
			prefs().edit().putInt("distanceunit", unit).commit();
			MainActivity activity = agreedLaunch(true);
			assertEquals(expected[unit], text(activity, R.id.tripmeter));
			// Each launch is paused and dropped before the next so only one activity reads the
			// unit at a time.
			activities.remove(0).pause();
		}

		latitude = 0;
		hostService();
		settle();
		gps.simulateGnssStatusFirstFix(1000);
		move();
		latitude = 0.01;
		move();
		settle();
		// The service counts a hundredth of a degree north from the equator as the same 1105 m
		// seeded above, so both halves share one expected table.
		assertEquals(1105, service.get().getResultTripmeter());
		for (int unit = 0; unit < 6; unit++) {
			// Setting the unit directly on the service re-renders its notification without any
			// activity.
			service.get().setDistanceUnit(unit);
			settle();
			assertEquals("TRIPMETER " + expected[unit], notificationLine());
		}
	}

	@Test
	public void privacyPolicyOpensTheAddress() {
		MainActivity activity = agreedLaunch(true);
		click(activity, R.id.threedotbutton);
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		View row = list.getAdapter().getView(0, null, null);
		assertEquals("Privacy Policy", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// Choosing the first row opens a view intent on the privacy policy address.
		list.clickOnItem(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://privacy.example/policy", opened.getDataString());
	}

	@Test
	public void storeLinksOpenOrSayNoLink() {
		MainActivity activity = agreedLaunch(true);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Menu item ids 1 and 2 are rate and more apps; each opens a store URI.
		assertEquals(app.getString(R.string.rate), menu.findItem(1).getTitle().toString());
		assertEquals(app.getString(R.string.moreapps), menu.findItem(2).getTitle().toString());
		shadowOf(activity).clickMenuItem(1);
		assertEquals("market://details?id=oops.gpsdistancemeter", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(2);
		assertEquals("market://search?q=pub:ExamplePublisher", shadowOf(activity).getNextStartedActivity().getDataString());

		// From here startActivity fails when nothing can handle the intent, and the app answers
		// with the no-link toast instead.
		shadowOf(app).checkActivities(true);
		shadowOf(activity).clickMenuItem(1);
		assertEquals(app.getString(R.string.nolink), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backLeavesTheServiceMeasuringAndALaunchRestoresIt() {
		MainActivity activity = playing();
		fixAndMove(1);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes the activity; running it through to destroy ends the binding while the
		// service keeps measuring.
		activities.remove(0).pause().stop().destroy();
		assertTrue(activity.isFinishing() && !activity.mBound);
		move();
		settle();
		// The location sent with no activity bound is still counted: 111 + 111 = 222 m.
		assertEquals(222, service.get().getResultTripmeter());

		MainActivity back = launch();
		assertTrue(back.mBound);
		// A fresh launch binds again and shows the pause icon because the service is still
		// recording.
		assertEquals(R.drawable.pause, image(back, R.id.playorpause));
		settle();
		assertMeters(back, "222m", "222m", "222m");
		click(back, R.id.playorpause);
		activities.remove(0).pause().stop().destroy();

		move();
		settle();
		MainActivity paused = launch();
		assertEquals(R.drawable.play, image(paused, R.id.playorpause));
		assertEquals(R.drawable.pause2, image(paused, R.id.printpause));
		// Paused before the last move, the relaunch shows the play icon and the held 222 m.
		assertMeters(paused, "222m", "222m", "222m");
		Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}
}
