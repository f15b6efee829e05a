/*
 * Checks GameManager's move rules directly on a 10×9 int board that the test and the manager
 * share: turn() writes its moves into mBoard. newGame() lays out the opening with initGame(true,
 * true), and the second flag chooses the side on row 0, since initGame(true, false) puts the black
 * general there. setUp() fills the board itself and calls initGame(false, true) to play from that
 * position. checkTurn only judges a move, returning OK_TURN, WRONG_TURN or LOSE_TURN, and leaves
 * the board as it was. turn() makes the move and returns NORMAL_TURN, CHECKED_TURN or WIN_TURN.
 */
package vellevan.apps.chinesechessbluetooth;

import static org.junit.Assert.assertEquals;
import static vellevan.apps.chinesechessbluetooth.ConstantValue.*;

import java.util.Arrays;

import org.junit.Test;

/** GameManager's rules through its public calls, with red on row 0 as in a same-phone game. */
public class GameManagerTest {
	private final int[][] mBoard = new int[10][9];
	private final GameManager mManager = new GameManager(mBoard);

	private void newGame() {
		mManager.initGame(true, true);
	}

	/** A board holding just these pieces, each {id, row, col}. */
	private void setUp(int[]... pieces) {
		// Every cell becomes BLANK first, so the board holds just the listed pieces.
		for (int[] row : mBoard) {
			Arrays.fill(row, BLANK);
		}
		for (int[] piece : pieces) {
			mBoard[piece[1]][piece[2]] = piece[0];
		}
		mManager.initGame(false, true);
	}

	private int check(int turnState, int sr, int sc, int er, int ec) {
		// Calls to check leave the board alone, which is why one test can try several moves from
		// the same start.
		return mManager.checkTurn(new TurnInfo(sr, sc, er, ec), turnState);
	}

	/**
	 * The generals stand on files 3 and 5, so they never face each other along an open file and no
	 * test move is lost for that reason alone.
	 */
	private static final int[] GENERALS_APART_R = { RED_GENERAL, 0, 3 };
	private static final int[] GENERALS_APART_B = { BLACK_GENERAL, 9, 5 };

	@Test
	public void initGamePlacesRedOnRowZeroOrNine() {
		newGame();
		assertEquals(RED_GENERAL, mBoard[0][4]);
		assertEquals(RED_CANNON_1, mBoard[2][1]);
		assertEquals(RED_SOLDIER_5, mBoard[3][8]);
		assertEquals(BLACK_GENERAL, mBoard[9][4]);
		assertEquals(BLACK_SOLDIER_1, mBoard[6][0]);
		mManager.initGame(true, false);
		assertEquals(BLACK_GENERAL, mBoard[0][4]);
		assertEquals(RED_CHARIOT_2, mBoard[9][8]);
	}

	@Test
	public void chariotMovesStraightUntilBlocked() {
		newGame();
		assertEquals(OK_TURN, check(RED_TURN, 0, 0, 2, 0));
		// Reaching (4,0) means passing the soldier on (3,0).
		assertEquals(WRONG_TURN, check(RED_TURN, 0, 0, 4, 0));
		assertEquals(WRONG_TURN, check(RED_TURN, 0, 0, 1, 1));
	}

	@Test
	public void horseIsStoppedByItsLeg() {
		newGame();
		assertEquals(OK_TURN, check(RED_TURN, 0, 1, 2, 2));
		assertEquals(OK_TURN, check(RED_TURN, 0, 1, 2, 0));
		// The horse on (0,1) needs (0,2) empty to reach (1,3), but the elephant stands there.
		// (2,0) and (2,2) only need (1,1), which is empty.
		assertEquals(WRONG_TURN, check(RED_TURN, 0, 1, 1, 3)); // elephant on the leg
		assertEquals(WRONG_TURN, check(RED_TURN, 0, 1, 1, 1));
	}

	@Test
	public void elephantIsStoppedByItsEye() {
		setUp(new int[] { RED_GENERAL, 0, 3 }, new int[] { RED_CHARIOT_1, 5, 0 }, new int[] { RED_SOLDIER_1, 8, 5 },
				new int[] { BLACK_GENERAL, 9, 4 }, new int[] { BLACK_ELEPHANT_2, 9, 6 });
		// (8,5) is the midpoint between (9,6) and (7,4).
		assertEquals(WRONG_TURN, check(BLACK_TURN, 9, 6, 7, 4)); // the soldier on the eye
		// nor can that elephant block the chariot's check, so it is mate
		assertEquals(WIN_TURN, mManager.turn(new TurnInfo(5, 0, 5, 4), BLANK, RED_TURN));
	}

	@Test
	public void cannonNeedsOneScreenToCapture() {
		newGame();
		// (9,1) lies behind exactly one piece, at (7,1), so the cannon can capture there. A
		// capture at (7,1) itself has nothing in between.
		assertEquals(OK_TURN, check(RED_TURN, 2, 1, 9, 1));
		assertEquals(OK_TURN, check(RED_TURN, 2, 1, 6, 1));
		assertEquals(WRONG_TURN, check(RED_TURN, 2, 1, 7, 1)); // no screen
		assertEquals(WRONG_TURN, check(RED_TURN, 2, 1, 2, 8)); // jumps over a cannon without capturing
	}

	@Test
	public void elephantAndAdvisorStayHome() {
		setUp(GENERALS_APART_R, GENERALS_APART_B, new int[] { RED_ELEPHANT_1, 4, 2 }, new int[] { RED_ADVISOR_1, 1, 4 },
				new int[] { BLACK_ELEPHANT_1, 5, 2 });
		assertEquals(OK_TURN, check(RED_TURN, 4, 2, 2, 0));
		// Red's elephant may not cross into rows 5 to 9. Black's elephant on (5,2) may not cross
		// into rows 0 to 4, so (3,4) fails.
		assertEquals(WRONG_TURN, check(RED_TURN, 4, 2, 6, 4)); // across the river
		assertEquals(WRONG_TURN, check(RED_TURN, 4, 2, 3, 3));
		assertEquals(OK_TURN, check(BLACK_TURN, 5, 2, 7, 4));
		assertEquals(WRONG_TURN, check(BLACK_TURN, 5, 2, 3, 4));
		assertEquals(OK_TURN, check(RED_TURN, 1, 4, 2, 5));
		assertEquals(WRONG_TURN, check(RED_TURN, 1, 4, 1, 5));
		mBoard[1][4] = BLANK;
		mBoard[2][5] = RED_ADVISOR_1;
		// The palace spans rows 0 to 2 and columns 3 to 5 on red's side, and (3,6) is outside it.
		assertEquals(WRONG_TURN, check(RED_TURN, 2, 5, 3, 6)); // out of the palace
	}

	@Test
	public void generalStepsOnceInsidePalace() {
		setUp(GENERALS_APART_R, GENERALS_APART_B);
		// The general moves one step along a row or column and stays within columns 3 to 5, so
		// (0,2) fails.
		assertEquals(OK_TURN, check(RED_TURN, 0, 3, 1, 3));
		assertEquals(WRONG_TURN, check(RED_TURN, 0, 3, 0, 2));
		assertEquals(WRONG_TURN, check(RED_TURN, 0, 3, 2, 3));
		assertEquals(WRONG_TURN, check(BLACK_TURN, 9, 5, 9, 6));
	}

	@Test
	public void soldierTurnsSidewaysOnlyAcrossRiver() {
		setUp(GENERALS_APART_R, GENERALS_APART_B, new int[] { RED_SOLDIER_1, 3, 0 }, new int[] { RED_SOLDIER_2, 5, 2 },
				new int[] { BLACK_SOLDIER_1, 6, 6 }, new int[] { BLACK_SOLDIER_2, 4, 8 });
		// Before crossing the river a soldier only steps forward. Once across, it may also step
		// sideways, but never back. Black's soldier on row 6 has not crossed; the one on row 4
		// has.
		assertEquals(OK_TURN, check(RED_TURN, 3, 0, 4, 0));
		assertEquals(WRONG_TURN, check(RED_TURN, 3, 0, 3, 1));
		assertEquals(WRONG_TURN, check(RED_TURN, 3, 0, 2, 0));
		assertEquals(OK_TURN, check(RED_TURN, 5, 2, 5, 3));
		assertEquals(OK_TURN, check(RED_TURN, 5, 2, 6, 2));
		assertEquals(WRONG_TURN, check(RED_TURN, 5, 2, 4, 2));
		assertEquals(OK_TURN, check(BLACK_TURN, 6, 6, 5, 6));
		assertEquals(WRONG_TURN, check(BLACK_TURN, 6, 6, 6, 5));
		assertEquals(WRONG_TURN, check(BLACK_TURN, 6, 6, 7, 6));
		assertEquals(OK_TURN, check(BLACK_TURN, 4, 8, 4, 7));
	}

	@Test
	public void moveThatExposesOwnGeneralIsLost() {
		setUp(new int[] { RED_GENERAL, 0, 4 }, new int[] { BLACK_GENERAL, 9, 4 }, new int[] { RED_CHARIOT_1, 4, 4 },
				new int[] { BLACK_CHARIOT_1, 5, 3 });
		// File 4 between the generals is open apart from the red chariot, so moving it off the
		// file loses the turn.
		assertEquals(LOSE_TURN, check(RED_TURN, 4, 4, 4, 0)); // generals would face each other
		assertEquals(OK_TURN, check(RED_TURN, 4, 4, 6, 4));
		assertEquals(LOSE_TURN, check(RED_TURN, 0, 4, 0, 3)); // into the chariot's file
		// The red chariot on (4,4) already checks the black general. Moving the black chariot to
		// (5,0) does not block that check, so the move is lost.
		assertEquals(LOSE_TURN, check(BLACK_TURN, 5, 3, 5, 0));
	}

	@Test
	public void turnReportsNormalCheckAndMate() {
		setUp(GENERALS_APART_R, new int[] { BLACK_GENERAL, 9, 4 }, new int[] { RED_CHARIOT_1, 5, 0 },
				new int[] { RED_CHARIOT_2, 2, 8 }, new int[] { BLACK_SOLDIER_1, 6, 0 });
		assertEquals(NORMAL_TURN, mManager.turn(new TurnInfo(5, 0, 5, 1), BLANK, RED_TURN));
		assertEquals(RED_CHARIOT_1, mBoard[5][1]);
		assertEquals(BLANK, mBoard[5][0]);
		// On row 9 the chariot reaches the general across the empty (9,2) and (9,3).
		assertEquals(CHECKED_TURN, mManager.turn(new TurnInfo(5, 1, 9, 1), BLANK, RED_TURN));
		// Every step the black general could take lands on row 8 or row 9, and a chariot now
		// controls each of those rows.
		assertEquals(WIN_TURN, mManager.turn(new TurnInfo(2, 8, 8, 8), BLANK, RED_TURN)); // row 8 shut too
	}
}
