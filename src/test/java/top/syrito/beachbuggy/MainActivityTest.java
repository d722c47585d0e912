/*
 * Robolectric tests of MainActivity's start-up: the Capacitor web view, the Lan plugin, the window
 * flags, media autoplay and hidden system bars. They also check that back asks the page before
 * leaving, and that pause and resume mute and unmute Howler and hide the bars again. Each test
 * starts a fresh activity through launch, which LanPluginTest also uses.
 */
package top.syrito.beachbuggy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.CapacitorWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Launches MainActivity on a device whose WebView package Robolectric would otherwise lack. */
	public static ActivityController<MainActivity> launch() {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.0.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		// setup drives the activity through create, start and resume, so each test begins with a
		// resumed activity.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Before
	public void start() {
		controller = launch();
		activity = controller.get();
	}

	@Test
	public void startsTheBridgeWithTheLanPluginFullScreen() {
		assertTrue(activity.getBridge().getWebView() instanceof CapacitorWebView);
		assertNotNull(activity.getBridge().getPlugin("Lan"));
		WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
		assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, attributes.layoutInDisplayCutoutMode);
		assertFalse(webView().getSettings().getMediaPlaybackRequiresUserGesture());
		assertBarsHidden();
	}

	@Test
	public void backLeavesOnlyWhenThePageSaysSo() {
		activity.getOnBackPressedDispatcher().onBackPressed();
		ShadowWebView page = shadowOf(webView());
		// Back sends the page an event with detail 'back', and the page's answer comes to the
		// script's callback.
		assertTrue(page.getLastEvaluatedJavascript().contains("detail: 'back'"));

		// The answer arrives JSON-encoded, hence the quotes; any other string, or null, keeps the
		// app in front.
		page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"game\"");
		page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"leave\"");
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void mutesWhilePausedAndHidesTheBarsAgain() {
		controller.pause();
		assertEquals("window.Howler && Howler.mute(true)", shadowOf(webView()).getLastEvaluatedJavascript());

		// The bars are shown first, so the later check proves that resume hid them again rather
		// than that they stayed hidden.
		showBars();
		controller.resume();
		assertEquals("window.Howler && Howler.mute(false)", shadowOf(webView()).getLastEvaluatedJavascript());
		assertBarsHidden();

		showBars();
		// Regaining window focus also hides the bars again.
		activity.onWindowFocusChanged(true);
		assertBarsHidden();
	}

	private void showBars() {
		activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
		// This confirms the show took effect; otherwise the hidden check afterwards would prove
		// nothing.
		assertNotEquals(0, insets().getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
	}

	private void assertBarsHidden() {
		// Hidden means no system-bar bits are left among the requested visible types, with the
		// bars still reachable by a swipe.
		assertEquals(0, insets().getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets().getSystemBarsBehavior());
	}

	private InsetsController insets() {
		return (InsetsController) activity.getWindow().getInsetsController();
	}

	private WebView webView() {
		return activity.getBridge().getWebView();
	}
}
