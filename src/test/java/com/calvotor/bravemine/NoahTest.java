/*
 * Tests MineNoahWrapper. A banner or offer becomes available only after a connect, and offers
 * carry the latest GUID. Failed connects are retried at most three times per chain of failures.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class NoahTest extends MineTestBase {
	private static final String NOAH_ID = "MineNoahWrapper.setNoahIdToNative";

	@Test
	public void connectShowsRequestedBannerAndOpensOffer() {
		// resumed: connecting again
		controller.pause();
		controller.resume();
		MineNoahWrapper.showBannerJni();
		// The banner, view id 100, is not added on request before a connect, and no offer is
		// available yet.
		assertNull(mine.findViewById(100));
		assertFalse(MineNoahWrapper.isAvailableOfferJni());

		MineNoahWrapper.connectJni(123);
		idle();
		assertEquals(3, calls(NOAH_ID).size());
		View banner = mine.findViewById(100);
		assertTrue(banner.isShown());
		assertTrue(MineNoahWrapper.isAvailableOfferJni());

		MineNoahWrapper.showOfferJni();
		// The offer screen carries the GUID from the connect, 123, until sendGUIDJni replaces it
		// with 456.
		assertEquals("123", shadowOf(mine.getApplication()).getNextStartedActivity().getStringExtra("guid"));
		MineNoahWrapper.sendGUIDJni(456);
		idle();
		MineNoahWrapper.showOfferJni();
		assertEquals("456", shadowOf(mine.getApplication()).getNextStartedActivity().getStringExtra("guid"));

		MineNoahWrapper.hideBannerJni();
		assertNull(mine.findViewById(100));
		controller.pause();
		// Pausing makes the offer unavailable again.
		assertFalse(MineNoahWrapper.isAvailableOfferJni());
	}

	@Test
	public void failedConnectRetriesThreeTimesThenStops() {
		MineNoahWrapper noah = MineNoahWrapper.getInstance();
		for (int i = 0; i < 4; i++) {
			// Code 901 counts as a failure; four in a row give three retries, so 1 id call from
			// launch plus 3.
			noah.onConnect(901);
		}
		idle();
		assertEquals(1 + 3, calls(NOAH_ID).size());

		// the counter starts again for a later chain of failures
		for (int i = 0; i < 4; i++) {
			noah.onConnect(901);
		}
		idle();
		// A second chain of four failures adds another 3, so the retry count is reset between
		// chains.
		assertEquals(1 + 3 + 3, calls(NOAH_ID).size());
	}
}
