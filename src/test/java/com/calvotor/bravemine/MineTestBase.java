/*
 * Base for the Robolectric tests. Before each test it resets static state in the app singletons
 * and fakes by reflection, clears the recorded engine calls, then builds Mine through create,
 * start and resume and drains the main looper. The helpers run the main looper, read the app's
 * preferences, filter the recorded native calls, and wait for work on background or GL threads.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.noahapps.sdk.l;

import org.cocos2dx.lib.EngineNatives;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launches Mine as Android does, after clearing what one run left in the singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class MineTestBase {
	protected ActivityController<Mine> controller;
	protected Mine mine;

	@Before
	public void launchMine() throws Exception {
		for (Class<?> c : new Class<?>[] {MineNoahWrapper.class, MinePurchaseController.class, MineAmazonIAPController.class,
				MineAndroidBrowser.class, MiIndicatorController.class, MineAndroidUtil.class, MineLocalNotification.class,
				l.class, PurchasingService.class}) {
			// Static collections and maps are emptied in place, which works even when the field is
			// final; other non-final fields get their type's default, read from a new one-element
			// array (null, 0 or false). Final fields that are neither keep their value.
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(null);
				if (value instanceof Collection) {
					((Collection<?>) value).clear();
				} else if (value instanceof Map) {
					((Map<?, ?>) value).clear();
				} else if (!Modifier.isFinal(f.getModifiers())) {
					f.set(null, Array.get(Array.newInstance(f.getType(), 1), 0));
				}
			}
		}
		// Set after the loop, which would otherwise have reset it to false.
		MineAndroidBrowser.canGoBack = true;
		// Cleared before launch, so every recorded call belongs to this test.
		EngineNatives.CALLS.clear();
		// setup runs create, start and resume, so the instance, the handler and MineForeground are
		// set before any test code runs.
		controller = Robolectric.buildActivity(Mine.class).setup();
		mine = controller.get();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SharedPreferences prefs() {
		// The app's preferences file is named after the package, opened with mode 0.
		return mine.getSharedPreferences(mine.getPackageName(), 0);
	}

	/** The engine calls recorded so far whose text starts with prefix. */
	protected static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		// Background threads append to CALLS, so it is scanned under its lock, and a copy is
		// returned.
		synchronized (EngineNatives.CALLS) {
			for (String call : EngineNatives.CALLS) {
				if (call.startsWith(prefix)) {
					found.add(call);
				}
			}
		}
		return found;
	}

	/** Waits up to 5 s, running the main thread, until background work has made done true. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s; the looper is idled each round so posted
		// main-thread work runs. A timeout returns silently, so callers check the result
		// themselves.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/** Waits until background work has made count such calls. */
	protected static List<String> await(final String prefix, final int count) throws InterruptedException {
		// Idling first lets queued main-thread work record its calls before the wait.
		idle();
		waitFor(() -> calls(prefix).size() >= count);
		if (calls(prefix).size() < count) {
			// The message lists every recorded call, to show what arrived instead.
			fail("no " + prefix + " in " + EngineNatives.CALLS);
		}
		// Idling again runs what was posted with the calls, such as dialogs.
		idle();
		return calls(prefix);
	}

	/** Waits until what was queued on the GL thread has run. */
	protected void flushGL() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		mine.runOnGLThread(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Returns after 5 s even if the GL task never ran; no failure is raised.
		done.await(5, TimeUnit.SECONDS);
	}

	/** Waits until background work has shown a dialog with this message. */
	protected static void awaitDialog(String message) throws InterruptedException {
		waitFor(() -> message.equals(dialogMessage()));
		assertEquals(message, dialogMessage());
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null until any alert dialog has been shown.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
