/*
 * Drives GameActivity in its same-phone mode through Robolectric, with both sides tapping one
 * board and red on row 0. It covers the New Game dialog and its time-limit options, and moves,
 * captures, checks and mate as shown by toasts and turn text. It also covers a single undo, a
 * countdown running out, and a game saved on exit then resumed in a new activity. Some tests start
 * from a position stored with saveGame before open().
 */
package vellevan.apps.chinesechessbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vellevan.apps.chinesechessbluetooth.GameTestSupport.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The same-phone game (play_type 100), played by taps. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Before
	public void setUp() {
		registerMoveSound();
	}

	/**
	 * Each call builds a new activity. After an exit confirmed with back, the next call resumes
	 * the saved game, as backSavesAndTwoPlayersResumes shows.
	 */
	private static GameActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		intent.putExtra(ConstantValue.PLAY_TYPE_KEY, ConstantValue.PLAY_TYPE_FACE_TO_FACE);
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	/**
	 * Confirms the New Game dialog with its defaults, so the test starts from the full opening
	 * position.
	 */
	private static GameActivity newGame() {
		GameActivity game = open();
		button(game, "mNewGameButton").performClick();
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		return game;
	}

	@Test
	public void newGameSetsUpBoardWithRedAtBottom() {
		GameActivity game = open();
		button(game, "mNewGameButton").performClick();
		AlertDialog dialog = dialog();
		assertEquals("New Game", shadowOf(dialog).getTitle());
		CheckBox limit = (CheckBox) dialog.findViewById(R.id.time_limit_check);
		RadioButton oneMinute = (RadioButton) dialog.findViewById(R.id.one_minute_check);
		RadioButton twoMinutes = (RadioButton) dialog.findViewById(R.id.two_minute_check);
		// The minute options stay disabled until the limit box is checked. Checking two minutes
		// clears one minute.
		assertFalse(oneMinute.isEnabled());
		limit.setChecked(true);
		assertTrue(oneMinute.isEnabled());
		twoMinutes.setChecked(true);
		assertFalse(oneMinute.isChecked());
		answer(dialog, DialogInterface.BUTTON_POSITIVE);

		for (int id = 0; id < 32; id++) {
			assertEquals(View.VISIBLE, piece(game, id).getVisibility());
		}
		assertArrayEquals(new int[] { 0, 4 }, cellOf(game, piece(game, ConstantValue.RED_GENERAL)));
		assertArrayEquals(new int[] { 9, 4 }, cellOf(game, piece(game, ConstantValue.BLACK_GENERAL)));
		assertEquals("Red's turn", turnText(game));
		// The two-minute option sets mLimitTime to 120 seconds.
		assertEquals(120, (int) GameTestSupport.<Integer>field(game, "mLimitTime"));
	}

	@Test
	public void tapsMoveCaptureCheckAndMate() {
		saveGame(0, new int[] { ConstantValue.RED_GENERAL, 0, 4 }, new int[] { ConstantValue.RED_CHARIOT_1, 5, 0 },
				new int[] { ConstantValue.RED_CHARIOT_2, 4, 8 }, new int[] { ConstantValue.BLACK_GENERAL, 9, 4 },
				new int[] { ConstantValue.BLACK_ADVISOR_1, 8, 4 }, new int[] { ConstantValue.BLACK_CHARIOT_2, 7, 3 },
				new int[] { ConstantValue.BLACK_HORSE_1, 9, 0 });
		GameActivity game = open();
		assertEquals("Red's turn", turnText(game));

		// The black chariot on (7,3) watches file 3, so this move is refused as a lost turn. The
		// next one, a chariot moving aslant, is refused as invalid; neither moves a piece.
		move(game, 0, 4, 0, 3); // into the black chariot's file
		assertEquals("Lose turn", ShadowToast.getTextOfLatestToast());
		move(game, 5, 0, 6, 1);
		assertEquals("Invalid turn", ShadowToast.getTextOfLatestToast());
		assertEquals(ConstantValue.RED_GENERAL, board(game)[0][4]);
		assertEquals(ConstantValue.RED_CHARIOT_1, board(game)[5][0]);

		// After the refused move the chariot stays selected, so one tap on the target makes the
		// move.
		tap(game, 9, 0); // the chariot still selected takes the horse and checks
		assertEquals(View.GONE, piece(game, ConstantValue.BLACK_HORSE_1).getVisibility());
		assertArrayEquals(new int[] { 9, 0 }, cellOf(game, piece(game, ConstantValue.RED_CHARIOT_1)));
		assertEquals("CHECK!", ShadowToast.getTextOfLatestToast());
		assertEquals("Black's turn", turnText(game));

		move(game, 7, 3, 9, 3);
		assertEquals("Red's turn", turnText(game));
		// The second chariot reaching row 9 gives mate, and the turn text reports Red's win.
		move(game, 4, 8, 9, 8);
		assertEquals("Red win", turnText(game));

		// Once the game is over, a tap selects nothing and the focus marker stays hidden.
		tap(game, 9, 3);
		assertEquals(View.GONE, GameTestSupport.<View>field(game, "mFocusImage").getVisibility());
	}

	@Test
	public void undoTakesBackLastMoveOnce() {
		// Every MediaPlayer the game creates is recorded, so the move sound can be checked.
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		GameActivity game = newGame();
		assertFalse(button(game, "mUndoButton").isEnabled());
		move(game, 2, 1, 9, 1); // cannon takes the horse
		// Running the main looper for 100 ms lets the sound finish; END means the player was
		// released after playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState()); // played, then released
		assertEquals(View.GONE, piece(game, ConstantValue.BLACK_HORSE_1).getVisibility());
		assertTrue(button(game, "mUndoButton").isEnabled());

		button(game, "mUndoButton").performClick();
		settle();
		assertEquals(View.VISIBLE, piece(game, ConstantValue.BLACK_HORSE_1).getVisibility());
		assertEquals(ConstantValue.BLACK_HORSE_1, board(game)[9][1]);
		assertEquals(ConstantValue.RED_CANNON_1, board(game)[2][1]);
		assertArrayEquals(new int[] { 2, 1 }, cellOf(game, piece(game, ConstantValue.RED_CANNON_1)));
		assertEquals("Red's turn", turnText(game));
		// Only one move can be taken back, since Undo is disabled again after use.
		assertFalse(button(game, "mUndoButton").isEnabled());
	}

	@Test
	public void timeLimitCountsDownAndTimesOut() {
		saveGame(3, new int[] { ConstantValue.RED_GENERAL, 0, 4 }, new int[] { ConstantValue.BLACK_GENERAL, 9, 3 });
		GameActivity game = open();
		TextView remaining = field(game, "mRemaningTimeText");
		// The countdown runs on real time, not the looper's clock, so the test sleeps: after 300
		// ms, 2 of the 3 seconds remain.
		sleepReal(300);
		assertEquals("Remaining time 2", remaining.getText().toString());
		waitFor(() -> remaining.getText().toString().equals("Time out!"));
		// Red was to move when its time ran out, so Black wins, and after that a tap selects
		// nothing.
		assertEquals("Black win", turnText(game));
		tap(game, 0, 4);
		assertEquals(View.GONE, GameTestSupport.<View>field(game, "mFocusImage").getVisibility());
	}

	@Test
	public void backSavesAndTwoPlayersResumes() {
		GameActivity game = newGame();
		move(game, 3, 4, 4, 4);

		game.onBackPressed();
		assertEquals("Exit|Do you want to exit?", dialogText(dialog()));
		// The negative answer keeps the activity open; the positive one finishes it and saves the
		// game.
		answer(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());
		game.onBackPressed();
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());

		GameActivity resumed = open();
		assertEquals("Black's turn", turnText(resumed));
		assertEquals(ConstantValue.RED_SOLDIER_3, board(resumed)[4][4]);
		assertArrayEquals(new int[] { 4, 4 }, cellOf(resumed, piece(resumed, ConstantValue.RED_SOLDIER_3)));
		// The resumed game also restores the markers for the last move's start and end cells.
		assertArrayEquals(new int[] { 3, 4 }, cellOf(resumed, GameTestSupport.<View>field(resumed, "mPreviousTurnFirstImage")));
		assertArrayEquals(new int[] { 4, 4 }, cellOf(resumed, GameTestSupport.<View>field(resumed, "mPreviousTurnLastImage")));
		move(resumed, 6, 4, 5, 4);
		assertEquals("Red's turn", turnText(resumed));
	}
}
