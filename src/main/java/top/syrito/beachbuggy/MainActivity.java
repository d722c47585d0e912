/*
 * Hosts the game page in a Capacitor bridge WebView, keeping the screen on and drawing edge to
 * edge under the display cutout. System bars are hidden again on create, on resume and whenever
 * focus returns. Back presses go to the page: BACK_JS either sends a 'back' command to the game's
 * input target or answers 'leave', and then the task moves to the background. Howler audio is
 * muted on pause and unmuted on resume. WebView access goes through webView(), which yields null
 * while no bridge exists.
 */
package top.syrito.beachbuggy;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import top.syrito.beachbuggy.lan.LanPlugin;

public class MainActivity extends BridgeActivity {
	private static final String BACK_JS =
		"(function () {" +
		"  var bbr = window.bbr;" +
		"  if (!bbr || !bbr.input) return 'leave';" +
		"  var home = bbr.home;" +
		"  if (home && home.active && !(home.messageBox && home.messageBox.isOpen)) return 'leave';" +
		"  bbr.input.dispatchEvent(new CustomEvent('command', { detail: 'back' }));" +
		"  return 'game';" +
		"})()";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The plugin is registered before super.onCreate, which builds the bridge.
		registerPlugin(LanPlugin.class);
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Opt in to the notch/display-cutout area so the page can fill edge-to-edge.
		WindowCompat.setDecorFitsSystemWindows(window, false);
		// API 30 and up allows every edge, API 28 to 29 only the short edges, and older versions
		// set no cutout mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		// bridge is created in super.onCreate, so attach the autoplay override after it
		WebView wv = webView();

		if (wv != null) {
			wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		immersive();

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				WebView wv = webView();

				if (wv == null) {
					moveTaskToBack(true);
					return;
				}

				wv.evaluateJavascript(BACK_JS, result -> {
					// evaluateJavascript hands back the result JSON-encoded, so 'leave' arrives
					// with its quotes; any other result, null included, keeps the app in front.
					if ("\"leave\"".equals(result)) moveTaskToBack(true);
				});
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		immersive();
		javascript("window.Howler && Howler.mute(false)");
	}

	@Override
	public void onPause() {
		javascript("window.Howler && Howler.mute(true)");
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) immersive();
	}

	private void immersive() {
		Window window = getWindow();
		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		// A swipe shows the bars only briefly, and they hide again by themselves.
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		controller.hide(WindowInsetsCompat.Type.systemBars());
	}

	private WebView webView() {
		return bridge != null ? bridge.getWebView() : null;
	}

	private void javascript(String js) {
		WebView wv = webView();
		if (wv != null) wv.evaluateJavascript(js, null);
	}
}
