package vellevan.apps.chinesechessbluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Drives GameActivity as a player does: taps on the board, dialog buttons, and waits. */
final class GameTestSupport {
	private GameTestSupport() {
	}

	/** The host's set-up: Robolectric's MediaPlayer plays only sounds it was told about. */
	static void registerMoveSound() {
		Context context = RuntimeEnvironment.getApplication();
		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.normal_turn);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** Saves a same-phone game under the app's own keys: pieces as {id, row, col}, red to move. */
	static void saveGame(int timeLimit, int[]... pieces) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences(ConstantValue.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 9; c++) {
				editor.putInt(ConstantValue.getCellKey(r, c), ConstantValue.BLANK);
			}
		}
		for (int[] piece : pieces) {
			editor.putInt(ConstantValue.getCellKey(piece[1], piece[2]), piece[0]);
		}
		editor.putInt(ConstantValue.TURN_STATE_KEY, ConstantValue.RED_TURN);
		editor.putInt(ConstantValue.PREV_TURN_START_ROW_KEY, -1);
		editor.putBoolean(ConstantValue.ENABLE_TIME_LIMIT_KEY, timeLimit > 0);
		editor.putInt(ConstantValue.TIME_LIMIT_KEY, timeLimit);
		editor.commit();
	}

	static <T> T field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	static String turnText(GameActivity game) {
		return GameTestSupport.<TextView>field(game, "mTurnStateText").getText().toString();
	}

	static Button button(GameActivity game, String name) {
		return field(game, name);
	}

	static ImageView piece(GameActivity game, int id) {
		return GameTestSupport.<ImageView[]>field(game, "mChessManImage")[id];
	}

	static int[][] board(GameActivity game) {
		return field(game, "mGameBoard");
	}

	/** The cell a view is drawn on, as {row, col}: row r sits (9 - r) cells from the top. */
	static int[] cellOf(GameActivity game, View view) {
		float cell = GameTestSupport.<Float>field(game, "mCellWidth");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return new int[] { 9 - Math.round(params.topMargin / cell), Math.round(params.leftMargin / cell) };
	}

	/** Taps the centre of a cell on the board image, then lets any move run to its end. */
	static void tap(GameActivity game, int row, int col) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup boardLayout = (ViewGroup) ((ViewGroup) layout.getChildAt(1)).getChildAt(1);
		float cell = GameTestSupport.<Float>field(game, "mCellWidth");
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (col + 0.5f) * cell, (9 - row + 0.5f) * cell, 0);
		boardLayout.getChildAt(0).dispatchTouchEvent(up);
		settle();
	}

	static void move(GameActivity game, int startRow, int startCol, int endRow, int endCol) {
		tap(game, startRow, startCol);
		tap(game, endRow, endCol);
	}

	/** Runs the main looper until no move animation is left running. */
	static void settle() {
		boolean animating;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			animating = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				animating |= thread.getClass().getName().endsWith("$TurnAnimationThread");
			}
			if (animating) {
				sleepReal(20);
			}
		} while (animating);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleepReal(10);
			settle();
		}
	}

	/** Waits in real time, as the activity's threads do, running the main looper meanwhile. */
	static void sleepReal(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String dialogText(AlertDialog dialog) {
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	static void answer(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
