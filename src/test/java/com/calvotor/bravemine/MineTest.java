/*
 * Checks the Mine lifecycle. After setup the static instance and the main-looper handler are set.
 * Each pause and resume flips the active flag and MineForeground, and each resume makes the Noah
 * wrapper send one more id to native code.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;

public class MineTest extends MineTestBase {
	@Test
	public void startSetsInstanceForegroundAndReconnectsNoah() {
		assertSame(mine, Mine.getInstance());
		assertSame(Looper.getMainLooper(), Mine.getHandler().getLooper());
		assertTrue(mine.isActive());
		assertEquals(1, prefs().getInt("MineForeground", -1));
		assertEquals(1, calls("MineNoahWrapper.setNoahIdToNative").size());

		controller.pause();
		assertFalse(mine.isActive());
		assertEquals(0, prefs().getInt("MineForeground", -1));

		controller.resume();
		idle();
		assertEquals(1, prefs().getInt("MineForeground", -1));
		// One id call came from the first launch, and the resume adds the second.
		assertEquals(2, calls("MineNoahWrapper.setNoahIdToNative").size());
	}
}
