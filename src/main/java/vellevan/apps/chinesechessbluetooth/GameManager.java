/*
 * Encodes Chinese chess rules over a shared 10x9 int board, where each cell holds a piece code
 * from 0 to 31 or -1 for empty. initGame must run first: it fills the board or scans it, records
 * both generals' squares and records which side sits at row 0. checkTurn validates a proposed move
 * with isTurnable and then isLossGeneral. turn applies a move and reports mate, check or a normal
 * result; for mate, checkWinGame tests every move from generateTurn against isLossGeneral.
 * isLossGeneral may move a piece temporarily, so it always restores the board and the general
 * positions before it returns.
 */
package vellevan.apps.chinesechessbluetooth;

import java.util.ArrayList;

/**
 * 象棋走棋规则判定
 * 
 * @note 0等于红帅，1、2等于红士，3、4等于红相，5、6等于红马，7、8等于红车，9、10等于红炮，11~15等于红兵
 *		 16~31依序为黑方对应的棋子，-1等于空
 */
public class GameManager {

	/**
	 * Holds the caller's array reference, not a copy, so every move written here is visible to the
	 * caller and the reverse.
	 */
	private int mGameBoard[][]; // 棋盘二维阵列 [row][col]，10x9
	/**
	 * Kept in step with the board by initGame, turn and the temporary moves in isLossGeneral, so
	 * check tests can read the target general's square without scanning. Each holds {row, col}.
	 */
	private int[] mRedCaptainPos, mBlackCaptainPos; // 红帅与黑将的坐标，方便检查将军
	/**
	 * Selects which half of the board each side owns: when true, red owns rows 0-4 and black owns
	 * rows 5-9. Every river, palace and pawn-direction test in isTurnable and generateTurn derives
	 * from this flag and the side to move.
	 */
	private boolean mIsRedMain; // 红方是否位于棋盘上方(row 0)

	/**
	 * @param[in] refGameBoard -> 棋盘二维阵列
	 */
	public GameManager(int[][] refGameBoard) {
		// The board is shared, so initGame must run before any rule query, or the general
		// positions stay at {0,0}.
		mGameBoard = refGameBoard;
		mRedCaptainPos = new int[2]; // 等于{row,col}
		mBlackCaptainPos = new int[2]; // 等于{row,col}
	}

	/**
	 * @brief 初始化棋局，可指定是否重置为新棋局，以及红方是否在上方
	 * @param[in] newGame -> 是否重置为新棋局
	 * @param[in] isRedOnUp -> 红方是否在上方
	 */
	public void initGame(boolean newGame, boolean isRedOnUp) {
		// A new game clears all 90 cells and lays out the standard position; otherwise the board
		// is kept as given and only the generals are located.
		if (newGame) { // 重置现有设定
			int i, j, first, second, third;

			// 清除棋盘上所有棋纪录
			for (i = 0; i < 10; i++) {
				for (j = 0; j < 9; j++) {
					mGameBoard[i][j] = -1;
				}
			}

			// first, second and third are red's back row, cannon row and pawn row. With red on top
			// they are 0, 2 and 3; with red below they are 9, 7 and 6. Black uses 9 minus each
			// value, for example rows 9, 7 and 6 when red is on top.
			if (isRedOnUp) {
				first = 0;
				second = 2;
				third = 3;
			} else {
				first = 9;
				second = 7;
				third = 6;
			}

			// 依照规则将棋子放置于棋盘上
			mGameBoard[first][4] = 0;
			// Codes 1 to 8 are placed symmetrically about column 4: the lower code of each pair
			// goes to the left column (3, 2, 1, 0) and the higher code to the mirrored column (5,
			// 6, 7, 8).
			mGameBoard[first][3] = 1;
			mGameBoard[first][5] = 2;
			mGameBoard[first][2] = 3;
			mGameBoard[first][6] = 4;
			mGameBoard[first][1] = 5;
			mGameBoard[first][7] = 6;
			mGameBoard[first][0] = 7;
			mGameBoard[first][8] = 8;
			mGameBoard[second][1] = 9;
			mGameBoard[second][7] = 10;
			mGameBoard[third][0] = 11;
			mGameBoard[third][2] = 12;
			mGameBoard[third][4] = 13;
			mGameBoard[third][6] = 14;
			mGameBoard[third][8] = 15;
			// Black's codes are red's codes plus 16, placed on the mirrored rows in the same
			// columns.
			mGameBoard[9 - first][4] = 16;
			mGameBoard[9 - first][3] = 17;
			mGameBoard[9 - first][5] = 18;
			mGameBoard[9 - first][2] = 19;
			mGameBoard[9 - first][6] = 20;
			mGameBoard[9 - first][1] = 21;
			mGameBoard[9 - first][7] = 22;
			mGameBoard[9 - first][0] = 23;
			mGameBoard[9 - first][8] = 24;
			mGameBoard[9 - second][1] = 25;
			mGameBoard[9 - second][7] = 26;
			mGameBoard[9 - third][0] = 27;
			mGameBoard[9 - third][2] = 28;
			mGameBoard[9 - third][4] = 29;
			mGameBoard[9 - third][6] = 30;
			mGameBoard[9 - third][8] = 31;

			// 更新红黑将/帅的坐标
			if (isRedOnUp) {
				// The generals start on column 4 of each back row, which matches where codes 0 and
				// 16 were just placed.
				mRedCaptainPos[0] = 0;
				mRedCaptainPos[1] = 4;
				mBlackCaptainPos[0] = 9;
				mBlackCaptainPos[1] = 4;
			} else {
				mRedCaptainPos[0] = 9;
				mRedCaptainPos[1] = 4;
				mBlackCaptainPos[0] = 0;
				mBlackCaptainPos[1] = 4;
			}
		} else { // 依照既有棋盘寻找红黑将/帅的坐标
			// Stores the last square found holding 0 or 16. A general missing from the board
			// leaves its stored position unchanged.
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < 9; j++) {
					if (mGameBoard[i][j] == 0) {
						mRedCaptainPos[0] = i;
						mRedCaptainPos[1] = j;
					} else if (mGameBoard[i][j] == 16) {
						mBlackCaptainPos[0] = i;
						mBlackCaptainPos[1] = j;
					}
				}
			}
		}

		// Set in both branches because every later rule check depends on it, even when an existing
		// board is reused.
		mIsRedMain = isRedOnUp; // 纪录红方是否在上方
	}

	/**
	 * @brief 执行走棋，并判断走完后的胜负状态
	 * @note 200等于轮到红方走棋，201等于轮到黑方走棋
	 *		 250等于走棋结束可以继续，251等于对方被将军，252等于对方无路可走(将死)
	 * @param[in] myTurnInfo -> 走棋资讯
	 * @param[in] eatenByMan -> 走棋后填入起点的棋子
	 * @param[in] turnState -> 轮到哪一方走
	 * @return int -> 走棋结果
	 */
	public int turn(TurnInfo myTurnInfo, int eatenByMan, int turnState) {
		// RED_TURN and BLACK_TURN alternate, so any value other than RED_TURN makes red move next.
		int targetState = ConstantValue.RED_TURN; // 下一个轮到的一方
		if (turnState == ConstantValue.RED_TURN)
			targetState = ConstantValue.BLACK_TURN;

		// 移动棋盘上棋子

		mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] = mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol];
		// No rule check happens here, so checkTurn is the path that rejects illegal moves. The
		// start square receives eatenByMan instead of -1.
		mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] = eatenByMan;

		// The general's stored square is updated before the result is computed, because
		// checkWinGame and isLossGeneral read the stored positions. The result is then WIN_TURN if
		// the side to move next has no move that avoids check. Otherwise it is CHECKED_TURN if the
		// mover now attacks the other general, and NORMAL_TURN if neither holds.
		if (mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] == 0) {
			mRedCaptainPos[0] = myTurnInfo.endRow;
			mRedCaptainPos[1] = myTurnInfo.endCol;
		} else if (mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] == 16) {
			mBlackCaptainPos[0] = myTurnInfo.endRow;
			mBlackCaptainPos[1] = myTurnInfo.endCol;
		}

		// 检查否是输赢
		return checkWinGame(targetState) ? ConstantValue.WIN_TURN : (isLossGeneral(null, turnState) ? ConstantValue.CHECKED_TURN : ConstantValue.NORMAL_TURN);
	}

	/**
	 * @brief 检验走棋
	 * @note 700等于可以走，701等于不符合走棋规则，702等于走完后自己会被将军
	 * @param[in] myTurnInfo -> 走棋资讯
	 * @param[in] turnState -> 轮到哪一方走
	 * @return int -> 检验结果
	 */
	public int checkTurn(TurnInfo myTurnInfo, int turnState) {
		// 走之前检查看是否符合规则
		if (!isTurnable(myTurnInfo, turnState)) {
			// Rule failure is tested first, so a move that both breaks the piece rules and exposes
			// the mover's own general reports WRONG_TURN.
			return ConstantValue.WRONG_TURN; // 不符合走棋规则
		}

		// 假设走完后是否造成自己被将军
		if (isLossGeneral(myTurnInfo, (turnState == ConstantValue.RED_TURN ? ConstantValue.BLACK_TURN : ConstantValue.RED_TURN))) {
			// The opponent is passed as attacker, and the move is applied only for the duration of
			// the test. If any opponent piece could then take the mover's general, or the generals
			// face each other, the move is refused.
			return ConstantValue.LOSE_TURN; // 自杀走棋
		}

		return ConstantValue.OK_TURN;
	}

	/**
	 * @brief 检验走棋是否符合该棋子的走法
	 * @param[in] myTurnInfo -> 走棋资讯
	 * @param[in] turnState -> 轮到哪一方走
	 * @return 是否符合走法
	 */
	private boolean isTurnable(TurnInfo myTurnInfo, int turnState) {
		// Checks only the geometry of the piece at the start square and pieces in its path. The
		// turnState argument picks which half or palace counts as home for the moving side.
		int i; // 循环累进用数字

		// 依照起点的棋子检查走法
		switch (mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol]) {
		// 相/象
		case 3:
		// For the side owning rows 0-4, the elephant may not land below row 4; for the other side
		// it may not land above row 5. The eye square is the midpoint; for example, (0,2) to (2,4)
		// requires (1,3) to be empty.
		case 4:
		case 19:
		case 20:
			// 不能过河
			if (((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) ? (myTurnInfo.endRow > 4) : (myTurnInfo.endRow < 5))
				return false;
			// 走田字：行列位移皆为2，且田字中心（象眼）不能有棋子
			if (Math.abs(myTurnInfo.startRow - myTurnInfo.endRow) == 2 && Math.abs(myTurnInfo.startCol - myTurnInfo.endCol) == 2
					&& mGameBoard[(myTurnInfo.startRow + myTurnInfo.endRow) / 2][(myTurnInfo.startCol + myTurnInfo.endCol) / 2] == -1) {
				return true;
			}
			return false;

			// 士
		case 1:
		// Palace is columns 3-5 and rows 0-2 for the top side or rows 7-9 for the bottom side.
		// Inside it, only a single diagonal step is accepted.
		case 2:
		case 17:
		case 18:
			// 不能出九宫
			if ((((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) ? (myTurnInfo.endRow > 2) : (myTurnInfo.endRow < 7))
					|| myTurnInfo.endCol < 3 || myTurnInfo.endCol > 5)
				return false;
			// 走斜线一格
			if (Math.abs(myTurnInfo.startRow - myTurnInfo.endRow) == 1 && Math.abs(myTurnInfo.startCol - myTurnInfo.endCol) == 1) {
				return true;
			}
			return false;

			// 兵/卒
		case 11:
		// forward is +1 for the top side (moving toward row 9) and -1 for the bottom side. Whether
		// the pawn has crossed is judged by the destination row.
		case 12:
		case 13:
		case 14:
		case 15:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			// 前进方向：上方的一方往下，下方的一方往上
			int forward = ((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) ? 1 : -1;
			// 未过河只能前进，过河后可前进或横走
			if ((((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) ? (myTurnInfo.endRow < 5) : (myTurnInfo.endRow > 4))) {
				// A pawn whose destination is still in its own half may only step straight
				// forward. For example, a top pawn going from (3,4) to (4,4) lands in row 4, which
				// is below 5, so only the straight step is allowed.
				if (myTurnInfo.startCol == myTurnInfo.endCol && (myTurnInfo.endRow - myTurnInfo.startRow == forward)) {
					return true;
				} else {
					return false;
				}
			} else {
				// Once the destination is on the far side, one step forward or one sideways step
				// is allowed; a backward step matches neither test.
				if (((myTurnInfo.endRow - myTurnInfo.startRow == forward) && (myTurnInfo.startCol == myTurnInfo.endCol))
						|| ((myTurnInfo.startRow == myTurnInfo.endRow) && (Math.abs(myTurnInfo.startCol - myTurnInfo.endCol) == 1))) {
					return true;
				} else {
					return false;
				}
			}

			// 车
		case 7:
		case 8:
		case 23:
		case 24:
			// The rook must stay on one row or one column. A zero-length move passes both loops
			// trivially and is accepted.
			if (myTurnInfo.startRow != myTurnInfo.endRow && myTurnInfo.startCol != myTurnInfo.endCol) {
				return false;
			}

			int startPos;
			int endPos;

			// 同一行时检查起点与终点之间是否有棋子
			if (myTurnInfo.startRow == myTurnInfo.endRow) {
				// Only the squares strictly between the two ends are scanned, so the destination
				// itself may be occupied, as in a capture.
				startPos = (myTurnInfo.startCol < myTurnInfo.endCol ? myTurnInfo.startCol : myTurnInfo.endCol);
				endPos = (myTurnInfo.startCol > myTurnInfo.endCol ? myTurnInfo.startCol : myTurnInfo.endCol);
				for (i = startPos + 1; i < endPos; i++) {
					if (mGameBoard[myTurnInfo.startRow][i] != -1)
						return false; // 中间有棋子=>不能动
				}
			}

			// 同一列时检查起点与终点之间是否有棋子
			if (myTurnInfo.startCol == myTurnInfo.endCol) {
				startPos = (myTurnInfo.startRow < myTurnInfo.endRow ? myTurnInfo.startRow : myTurnInfo.endRow);
				endPos = (myTurnInfo.startRow > myTurnInfo.endRow ? myTurnInfo.startRow : myTurnInfo.endRow);
				for (i = startPos + 1; i < endPos; i++) {
					if (mGameBoard[i][myTurnInfo.startCol] != -1)
						return false; // 中间有棋子=>不能动
				}
			}

			return true;

			// 炮
		case 9:
		case 10:
		case 25:
		case 26:
			// 必须走直线
			if (myTurnInfo.startRow == myTurnInfo.endRow) {
				startPos = (myTurnInfo.startCol < myTurnInfo.endCol ? myTurnInfo.startCol : myTurnInfo.endCol);
				endPos = (myTurnInfo.startCol > myTurnInfo.endCol ? myTurnInfo.startCol : myTurnInfo.endCol);
			} else {
				if (myTurnInfo.startCol == myTurnInfo.endCol) {
					startPos = (myTurnInfo.startRow < myTurnInfo.endRow ? myTurnInfo.startRow : myTurnInfo.endRow);
					endPos = (myTurnInfo.startRow > myTurnInfo.endRow ? myTurnInfo.startRow : myTurnInfo.endRow);
				} else {
					return false;
				}
			}

			// The destination square decides the mode. If it is empty, the cannon moves like a
			// rook; if it is occupied, exactly one piece must stand between, acting as the screen.
			if (mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] == -1) {
				// 终点为空时中间不能有棋子
				for (i = startPos + 1; i < endPos; i++) {
					if ((myTurnInfo.startRow == myTurnInfo.endRow && mGameBoard[myTurnInfo.startRow][i] != -1) || (myTurnInfo.startCol == myTurnInfo.endCol && mGameBoard[i][myTurnInfo.startCol] != -1)) {
						return false; // 中间有棋子=>不能动
					}
				}
			} else {
				// 吃子时中间必须刚好隔一颗
				int cont = 0; // 中间棋子计数
				// Counts occupied squares strictly between the ends along the shared row or
				// column. For example, a cannon at (7,1) capturing at (0,1) with pieces at (5,1)
				// and (2,1) gets cont 2 and is refused.
				for (i = startPos + 1; i < endPos; i++) {
					if ((myTurnInfo.startRow == myTurnInfo.endRow && mGameBoard[myTurnInfo.startRow][i] != -1) || (myTurnInfo.startCol == myTurnInfo.endCol && mGameBoard[i][myTurnInfo.startCol] != -1)) {
						cont++;
					}
				}
				if (cont != 1)
					return false; // 中间不是刚好一颗
			}

			return true;

			// 马
		case 5:
		case 6:
		case 21:
		case 22:
			// 走日字：行列位移和为3且不能走直线
			if ((myTurnInfo.startRow == myTurnInfo.endRow) || (myTurnInfo.startCol == myTurnInfo.endCol) || (Math.abs(myTurnInfo.startRow - myTurnInfo.endRow) + Math.abs(myTurnInfo.startCol - myTurnInfo.endCol) != 3)) {
				// Requiring both coordinates to change and |dr|+|dc| = 3 leaves only the (1,2) and
				// (2,1) shapes.
				return false;
			} else {
				// 蹩马脚
				if ((Math.abs(myTurnInfo.startRow - myTurnInfo.endRow) == 2 && mGameBoard[(myTurnInfo.startRow + myTurnInfo.endRow) / 2][myTurnInfo.startCol] != -1) || (Math.abs(myTurnInfo.startCol - myTurnInfo.endCol) == 2 && mGameBoard[myTurnInfo.startRow][(myTurnInfo.startCol + myTurnInfo.endCol) / 2] != -1)) {
					// The blocking leg is the square one step along the two-square direction. For
					// example, from (0,1) to (2,2) the row moves by 2, so (1,1) must be empty.
					return false;
				}
			}
			return true;

			// 帅/将
		case 0:
		case 16:
			// 只能直走一格，且不能出九宫
			if (!((myTurnInfo.startRow == myTurnInfo.endRow && Math.abs(myTurnInfo.startCol - myTurnInfo.endCol) == 1) || (myTurnInfo.startCol == myTurnInfo.endCol && Math.abs(myTurnInfo.startRow - myTurnInfo.endRow) == 1))) {
				// Exactly one orthogonal step is allowed; diagonal and longer moves fail here
				// before the palace test.
				return false;
			} else {
				if (myTurnInfo.endCol < 3 || myTurnInfo.endCol > 5) {
					return false;
				} else {
					// The same palace rows as the advisor: rows 0-2 for the side on top and rows
					// 7-9 for the other side.
					if (((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) ? (myTurnInfo.endRow > 2) : (myTurnInfo.endRow < 7)) {
						return false;
					}
				}
			}
			return true;

		default:
			return true;
		}
	}

	/**
	 * 检查turnState方是否能吃掉对方将/帅，可先假设走一步，检查完后复原棋盘
	 * 
	 * @param[in] myTurnInfo -> 假设要走的一步，可为null
	 * @param[in] turnState -> 进攻的一方
	 * @return boolean -> 是否将军
	 */
	private boolean isLossGeneral(TurnInfo myTurnInfo, int turnState) {
		// Answers whether side turnState could capture the opposing general, optionally after
		// first playing myTurnInfo. The generals facing each other on an open column also counts
		// as true.
		int i, j;
		int startPos, endPos, cont;

		// 暂时移动棋盘上棋子
		int eatenByMan = -1;
		// The hypothetical move always empties its start square, and the captured code is saved in
		// eatenByMan so every exit path can put it back.
		if (myTurnInfo != null) {
			eatenByMan = mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol];
			mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] = mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol];
			mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] = -1;

			// If the hypothetical move shifts a general, its stored square must follow, or the
			// later tests would target a stale position.
			if (mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] == 0) {
				mRedCaptainPos[0] = myTurnInfo.endRow;
				mRedCaptainPos[1] = myTurnInfo.endCol;
			} else if (mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] == 16) {
				mBlackCaptainPos[0] = myTurnInfo.endRow;
				mBlackCaptainPos[1] = myTurnInfo.endCol;
			}
		}

		int man, hisMan;
		int captainPosRow, captainPosCol;
		// man..hisMan is the attacker's code range (0-15 red, 16-31 black). The target is the
		// other side's general, taken from the stored positions.
		if (turnState == ConstantValue.RED_TURN) {
			man = 0;
			hisMan = 15;
			captainPosRow = mBlackCaptainPos[0]; // 黑将
			captainPosCol = mBlackCaptainPos[1];
		} else {
			man = 16;
			hisMan = 31;
			captainPosRow = mRedCaptainPos[0]; // 红帅
			captainPosCol = mRedCaptainPos[1];
		}

		// 检验红黑将/帅脸贴脸

		for (i = 0; i < 10; i++) {
			// Each attacker square gets two tests: whether it holds the attacker's general on the
			// target's column with nothing between, and whether any attacker piece can legally
			// move onto the target square.
			for (j = 0; j < 9; j++) {
				// 己方将/帅与对方将/帅在同一列
				if (mGameBoard[i][j] == man && j == captainPosCol) {
					// The span covers the rows between the two generals. For example, generals at
					// rows 0 and 9 on column 4 need rows 1-8 of that column to be empty for a
					// facing result.
					startPos = (i < captainPosRow ? i : captainPosRow);
					endPos = (i > captainPosRow ? i : captainPosRow);
					cont = 0;

					// 中间没有棋子即为将帅对面
					for (int k = startPos + 1; k < endPos; k++) {
						if (mGameBoard[k][j] != -1)
							cont++;
					}
					// Before returning, the hypothetical move is undone in the same order as the
					// final restore, so callers always see an unchanged board.
					if (cont == 0) {
						if (myTurnInfo != null) {
							mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] = mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol];
							mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] = eatenByMan;

							if (mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] == 0) {
								mRedCaptainPos[0] = myTurnInfo.startRow;
								mRedCaptainPos[1] = myTurnInfo.startCol;
							} else if (mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] == 16) {
								mBlackCaptainPos[0] = myTurnInfo.startRow;
								mBlackCaptainPos[1] = myTurnInfo.startCol;
							}
						}
						return true;
					}
				}

				// 检查己方棋子是否能一步吃掉对方将/帅
				if (mGameBoard[i][j] >= man && mGameBoard[i][j] <= hisMan) {
					// The capture test reuses the movement rules, with the target general's square
					// as the destination, under the attacker's turnState.
					TurnInfo planTurn = new TurnInfo(i, j, captainPosRow, captainPosCol);

					// A true result returns at once, after the same board and general-position
					// restore as the facing case.
					if (isTurnable(planTurn, turnState)) {
						if (myTurnInfo != null) {
							mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] = mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol];
							mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] = eatenByMan;

							if (mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] == 0) {
								mRedCaptainPos[0] = myTurnInfo.startRow;
								mRedCaptainPos[1] = myTurnInfo.startCol;
							} else if (mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] == 16) {
								mBlackCaptainPos[0] = myTurnInfo.startRow;
								mBlackCaptainPos[1] = myTurnInfo.startCol;
							}
						}
						return true;
					}
				}
			}
		}

		// 复原棋盘
		if (myTurnInfo != null) {
			// Reached only when no attack was found. The moved piece returns to its start square
			// and the saved code returns to the destination.
			mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] = mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol];
			mGameBoard[myTurnInfo.endRow][myTurnInfo.endCol] = eatenByMan;

			if (mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] == 0) {
				mRedCaptainPos[0] = myTurnInfo.startRow;
				mRedCaptainPos[1] = myTurnInfo.startCol;
			} else if (mGameBoard[myTurnInfo.startRow][myTurnInfo.startCol] == 16) {
				mBlackCaptainPos[0] = myTurnInfo.startRow;
				mBlackCaptainPos[1] = myTurnInfo.startCol;
			}
		}

		// A false result means the target general is not attacked in the position that was tested.
		return false;
	}

	/**
	 * Returns true when every move in the list for turnState still leaves its general attacked. An
	 * empty move list also returns true, so a side with no moves at all counts as mated.
	 */
	private boolean checkWinGame(int turnState) {
		// 取得目前可以走的子集合
		ArrayList<TurnInfo> nextTurns = generateTurn(turnState);

		// 逐一验证是否每一步走完都会被将军
		for (TurnInfo turn : nextTurns) {
			// After each candidate move, the opponent plays attacker. The first move that escapes
			// check returns false right away, so the remaining moves are never tested.
			if (isLossGeneral(turn, turnState == ConstantValue.RED_TURN ? ConstantValue.BLACK_TURN : ConstantValue.RED_TURN) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds candidate moves for one side, using the rule that a destination may be empty or hold
	 * an enemy piece but never hold one of the side's own pieces. Moves that leave the side's own
	 * general in check are kept, because checkWinGame filters them.
	 */
	private ArrayList<TurnInfo> generateTurn(int turnState) {
		int man, hisMan;
		ArrayList<TurnInfo> retList = new ArrayList<TurnInfo>();
		if (turnState == ConstantValue.RED_TURN) {
			man = 0;
			hisMan = 15;
		} else {
			man = 16;
			hisMan = 31;
		}

		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 9; j++) {
				// Only the side's own codes are expanded. The < man || > hisMan test that recurs
				// below treats -1 and every enemy code as a valid landing square.
				if (mGameBoard[i][j] >= man && mGameBoard[i][j] <= hisMan) {
					switch (mGameBoard[i][j]) {
					case 0:
					case 16: // 帅/将
						// Sideways steps stay within columns 3-5: the left step needs j > 3 and
						// the right step needs j < 5.
						if (j > 3 && (mGameBoard[i][j - 1] < man || mGameBoard[i][j - 1] > hisMan))
							retList.add(new TurnInfo(i, j, i, j - 1));
						if (j < 5 && (mGameBoard[i][j + 1] < man || mGameBoard[i][j + 1] > hisMan))
							retList.add(new TurnInfo(i, j, i, j + 1));
						// The palace spans rows 0-2 for the side on top and rows 7-9 for the other
						// side, so vertical steps are limited to those rows.
						if ((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) {
							if (i > 0 && (mGameBoard[i - 1][j] < man || mGameBoard[i - 1][j] > hisMan))
								retList.add(new TurnInfo(i, j, i - 1, j));
							if (i < 2 && (mGameBoard[i + 1][j] < man || mGameBoard[i + 1][j] > hisMan))
								retList.add(new TurnInfo(i, j, i + 1, j));
						} else {
							if (i > 7 && (mGameBoard[i - 1][j] < man || mGameBoard[i - 1][j] > hisMan))
								retList.add(new TurnInfo(i, j, i - 1, j));
							if (i < 9 && (mGameBoard[i + 1][j] < man || mGameBoard[i + 1][j] > hisMan))
								retList.add(new TurnInfo(i, j, i + 1, j));
						}
						break;
					case 1:
					case 2:
					case 17:
					case 18: // 士
						// Advisor moves are diagonal steps that keep the column between 3 and 5
						// and the row inside the side's palace rows.
						if ((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) {
							if (i > 0) {
								if (j > 3 && (mGameBoard[i - 1][j - 1] < man || mGameBoard[i - 1][j - 1] > hisMan))
									retList.add(new TurnInfo(i, j, i - 1, j - 1));
								if (j < 5 && (mGameBoard[i - 1][j + 1] < man || mGameBoard[i - 1][j + 1] > hisMan))
									retList.add(new TurnInfo(i, j, i - 1, j + 1));
							}
							if (i < 2) {
								if (j > 3 && (mGameBoard[i + 1][j - 1] < man || mGameBoard[i + 1][j - 1] > hisMan))
									retList.add(new TurnInfo(i, j, i + 1, j - 1));
								if (j < 5 && (mGameBoard[i + 1][j + 1] < man || mGameBoard[i + 1][j + 1] > hisMan))
									retList.add(new TurnInfo(i, j, i + 1, j + 1));
							}
						} else {
							if (i > 7) {
								if (j > 3 && (mGameBoard[i - 1][j - 1] < man || mGameBoard[i - 1][j - 1] > hisMan))
									retList.add(new TurnInfo(i, j, i - 1, j - 1));
								if (j < 5 && (mGameBoard[i - 1][j + 1] < man || mGameBoard[i - 1][j + 1] > hisMan))
									retList.add(new TurnInfo(i, j, i - 1, j + 1));
							}
							if (i < 9) {
								if (j > 3 && (mGameBoard[i + 1][j - 1] < man || mGameBoard[i + 1][j - 1] > hisMan))
									retList.add(new TurnInfo(i, j, i + 1, j - 1));
								if (j < 5 && (mGameBoard[i + 1][j + 1] < man || mGameBoard[i + 1][j + 1] > hisMan))
									retList.add(new TurnInfo(i, j, i + 1, j + 1));
							}
						}
						break;
					case 3:
					case 4:
					case 19:
					case 20: // 相
						// Elephant jumps need the diagonal eye square to be empty, and the landing
						// square is checked with the own-piece rule.
						if ((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) {
							if (i > 0) {
								if (j > 0 && mGameBoard[i - 1][j - 1] == -1 && (mGameBoard[i - 2][j - 2] < man || mGameBoard[i - 2][j - 2] > hisMan))
									retList.add(new TurnInfo(i, j, i - 2, j - 2));
								if (j < 8 && mGameBoard[i - 1][j + 1] == -1 && (mGameBoard[i - 2][j + 2] < man || mGameBoard[i - 2][j + 2] > hisMan))
									retList.add(new TurnInfo(i, j, i - 2, j + 2));
							}
							if (i < 4) {
								if (j > 0 && mGameBoard[i + 1][j - 1] == -1 && (mGameBoard[i + 2][j - 2] < man || mGameBoard[i + 2][j - 2] > hisMan))
									retList.add(new TurnInfo(i, j, i + 2, j - 2));
								if (j < 8 && mGameBoard[i + 1][j + 1] == -1 && (mGameBoard[i + 2][j + 2] < man || mGameBoard[i + 2][j + 2] > hisMan))
									retList.add(new TurnInfo(i, j, i + 2, j + 2));
							}
						} else {
							if (i > 5) {
								if (j > 0 && mGameBoard[i - 1][j - 1] == -1 && (mGameBoard[i - 2][j - 2] < man || mGameBoard[i - 2][j - 2] > hisMan))
									retList.add(new TurnInfo(i, j, i - 2, j - 2));
								if (j < 8 && mGameBoard[i - 1][j + 1] == -1 && (mGameBoard[i - 2][j + 2] < man || mGameBoard[i - 2][j + 2] > hisMan))
									retList.add(new TurnInfo(i, j, i - 2, j + 2));
							}
							if (i < 9) {
								if (j > 0 && mGameBoard[i + 1][j - 1] == -1 && (mGameBoard[i + 2][j - 2] < man || mGameBoard[i + 2][j - 2] > hisMan))
									retList.add(new TurnInfo(i, j, i + 2, j - 2));
								if (j < 8 && mGameBoard[i + 1][j + 1] == -1 && (mGameBoard[i + 2][j + 2] < man || mGameBoard[i + 2][j + 2] > hisMan))
									retList.add(new TurnInfo(i, j, i + 2, j + 2));
							}
						}
						break;
					case 5:
					case 6:
					case 21:
					case 22: // 马
						// 防止被马别脚
						if (i > 1) { // 往上走两格
							// The vertical leg (i-1, j) must be empty before either two-rows-up
							// landing is listed. The sideways shapes below check the horizontal
							// leg (i, j±1) instead.
							if (mGameBoard[i - 1][j] == -1) {
								if (j > 0 && (mGameBoard[i - 2][j - 1] < man || mGameBoard[i - 2][j - 1] > hisMan))
									retList.add(new TurnInfo(i, j, i - 2, j - 1));
								if (j < 8 && (mGameBoard[i - 2][j + 1] < man || mGameBoard[i - 2][j + 1] > hisMan))
									retList.add(new TurnInfo(i, j, i - 2, j + 1));
							}
						}
						if (i > 0) { // 往上一格、横走两格
							if (j > 1 && mGameBoard[i][j - 1] == -1 && (mGameBoard[i - 1][j - 2] < man || mGameBoard[i - 1][j - 2] > hisMan))
								retList.add(new TurnInfo(i, j, i - 1, j - 2));
							if (j < 7 && mGameBoard[i][j + 1] == -1 && (mGameBoard[i - 1][j + 2] < man || mGameBoard[i - 1][j + 2] > hisMan))
								retList.add(new TurnInfo(i, j, i - 1, j + 2));
						}
						if (i < 8) { // 往下走两格
							if (mGameBoard[i + 1][j] == -1) {
								if (j > 0 && (mGameBoard[i + 2][j - 1] < man || mGameBoard[i + 2][j - 1] > hisMan))
									retList.add(new TurnInfo(i, j, i + 2, j - 1));
								if (j < 8 && (mGameBoard[i + 2][j + 1] < man || mGameBoard[i + 2][j + 1] > hisMan))
									retList.add(new TurnInfo(i, j, i + 2, j + 1));
							}
						}
						if (i < 9) { // 往下一格、横走两格
							if (j > 1 && mGameBoard[i][j - 1] == -1 && (mGameBoard[i + 1][j - 2] < man || mGameBoard[i + 1][j - 2] > hisMan))
								retList.add(new TurnInfo(i, j, i + 1, j - 2));
							if (j < 7 && mGameBoard[i][j + 1] == -1 && (mGameBoard[i + 1][j + 2] < man || mGameBoard[i + 1][j + 2] > hisMan))
								retList.add(new TurnInfo(i, j, i + 1, j + 2));
						}
						break;
					case 7:
					case 8:
					case 23:
					case 24: // 车
						// Each ray adds squares until it reaches the first occupied square: the
						// loop condition stops before an own piece, and the break fires after an
						// enemy piece has been added as a capture.
						for (int k = j - 1; k >= 0 && (mGameBoard[i][k] < man || mGameBoard[i][k] > hisMan); k--) {
							retList.add(new TurnInfo(i, j, i, k));
							if (mGameBoard[i][k] != -1)
								break; // 中断原因：此格有棋子
						}
						for (int k = j + 1; k < 9 && (mGameBoard[i][k] < man || mGameBoard[i][k] > hisMan); k++) {
							retList.add(new TurnInfo(i, j, i, k));
							if (mGameBoard[i][k] != -1)
								break; // 中断原因：此格有棋子
						}
						for (int k = i - 1; k >= 0 && (mGameBoard[k][j] < man || mGameBoard[k][j] > hisMan); k--) {
							retList.add(new TurnInfo(i, j, k, j));
							if (mGameBoard[k][j] != -1)
								break; // 中断原因：此格有棋子
						}
						for (int k = i + 1; k < 10 && (mGameBoard[k][j] < man || mGameBoard[k][j] > hisMan); k++) {
							retList.add(new TurnInfo(i, j, k, j));
							if (mGameBoard[k][j] != -1)
								break; // 中断原因：此格有棋子
						}
						break;
					case 9:
					case 10:
					case 25:
					case 26: // 炮
						// cont counts pieces met along the ray. At 0, empty squares are listed as
						// plain moves; at 1 (after a screen), only an enemy piece is listed, and
						// the scan ends at the second piece. For example, from column 1 with an
						// own piece on column 3 and an enemy on column 5, the ray lists columns 0
						// and 2 and then 5.
						int cont = 0; // 统计中间隔着的棋子数
						for (int k = j - 1; k >= 0; k--) {
							if (cont == 0 && mGameBoard[i][k] == -1)
								retList.add(new TurnInfo(i, j, i, k));
							else if (cont == 1 && (mGameBoard[i][k] < man || mGameBoard[i][k] > hisMan) && mGameBoard[i][k] != -1)
								retList.add(new TurnInfo(i, j, i, k));

							// The first piece met only becomes the screen and is never listed
							// itself, even when it is an enemy piece.
							if (mGameBoard[i][k] != -1) {
								if (cont == 0)
									cont++; // 遇到炮架
								else
									break; // 中断原因：遇到第二颗棋子
							}
						}
						cont = 0; // 统计中间隔着的棋子数
						for (int k = j + 1; k < 9; k++) {
							if (cont == 0 && mGameBoard[i][k] == -1)
								retList.add(new TurnInfo(i, j, i, k));
							else if (cont == 1 && (mGameBoard[i][k] < man || mGameBoard[i][k] > hisMan) && mGameBoard[i][k] != -1)
								retList.add(new TurnInfo(i, j, i, k));

							if (mGameBoard[i][k] != -1) {
								if (cont == 0)
									cont++; // 遇到炮架
								else
									break; // 中断原因：遇到第二颗棋子
							}
						}
						cont = 0; // 统计中间隔着的棋子数
						for (int k = i - 1; k >= 0; k--) {
							if (cont == 0 && mGameBoard[k][j] == -1)
								retList.add(new TurnInfo(i, j, k, j));
							else if (cont == 1 && (mGameBoard[k][j] < man || mGameBoard[k][j] > hisMan) && mGameBoard[k][j] != -1)
								retList.add(new TurnInfo(i, j, k, j));

							if (mGameBoard[k][j] != -1) {
								if (cont == 0)
									cont++; // 遇到炮架
								else
									break; // 中断原因：遇到第二颗棋子
							}
						}
						cont = 0; // 统计中间隔着的棋子数
						for (int k = i + 1; k < 10; k++) {
							if (cont == 0 && mGameBoard[k][j] == -1)
								retList.add(new TurnInfo(i, j, k, j));
							else if (cont == 1 && (mGameBoard[k][j] < man || mGameBoard[k][j] > hisMan) && mGameBoard[k][j] != -1)
								retList.add(new TurnInfo(i, j, k, j));

							if (mGameBoard[k][j] != -1) {
								if (cont == 0)
									cont++; // 遇到炮架
								else
									break; // 中断原因：遇到第二颗棋子
							}
						}
						break;
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31: // 兵
						// The top side's pawn advances toward row 9 and, from row 5 onward, may
						// also step sideways. The bottom side mirrors this: it advances toward row
						// 0 and steps sideways from row 4 downward.
						if ((mIsRedMain && turnState == ConstantValue.RED_TURN) || (!mIsRedMain && turnState == ConstantValue.BLACK_TURN)) {
							if (i < 9 && (mGameBoard[i + 1][j] < man || mGameBoard[i + 1][j] > hisMan))
								retList.add(new TurnInfo(i, j, i + 1, j));
							if (i > 4) {
								if (j > 0 && (mGameBoard[i][j - 1] < man || mGameBoard[i][j - 1] > hisMan))
									retList.add(new TurnInfo(i, j, i, j - 1));
								if (j < 8 && (mGameBoard[i][j + 1] < man || mGameBoard[i][j + 1] > hisMan))
									retList.add(new TurnInfo(i, j, i, j + 1));
							}
						} else {
							if (i > 0 && (mGameBoard[i - 1][j] < man || mGameBoard[i - 1][j] > hisMan))
								retList.add(new TurnInfo(i, j, i - 1, j));
							if (i < 5) {
								if (j > 0 && (mGameBoard[i][j - 1] < man || mGameBoard[i][j - 1] > hisMan))
									retList.add(new TurnInfo(i, j, i, j - 1));
								if (j < 8 && (mGameBoard[i][j + 1] < man || mGameBoard[i][j + 1] > hisMan))
									retList.add(new TurnInfo(i, j, i, j + 1));
							}
						}
						break;
					}
				}
			}
		}
		// The list is in board scan order, rows then columns, and may be empty when the side has
		// no pieces left.
		return retList;
	}
}
