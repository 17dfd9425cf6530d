/*
 * Exercises MineAndroidBrowser through its static native entry points on a Robolectric WebView.
 * The tests cover placement, visibility, URL loading, history with back-key handling, and
 * teardown. They also cover how page events and intercepted URLs are split between the page, sound
 * playback and engine commands. Calls that the browser queues for the GL thread are checked only
 * after flushGL has let them run.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import org.cocos2dx.lib.EngineNatives;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends MineTestBase {
	private static final String PAGE = "http://localhost/news/1";

	/**
	 * createView takes the URL, x, y, width, height and visibility; the WebView is read back from
	 * the singleton afterwards.
	 */
	private WebView create(String url, boolean visible) {
		MineAndroidBrowser.createView(url, 10, 20, 300, 400, visible);
		return MineAndroidBrowser.getInstance().webView;
	}

	@Test
	public void browserShowsNavigatesGoesBackAndCloses() {
		WebView web = create(PAGE, true);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		// The view is placed with absolute layout params taken from the createView arguments, so x
		// is 10 and height is 400.
		AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) web.getLayoutParams();
		assertEquals(10, place.x);
		assertEquals(400, place.height);

		MineAndroidBrowser.setWebViewVisibleJni(false);
		assertEquals(View.INVISIBLE, web.getVisibility());
		// Hiding the view also tells the page through a javascript: URL, with 0 for hidden.
		assertEquals("javascript:setWebViewVisible(0);", shadow.getLastLoadedUrl());
		MineAndroidBrowser.setWebViewVisibleJni(true);
		assertEquals(View.VISIBLE, web.getVisibility());

		MineAndroidBrowser.updateURLJni("http://localhost/news/2");
		assertEquals("http://localhost/news/2", shadow.getLastLoadedUrl());
		MineAndroidBrowser.reloadJni();
		// the pages the WebView went through
		shadow.pushEntryToHistory(PAGE);
		shadow.pushEntryToHistory("http://localhost/news/2");
		shadow.pushEntryToHistory("http://localhost/news/3");
		assertTrue(MineAndroidBrowser.isCanBackJni());
		assertTrue(MineAndroidBrowser.backURLJni());
		// The first step back comes through backURLJni; the second comes through the back key,
		// which Mine.onKeyDown consumes by returning true.
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(mine.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, shadow.getGoBackInvocations());
		// After two steps back from the third entry, the first page is current and no further back
		// step is possible.
		assertFalse(MineAndroidBrowser.isCanBackJni());
		mine.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The third back press is not taken by the WebView, so the goBack count stays at 2.
		assertEquals(2, shadow.getGoBackInvocations());

		MineAndroidBrowser.deleteViewJni();
		assertNull(MineAndroidBrowser.getInstance().webView);
		assertNull(MineAndroidBrowser.container);
		// Deleting removes the WebView's own parent from its parent as well, besides clearing both
		// static references.
		assertNull(web.getParent().getParent());
		// With no WebView left, backURLJni reports that it could not go back.
		assertFalse(MineAndroidBrowser.backURLJni());
	}

	@Test
	public void pageEventsRouteSoundsCommandsAndScript() throws Exception {
		WebView web = create(PAGE, true);
		WebViewClient client = shadowOf(web).getWebViewClient();
		View spinner = MineAndroidBrowser.getInstance().progressBar;

		client.onPageStarted(web, PAGE, null);
		client.onPageFinished(web, PAGE);
		// When a page finishes, EngineNatives.SCRIPT is run in it and the spinner is hidden; the
		// next page start shows the spinner again.
		assertEquals("javascript:" + EngineNatives.SCRIPT, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, spinner.getVisibility());
		client.onPageStarted(web, "http://localhost/news/2", null);
		assertEquals(View.VISIBLE, spinner.getVisibility());

		// Sound URLs and mine: command URLs are intercepted and return true; an ordinary page URL
		// returns false and loads in the WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/snd/coin"));
		assertTrue(client.shouldOverrideUrlLoading(web, "mine:shop/open"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost/news/3"));
		flushGL();
		// Both lists are read after flushGL because these calls reach the engine on the GL thread;
		// a system touch sound is expected before the coin sound.
		assertEquals("[MineWebViewJni.playSoundJni(http://localhost/snd/91_se_system_touch), "
				+ "MineWebViewJni.playSoundJni(http://localhost/snd/coin)]", calls("MineWebViewJni.playSoundJni").toString());
		assertEquals("[MineWebViewJni.execUrlJni(mine:shop/open, false)]", calls("MineWebViewJni.execUrlJni").toString());
	}

	@Test
	public void commandUrlAtCreateGoesToEngineNotToPage() throws Exception {
		// A command URL given at creation, here with the view hidden.
		WebView web = create("mine:title", false);
		flushGL();
		assertEquals("[MineWebViewJni.execUrlJni(mine:title, false)]", calls("MineWebViewJni.execUrlJni").toString());
		// The command goes to the engine instead of the page, so nothing is loaded, and the hidden
		// flag also keeps the spinner invisible.
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, MineAndroidBrowser.getInstance().progressBar.getVisibility());
	}
}
