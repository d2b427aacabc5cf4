/*
 * Tests VideoCallActivity through whole calls. After provisioning, the core receives a call from
 * the front door, and the intent the app started builds the call screen. Each test then presses
 * buttons, keys or touches and checks the views, the call's state and the messages the station
 * received. The controller is paused after each test so the screen no longer counts as visible.
 * Touch helpers give events rising timestamps so separate gestures are not merged.
 */
package de.evmevan.welcome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.evmevan.welcome.settings.SystemSettingsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

public class VideoCallTest extends AppTest {
	/**
	 * Core and call of the current test, set by ring and used by the checks.
	 */
	private LinphoneCore lc;
	private LinphoneCall call;
	/**
	 * Kept so that leave can pause the screen after the test.
	 */
	private ActivityController<VideoCallActivity> controller;

	/** After provisioning as this user, the front door calls and the app opens the call's screen. */
	private VideoCallActivity ring(String user) throws Exception {
		provision(user, "secret");
		lc = LinphoneManager.getLc();
		call = lc.receiveCall(FRONT_DOOR);
		// Builds the screen from the intent MainApplication started for the incoming call, so it
		// gets exactly what the app passes.
		controller = Robolectric.buildActivity(VideoCallActivity.class, shadowOf(app).getNextStartedActivity());
		// visible() attaches the window, so views are laid out and the activity counts as visible.
		controller.setup().visible();
		// Runs the main-thread work queued so far before the screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The screen leaves, so that it is not visible in the next test. */
	@After
	public void leave() {
		// Otherwise VideoCallActivity.isVisible could still be true, and MainApplication would not
		// start the screen in the next test.
		controller.pause();
	}

	private void click(VideoCallActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click lets posted work finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean shown(VideoCallActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void incomingCallShowsTheStationsEarlyVideo() throws Exception {
		VideoCallActivity activity = ring("anna");
		// The station name from the sample provisioning is shown for the caller's address.
		assertEquals("Front door", ((TextView) activity.findViewById(R.id.osname)).getText().toString());
		assertTrue(shown(activity, R.id.videoSurface));
		assertFalse(shown(activity, R.id.novideo));
		// While the call rings, the accept and hang buttons are offered. The in-call hang button
		// stays hidden until the call is answered.
		assertTrue(shown(activity, R.id.call));
		assertTrue(shown(activity, R.id.hang));
		assertFalse(shown(activity, R.id.incallHang));
	}

	@Test
	public void withoutNeonTheNoVideoImageShows() throws Exception {
		// With only an x86_64 ABI reported, the screen shows the no-video image in place of the
		// video surface.
		ShadowBuild.setSupportedAbis(new String[] { "x86_64" });
		VideoCallActivity activity = ring("anna");
		assertTrue(shown(activity, R.id.novideo));
		assertFalse(shown(activity, R.id.videoSurface));
	}

	@Test
	public void acceptThenHangUp() throws Exception {
		VideoCallActivity activity = ring("anna");
		click(activity, R.id.call);
		// Accepting takes the call to StreamsRunning, and the buttons switch to the in-call set.
		assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
		assertTrue(shown(activity, R.id.incallHang));
		assertTrue(shown(activity, R.id.mute));
		assertTrue(shown(activity, R.id.snapshot));
		assertFalse(shown(activity, R.id.call));

		// Back does not close the call; the volume keys change its volume
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 3 makes one volume-down press visible as 2.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		// Keys go straight to onKeyDown. After Back the screen must stay open during the call.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(activity.isFinishing());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

		click(activity, R.id.incallHang);
		// Hanging up removes the only call from the core and closes the screen.
		assertEquals(0, lc.getCallsNb());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedCallShowsBusyAndCloses() throws Exception {
		VideoCallActivity activity = ring("anna");
		// The failure with reason "Busy here" must lead to a toast naming the station as busy, and
		// then the screen closes.
		lc.failCall(call, "Busy here");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Front door is busy", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void doorLightAndSnapshotReachTheStation() throws Exception {
		VideoCallActivity activity = ring("anna");
		click(activity, R.id.call);
		click(activity, R.id.door);
		click(activity, R.id.light);
		click(activity, R.id.snapshot);
		// Door, light and snapshot each send one message to the station in press order, and the
		// station must receive exactly these three.
		assertEquals(Arrays.asList("1", "2", "3"), lc.getMessagesReceivedBy(FRONT_DOOR));
	}

	@Test
	public void aUserWithoutTheRightsHasNoDoorOrLight() throws Exception {
		// For this sample user the door and light buttons are GONE, taking no space, rather than
		// merely invisible.
		VideoCallActivity activity = ring("ben");
		assertEquals(View.GONE, activity.findViewById(R.id.door).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.light).getVisibility());
	}

	@Test
	public void systemSettingHidesTheDoorOpener() throws Exception {
		// The door row's child at index 2 is clicked, which in a ToggleSettingMenu row (icon,
		// text, toggle) is the toggle. This switches the door opener off before the call.
		SystemSettingsActivity settings = Robolectric.setupActivity(SystemSettingsActivity.class);
		((ViewGroup) settings.findViewById(R.id.door)).getChildAt(2).performClick();
		VideoCallActivity activity = ring("anna");
		assertEquals(View.GONE, activity.findViewById(R.id.door).getVisibility());
		// Only the door button disappears. The light button stays for a user who has that right.
		assertTrue(shown(activity, R.id.light));
	}

	@Test
	public void muteFollowsTheCore() throws Exception {
		VideoCallActivity activity = ring("anna");
		click(activity, R.id.call);
		ImageButton mute = (ImageButton) activity.findViewById(R.id.mute);
		click(activity, R.id.mute);
		assertTrue(lc.isMicMuted());
		// The button image follows the core's mute state: bj_mute_on while muted, bj_mute_off
		// after unmuting.
		assertEquals(R.drawable.bj_mute_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
		click(activity, R.id.mute);
		assertFalse(lc.isMicMuted());
		assertEquals(R.drawable.bj_mute_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Event clock for the touch helpers, starting at the current uptime.
	 */
	private long time = SystemClock.uptimeMillis();

	private void touch(VideoCallActivity activity, int action, float x, float y) {
		// Each event comes 50 ms after the previous one, with the down time equal to the event
		// time.
		time += 50;
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		// Passed straight to the activity, so its own gesture handling sees each event.
		activity.onTouchEvent(event);
		// Returned to the MotionEvent pool once the activity has handled it.
		event.recycle();
	}

	private void swipe(VideoCallActivity activity, float from, float to) {
		touch(activity, MotionEvent.ACTION_DOWN, from, 200);
		// Two moves, at the midpoint and at the end, make up the drag. For example, 300 to 100
		// passes 200, all at y 200.
		touch(activity, MotionEvent.ACTION_MOVE, (from + to) / 2, 200);
		touch(activity, MotionEvent.ACTION_MOVE, to, 200);
		touch(activity, MotionEvent.ACTION_UP, to, 200);
		// A one-second gap keeps the next gesture apart from this one.
		time += 1000;
	}

	private void doubleTap(VideoCallActivity activity) {
		// Two taps at one point, 50 ms between events, so down, up, down, up span 150 ms.
		touch(activity, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, MotionEvent.ACTION_UP, 100, 200);
		touch(activity, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, MotionEvent.ACTION_UP, 100, 200);
		time += 1000;
	}

	@Test
	public void doubleTapZoomsScrollPansAndSwipesSwitchCameras() throws Exception {
		VideoCallActivity activity = ring("anna");
		click(activity, R.id.call);

		doubleTap(activity);
		float[] zoom = call.getZoom();
		// The first double tap zooms in, so the first zoom value rises above 1.
		assertTrue(zoom[0] > 1);
		swipe(activity, 300, 100);
		// While zoomed, a right-to-left swipe must increase the second zoom value.
		assertTrue(call.getZoom()[1] > zoom[1]);
		doubleTap(activity);
		// The second double tap returns the zoom to exactly 1.
		assertEquals(1, call.getZoom()[0], 0);

		swipe(activity, 300, 100);
		swipe(activity, 100, 300);
		List<String> received = lc.getMessagesReceivedBy(FRONT_DOOR);
		// Unzoomed, the two swipes in opposite directions must each send one message, and the
		// station receives exactly these two in swipe order.
		assertEquals(Arrays.asList("7", "8"), received);
	}
}
