/*
 * Tests the start screen under Robolectric. Each test builds a fresh MainActivity, clicks one of
 * its buttons found by label, and checks what follows. Launches are read from the activity
 * shadow's queue of started intents; a game launch is then built into a real GameActivity to check
 * its play type and title. Bluetooth cases set the shadow adapter's state before the activity is
 * built. The adapter-off case also feeds results back through the shadow, first a cancel and then
 * an accept.
 */
package vellevan.apps.chinesechessbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Button button(Activity activity, String text) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		// The buttons sit in the third child of the content view's root layout. The match is on
		// exact label text, and a missing label fails the test rather than returning null.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(2);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button button = (Button) buttons.getChildAt(i);
			if (button.getText().toString().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Checks that the started intent opens GameActivity with that play type, and opens it. */
	private static GameActivity assertGameStarted(Activity from, int playType) {
		// getNextStartedActivity takes the intent off the queue, so each call consumes one launch.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(playType, started.getIntExtra(ConstantValue.PLAY_TYPE_KEY, -1));
		GameActivity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
		if (playType == ConstantValue.PLAY_TYPE_BLUETOOTH) {
			// A Bluetooth game's service must already hold a server socket once setup has run.
			assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(game, "mBtService"), "mServerSocket"));
		}
		return game;
	}

	@Test
	public void opensWithAdBannerAndThreeButtons() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof AdView);
		for (String text : new String[] { "2 Players", "2 Players via Bluetooth", "Exit" }) {
			assertEquals(View.VISIBLE, button(main, text).getVisibility());
		}
	}

	@Test
	public void twoPlayersStartsSamePhoneGame() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		button(main, "2 Players").performClick();
		GameActivity game = assertGameStarted(main, ConstantValue.PLAY_TYPE_FACE_TO_FACE);
		assertEquals("2 Players", game.getTitle().toString());
	}

	@Test
	public void bluetoothWithAdapterOnStartsBluetoothGame() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		button(main, "2 Players via Bluetooth").performClick();
		GameActivity game = assertGameStarted(main, ConstantValue.PLAY_TYPE_BLUETOOTH);
		assertEquals("2 Players (Not connected)", game.getTitle().toString());
	}

	@Test
	public void bluetoothWithAdapterOffAsksToEnableIt() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		button(main, "2 Players via Bluetooth").performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// A cancelled request must not lead to any launch, which the following assertNull checks
		// against the now empty queue.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());

		button(main, "2 Players via Bluetooth").performClick();
		request = shadowOf(main).getNextStartedActivity();
		// The adapter is switched on before the OK result is delivered, so the activity sees it
		// enabled when it handles the result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		assertGameStarted(main, ConstantValue.PLAY_TYPE_BLUETOOTH);
	}

	@Test
	public void bluetoothWithoutAdapterToasts() {
		// With Bluetooth marked unsupported the shadow offers no default adapter, so the button
		// must show a toast and start nothing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		button(main, "2 Players via Bluetooth").performClick();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void exitClosesStartScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		button(main, "Exit").performClick();
		// Exit passes only if the click puts the activity into finishing state.
		assertTrue(main.isFinishing());
	}
}
