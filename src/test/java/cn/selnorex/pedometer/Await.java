package cn.selnorex.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the main looper, 50 ms of its clock a step, while worker threads (HTTP calls, timers) finish; gives up after 15 s of real sleeps. */
public final class Await {
	private Await() {
	}

	public static void until(String what, BooleanSupplier done) {
		// counted in steps: this package reads Robolectric's clock (robolectric.properties)
		for (int step = 0; !done.getAsBoolean(); step++) {
			if (step == 750) {
				Assert.fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for an alert whose message is the given text. */
	public static void dialog(String message) {
		until("dialog \"" + message + "\"", () -> message.equals(latestMessage()));
	}

	public static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		CharSequence message = shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}
}
