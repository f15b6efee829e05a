/*
 * Runs one Chinese chess game screen: it builds a 10 by 9 board with 32 piece images, turns taps
 * into piece selections and moves, checks each move with GameManager, and animates it before the
 * board and turn state change. The board array is handed to GameManager at construction, and this
 * class reads the same array back after GameManager calls to place images and judge taps. Work
 * from the animation thread, the countdown thread and BluetoothService comes back as messages to
 * mHandler, so game state and views change only on the UI thread. Same-device games are saved to
 * and restored from SharedPreferences. Bluetooth games trade one-byte commands whose meaning
 * depends on mLastCommand, which remembers the exchange in progress.
 */
package vellevan.apps.chinesechessbluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

/**
 * Piece indices 0-15 are red and 16-31 are black, both in the image switch of makeLayout and in
 * every colour test on mGameBoard values.
 */
public class GameActivity extends Activity {

	/**
	 * loadGameFromSharedPreference treats a stored state equal to this, or no stored state at all,
	 * as no saved game.
	 */
	private static final int NOT_STARTED = 0; // turn state before the first game
	
	/**
	 * Main UI components
	 */
	private Context mContext;
	/**
	 * Started once in onCreate and ended by the interrupt in onDestroy. Between those, only
	 * reCount, pauseCount and resumeCount steer it.
	 */
	private RemainingTimeThread mRemainingTimeThread;
	private GameManager mGameManager;
	/**
	 * Indexed by piece index, so the value stored in a board cell selects the image to move, hide
	 * or show.
	 */
	private ImageView[] mChessManImage;
	/**
	 * Kept so that showToast can cancel the toast still on screen before showing the next one.
	 */
	private Toast mNotifyToast;
	/**
	 * True when this device plays red. Same-device play always sets it. In Bluetooth play it
	 * becomes true for the player who asked for the new game and false for the one who accepted,
	 * and it decides which pieces may be touched and how the turn text is worded.
	 */
	private boolean mIsRedMain;	
	/**
	 * Copy of the undo button's enabled state, taken before a request disables the buttons and put
	 * back if the request is refused.
	 */
	private boolean mUndoEnable;
	
	/**
	 * SharedPreference
	 */
	private SharedPreferences mSharedPreference;
	
	/**
	 * Main UI components Variables
	 */
	private float mCellWidth;
	/**
	 * Marks the selected piece, or the square a piece went back to after this player's own undo.
	 */
	private ImageView mFocusImage;
	private Button mNewGameButton;
	private Button mUndoButton;
	private TextView mRemaningTimeText;
	private TextView mTurnStateText;
	/**
	 * This marker and the next one sit on the start and end squares of mPreviousTurnInfo.
	 */
	private ImageView mPreviousTurnFirstImage;
	private ImageView mPreviousTurnLastImage;
	private Button mConnectButton;
	
	/**
	 * Moving chessman animation variables
	 */
	private int mStartLeft;
	/**
	 * Start and end margins, in pixels, of the piece being animated. TurnAnimationThread sets them
	 * on the UI thread and the MOVE handler reads them.
	 */
	private int mStartTop;
	private int mEndLeft;
	private int mEndTop;
	/**
	 * Offset per frame, one twentieth of the distance: frame i puts the piece at start + i * step.
	 * For example, moving from left 0 to left 240 gives a step of 12, so frame 20 lands on 240.
	 */
	private float mStepX;
	private float mStepY;
	
	/**
	 * Game variables
	 * - play type: [Play on same device, Play via Bluetooth]. Read from the launching intent.
	 * - turn state: NOT_STARTED, RED_TURN, RED_WIN, BLACK_TURN, BLACK_WIN. Reset when new game
	 * - game board map: chessman index at each row, column (-1 if empty). Updated with moving chessman
	 * - turn info: the turn being made
	 * - previous turn info: the last turn made, used for undo
	 * - second previous turn info: the turn before the last one, restored into previous turn info when undo
	 */
	private int mPlayType;
	private int mTurnState;
	/**
	 * Indexed [row][column]. Row 0 is drawn at the bottom, because every margin uses (9 - row) *
	 * mCellWidth for the top.
	 */
	private int[][] mGameBoard = new int[10][9];
	private TurnInfo mTurnInfo = new TurnInfo();
	/**
	 * Undo goes back only one level. After an undo this takes the value of the second previous
	 * turn, and the undo button stays disabled until a new forward move.
	 */
	private TurnInfo mPreviousTurnInfo = new TurnInfo();
	private TurnInfo mSecondPreviousTurnInfo = new TurnInfo();
	/**
	 * mTurnType tells MESSAGE_TURN_FINISH whether the move is a forward move, this player's undo
	 * or the peer's undo. mLostChessMan is the piece captured by the last forward move, or -1, and
	 * its image is shown again when that move is undone.
	 */
	private int mTurnType, mLostChessMan;
	
	/**
	 * Position, from 0 to 3, of the next turn-data byte within the four bytes that follow
	 * COMMAND_TURN_DATA.
	 */
	private int mTurnIndex;
	
	/**
	 * Bluetooth variables
	 */
	private BluetoothService mBtService;
	/**
	 * Set from MESSAGE_BT_CONNECTED and used in titles, toasts and turn text.
	 */
	private String mBTName;
	/**
	 * Time limit for each turn
	 */
	private volatile boolean mEnableTimeLimit = false;
	/**
	 * Seconds per turn: 60 or 120 from the new game dialog, or whatever byte the peer sent.
	 * mEnableTimeLimit above is volatile because the countdown thread reads it.
	 */
	private int mLimitTime = 60;
	/**
	 * The limit from the peer's new game request, kept until the Yes handler accepts it. 0 means
	 * no limit.
	 */
	private int mRequestedLimitTime;
	/**
	 * Get limit time from user when new game
	 */
	private CheckBox limitTimeCheck;
	/**
	 * These dialog views are looked up again each time showNewGameDialog runs, and the OK handler
	 * reads them.
	 */
	private RadioButton oneMinCheck;
	private RadioButton twoMinCheck;
	
	/**
	 * Holds the Bluetooth exchange in progress. It decides how the next received byte is read and
	 * which request the shared Yes and No buttons answer, and COMMAND_NONE means the next byte is
	 * a new command.
	 */
	private int mLastCommand;
	/**
	 * Board taps are ignored while this is false: during an animation, after a win or time out,
	 * and while a new game request is pending.
	 */
	private boolean mEnableTouchBoard = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		mContext = this;
		mSharedPreference = getSharedPreferences(ConstantValue.SHARED_PREFERENCE_NAME, MODE_PRIVATE);

		// Building the layout first creates the buttons and text views that the code below and
		// initGame use at once.
		RelativeLayout mainLayout = makeLayout(mContext);
		setContentView(mainLayout);
		
		// The thread starts idle, because mIsRunning is false until the first reCount.
		mRemainingTimeThread = new RemainingTimeThread();
		mRemainingTimeThread.start();
		
		mGameManager = new GameManager(mGameBoard);
		// If the launching intent carries no play type, play falls back to the same device.
		mPlayType = getIntent().getIntExtra(ConstantValue.PLAY_TYPE_KEY, ConstantValue.PLAY_TYPE_FACE_TO_FACE);
		mLastCommand = ConstantValue.COMMAND_NONE;
		
		if (mPlayType == ConstantValue.PLAY_TYPE_FACE_TO_FACE) {
			setTitle("2 Players");
			mConnectButton.setVisibility(View.GONE);
			mIsRedMain = true;
			
			/**
			 * Check previous play with person state
			 */
			if (loadGameFromSharedPreference()) {
				 initGame(false);
			} 
		} 
		/**
		 * Play with other person
		 */
		else {
			setTitle("2 Players (Not connected)");
			mConnectButton.setVisibility(View.VISIBLE);
			
			/**
			 * Init BT connection service
			 */
			mBtService = new BluetoothService(mContext, mHandler);
			mBtService.start();
			
			setButtonEnable(mNewGameButton, false);
		}
	}

	private RelativeLayout makeLayout(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// The board is nine cells wide across the full screen. For example, a 1080 px wide screen
		// gives 120 px cells and a 1080 by 1200 px board image (10/9 of the width).
		mCellWidth = (float) screenWidth / 9;
		
		Log.e("chung", "chung screenWidth " + screenWidth + ", screenHeight " + screenHeight + ", mCellWidth " + mCellWidth);
		
		RelativeLayout.LayoutParams params;
		// Pixels per dp. For example, 480 dpi gives 3, so the 50 dp ad strip is 150 px tall.
		float onePT = ((float) dm.densityDpi) / 160;

		/**
		 * - Main layout: hold 2 sub layout (top: ads, bottom: playing scene) 
		 * - The playing scene starts 50dp below the top
		 */
		RelativeLayout mainLayout = new RelativeLayout(mContext);
		mainLayout.setBackgroundResource(R.drawable.main_bg);
		
		AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mainLayout.addView(adView, params);
		
		/**
		 * - Playing scene: 
		 * + Action bar: new, undo, connect button
		 * + RelativeLayout: Hold 2 chess boar (top: board image, bottom: chessman image)
		 * + Turn state: Show current turn 
		 * + Remaining time
		 * - Remaining space is used
		 */
		LinearLayout playingLayout = new LinearLayout(context);
		playingLayout.setOrientation(LinearLayout.VERTICAL);		
		// The playing scene takes the screen height minus the 50 dp reserved for the banner above
		// it.
		params = new LayoutParams(screenWidth, screenHeight - (int)(50 * onePT));
		params.topMargin = (int) (50 * onePT);
		mainLayout.addView(playingLayout, params);
		
		/**
		 * - New/Undo button layout
		 * + Space start
		 * + New button        
		 * + Space             
		 * + Undo button       
		 * + Space
		 * + Connect button
		 * + Width of new/undo button: 1/5
		 * + Height of new/undo button: 1/12
		 */
		LinearLayout actionBarLayout = new LinearLayout(context);
		actionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		actionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The action bar is a sixth of the screen width tall. The spacers and buttons inside it
		// take fixed fractions of the width.
		params = new LayoutParams(screenWidth, screenWidth / 6);
		playingLayout.addView(actionBarLayout, params);
				
		View spaceView = new View(mContext);
		LinearLayout.LayoutParams linnerParams = new LinearLayout.LayoutParams(screenWidth / 25, screenWidth / 12);
		actionBarLayout.addView(spaceView, linnerParams);
		
		mNewGameButton = new Button(mContext);
		mNewGameButton.setText("New");
		mNewGameButton.setBackgroundResource(R.drawable.playing_button);
		mNewGameButton.setTextColor(Color.WHITE);
		mNewGameButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		mNewGameButton.setOnClickListener(mOnClickListener);
		linnerParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 12);
		actionBarLayout.addView(mNewGameButton, linnerParams);
		
		spaceView = new View(mContext);
		linnerParams = new LinearLayout.LayoutParams(screenWidth / 30, screenWidth / 12);
		actionBarLayout.addView(spaceView, linnerParams);
		
		mUndoButton = new Button(mContext);
		mUndoButton.setText("Undo");
		mUndoButton.setBackgroundResource(R.drawable.playing_button);
		mUndoButton.setTextColor(Color.WHITE);
		mUndoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		mUndoButton.setOnClickListener(mOnClickListener);
		linnerParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 12);
		actionBarLayout.addView(mUndoButton, linnerParams);
		// Undo starts disabled and is enabled only after this player makes a move.
		setButtonEnable(mUndoButton, false);
		
		spaceView = new View(mContext);
		linnerParams = new LinearLayout.LayoutParams(screenWidth / 6, screenWidth / 12);
		actionBarLayout.addView(spaceView, linnerParams);
		
		mConnectButton = new Button(mContext);
		mConnectButton.setText("Connect");
		mConnectButton.setBackgroundResource(R.drawable.connect_button_bg);
		mConnectButton.setTextColor(Color.WHITE);
		mConnectButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		mConnectButton.setOnClickListener(mOnClickListener);
		linnerParams = new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 8);
		actionBarLayout.addView(mConnectButton, linnerParams);
		
		/**
		 * - RelativeLayout: Hold 2 chess boar (top: board image, bottom: chessman image)
		 * + Size: Same as game board
		 */
		RelativeLayout gameBoardLayout = new RelativeLayout(mContext);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playingLayout.addView(gameBoardLayout, linearParams);
		
		/**
		 * - Board image + Size 9 * 10 cell
		 */
		ImageView gameBoardImage = new ImageView(context);
		gameBoardImage.setImageResource(R.drawable.board);
		params = new LayoutParams(screenWidth, screenWidth * 10 / 9);
		gameBoardLayout.addView(gameBoardImage, params);
		
		// The listener sits on the board image, so touch coordinates are measured from the board's
		// top left corner, which is what the row and column arithmetic in mOnTouchListener
		// expects.
		gameBoardImage.setOnTouchListener(mOnTouchListener);
		
		/**
		 * - Turn state text view
		 * + Center position
		 * + Text size = 22
		 */
		mTurnStateText = new TextView(mContext);
		mTurnStateText.setGravity(Gravity.CENTER);
		mTurnStateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		linnerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linnerParams.topMargin = (int) (10 * onePT);
		playingLayout.addView(mTurnStateText, linnerParams);
		
		/**
		 * - Remaning time text view
		 * + Center position
		 * + Text color = WHITE
		 * + Text size = 16
		 */
		mRemaningTimeText = new TextView(mContext);
		mRemaningTimeText.setGravity(Gravity.CENTER);
		mRemaningTimeText.setTextColor(Color.WHITE);
		mRemaningTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		linnerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linnerParams.topMargin = (int) (10 * onePT);
		playingLayout.addView(mRemaningTimeText, linnerParams);

		/**
		 * - Chessman images
		 * + Size 1 / 9 width
		 */
		mChessManImage = new ImageView[32];
		for (int i = 0; i < 32; i++) {
			mChessManImage[i] = new ImageView(mContext);
			switch (i) {
			case 0: mChessManImage[i].setImageResource(R.drawable.r_general); break;
			case 1: case 2:	mChessManImage[i].setImageResource(R.drawable.r_advisor); break;
			case 3: case 4: mChessManImage[i].setImageResource(R.drawable.r_elephant); break;
			case 5: case 6: mChessManImage[i].setImageResource(R.drawable.r_horse); break;
			case 7: case 8: mChessManImage[i].setImageResource(R.drawable.r_chariot); break;
			case 9: case 10: mChessManImage[i].setImageResource(R.drawable.r_cannon); break;
			case 11: case 12: case 13: case 14: case 15: mChessManImage[i].setImageResource(R.drawable.r_soldier); break;
			case 16: mChessManImage[i].setImageResource(R.drawable.b_general); break;
			case 17: case 18: mChessManImage[i].setImageResource(R.drawable.b_advisor); break;
			case 19: case 20: mChessManImage[i].setImageResource(R.drawable.b_elephant); break;
			case 21: case 22: mChessManImage[i].setImageResource(R.drawable.b_horse); break;
			case 23: case 24: mChessManImage[i].setImageResource(R.drawable.b_chariot); break;
			case 25: case 26: mChessManImage[i].setImageResource(R.drawable.b_cannon); break;
			case 27: case 28: case 29: case 30: case 31: mChessManImage[i].setImageResource(R.drawable.b_soldier); break;
			}
			// Each image is one cell square. Its margins are set later by setChessManPosition or
			// the animation, and it stays hidden until initGame shows it.
			params = new RelativeLayout.LayoutParams(screenWidth / 9, screenWidth / 9);
			gameBoardLayout.addView(mChessManImage[i], params);
			
			/**
			 * - Hide chessman
			 * - Focus image for cheesman
			 */
			mChessManImage[i].setVisibility(View.GONE);
			
			mPreviousTurnFirstImage = new ImageView(context);
			mPreviousTurnFirstImage.setImageResource(R.drawable.pre_turn);
			params = new RelativeLayout.LayoutParams(screenWidth / 9, screenWidth / 9);
			gameBoardLayout.addView(mPreviousTurnFirstImage, params);
			mPreviousTurnFirstImage.setVisibility(View.GONE);
			
			mPreviousTurnLastImage = new ImageView(context);
			mPreviousTurnLastImage.setImageResource(R.drawable.pre_turn);
			params = new RelativeLayout.LayoutParams(screenWidth / 9, screenWidth / 9);
			gameBoardLayout.addView(mPreviousTurnLastImage, params);
			mPreviousTurnLastImage.setVisibility(View.GONE);
			
			mFocusImage = new ImageView(context);
			mFocusImage.setImageResource(R.drawable.focus);
			params = new RelativeLayout.LayoutParams(screenWidth / 9, screenWidth / 9);
			gameBoardLayout.addView(mFocusImage, params);
			mFocusImage.setVisibility(View.GONE);
		}
		
		return mainLayout;
	}
		
	public void showToast(String mess, int length) {
		// Cancelling first keeps quick successive messages from queuing behind a long toast.
		if (mNotifyToast != null)
			mNotifyToast.cancel();
		mNotifyToast = Toast.makeText(mContext, mess, length);
		mNotifyToast.show();
	}
	
	private void saveGameToSharedPreference() {
		// Stores only what loadGameFromSharedPreference reads back: turn state, last move, time
		// limit settings and all 90 board cells. The second previous move and the captured piece
		// are not kept, so a restored game starts with undo disabled.
		SharedPreferences.Editor mPrefEdit = mSharedPreference.edit();
		mPrefEdit.putInt(ConstantValue.TURN_STATE_KEY, mTurnState);
		mPrefEdit.putInt(ConstantValue.PREV_TURN_START_ROW_KEY, mPreviousTurnInfo.startRow);
		mPrefEdit.putInt(ConstantValue.PREV_TURN_START_COL_KEY, mPreviousTurnInfo.startCol);
		mPrefEdit.putInt(ConstantValue.PREV_TURN_END_ROW_KEY, mPreviousTurnInfo.endRow);
		mPrefEdit.putInt(ConstantValue.PREV_TURN_END_COL_KEY, mPreviousTurnInfo.endCol);
		mPrefEdit.putBoolean(ConstantValue.ENABLE_TIME_LIMIT_KEY, mEnableTimeLimit);
		mPrefEdit.putInt(ConstantValue.TIME_LIMIT_KEY, mLimitTime);
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 9; c++) {
				mPrefEdit.putInt(ConstantValue.getCellKey(r, c), mGameBoard[r][c]);
			}
		}
		// commit writes synchronously, so the data is stored before the caller goes on to
		// finish().
		mPrefEdit.commit();
	}
	
	private boolean loadGameFromSharedPreference() {
		// Returns true only in same-device play when a stored turn state other than NOT_STARTED
		// exists. The fields are then filled directly, and a missing cell key reads as -1, which
		// means empty.
		boolean ret = false;
		if (mPlayType == ConstantValue.PLAY_TYPE_FACE_TO_FACE) {
			mTurnState = mSharedPreference.getInt(ConstantValue.TURN_STATE_KEY, NOT_STARTED);
			if (mTurnState != NOT_STARTED) {
				mPreviousTurnInfo.startRow = mSharedPreference.getInt(ConstantValue.PREV_TURN_START_ROW_KEY, -1);
				mPreviousTurnInfo.startCol = mSharedPreference.getInt(ConstantValue.PREV_TURN_START_COL_KEY, -1);
				mPreviousTurnInfo.endRow = mSharedPreference.getInt(ConstantValue.PREV_TURN_END_ROW_KEY, -1);
				mPreviousTurnInfo.endCol = mSharedPreference.getInt(ConstantValue.PREV_TURN_END_COL_KEY, -1);
				mEnableTimeLimit = mSharedPreference.getBoolean(ConstantValue.ENABLE_TIME_LIMIT_KEY, false);
				mLimitTime = mSharedPreference.getInt(ConstantValue.TIME_LIMIT_KEY, 60);
				for (int r = 0; r < 10; r++) {
					for (int c = 0; c < 9; c++) {
						mGameBoard[r][c] = mSharedPreference.getInt(ConstantValue.getCellKey(r, c), -1);
					}
				}
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Init new game board and settup chessman image
	 */
	private void initGame(boolean reset) {
		// With reset true, GameManager builds a new starting board for the side given by
		// mIsRedMain, the history markers are cleared and red moves first. With reset false, the
		// board and turn state already loaded from preferences are used.
		mGameManager.initGame(reset, mIsRedMain);
		if (reset) {
			mPreviousTurnInfo.startRow = -1;
			mSecondPreviousTurnInfo.startRow = -1;
			mPreviousTurnFirstImage.setVisibility(View.GONE);
			mPreviousTurnLastImage.setVisibility(View.GONE);
			mTurnState = ConstantValue.RED_TURN;
		}
		// Only occupied cells are visited, so images of pieces that are not on the board keep
		// their current visibility.
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 9; c++) {
				if (mGameBoard[r][c] >= 0) {
					setChessManPosition(r, c);
					mChessManImage[mGameBoard[r][c]].setVisibility(View.VISIBLE);
				}
			}
		}
		// Clears the selection and the captured piece, and returns the turn type to forward moves,
		// so no undo data survives into the new game.
		mTurnInfo.startRow = -1;
		mLostChessMan = -1;
		setButtonEnable(mNewGameButton, true);
		setButtonEnable(mUndoButton, false);
		mFocusImage.setVisibility(View.GONE);
		mTurnType = ConstantValue.TURN_TYPE_NEXT;
		
		// Shows the last-move markers only when a previous move exists, which is the case for a
		// restored game.
		if (mPreviousTurnInfo.startRow >= 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviousTurnFirstImage.getLayoutParams();
			params.leftMargin = (int) (mPreviousTurnInfo.startCol * mCellWidth);
			// Rows are flipped on screen. For example, with 120 px cells, row 0 gets top margin 9
			// * 120 = 1080 and row 9 gets 0.
			params.topMargin = (int) ((9 - mPreviousTurnInfo.startRow) * mCellWidth);
			mPreviousTurnFirstImage.setLayoutParams(params);
			mPreviousTurnFirstImage.setVisibility(View.VISIBLE);
			
			params = (RelativeLayout.LayoutParams) mPreviousTurnLastImage.getLayoutParams();
			params.leftMargin = (int) (mPreviousTurnInfo.endCol * mCellWidth);
			params.topMargin = (int) ((9 - mPreviousTurnInfo.endRow) * mCellWidth);
			mPreviousTurnLastImage.setLayoutParams(params);
			mPreviousTurnLastImage.setVisibility(View.VISIBLE);
		}
		
		updateState();
		/**
		 * Update remaning time
		 */
		if (!mEnableTimeLimit) {
			mRemaningTimeText.setText("");			
		}
		// The clock restarts at the full limit and the screen stays on only while a game is in
		// progress. A restored game that has already been won leaves the board untouchable.
		if (mTurnState == ConstantValue.RED_TURN || mTurnState == ConstantValue.BLACK_TURN) {
			mRemainingTimeThread.reCount(true);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mEnableTouchBoard = true;
		} else {
			mEnableTouchBoard = false;
		}
		mUndoEnable = false;
	}
	
	/**
	 * Set chessman image position based on its index
	 * @param r
	 * @param c
	 */
	private void setChessManPosition(int r, int c) {
		// Precondition: cell (r, c) holds a piece, because its value indexes the image array.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChessManImage[mGameBoard[r][c]].getLayoutParams();
		params.leftMargin = (int) (c * mCellWidth);
		params.topMargin = (int) ((9 - r) * mCellWidth);
		mChessManImage[mGameBoard[r][c]].setLayoutParams(params);		
	}
	
	private void performTurn() {
		// Touch stays off until MESSAGE_TURN_FINISH. The thread's constructor runs here, on the UI
		// thread, and reads the piece at mTurnInfo's start cell, so that cell must still hold the
		// piece.
		mEnableTouchBoard = false;
		new TurnAnimationThread().start();
	}
	
	/**
	 * Make sound when make turn
	 * @param res
	 */
	private void playSound(int res) {
		// Each call makes a new player. Failures from prepare are swallowed, so a sound problem
		// never stops the turn from finishing.
		MediaPlayer mp = MediaPlayer.create(mContext, res);
		try {
			    mp.prepare();
			} catch (IllegalStateException e) {
			}
			 catch (IOException e) {
			}
			// each move makes its own player, so it is released once the sound is over
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
	}

	/**
	 * Writes the turn label from mTurnState. Other states such as NOT_STARTED leave the text as it
	 * is. In Bluetooth play the wording is from this device's side: for example, mIsRedMain false
	 * with BLACK_TURN shows "Your turn", and RED_TURN shows the peer's name.
	 */
	private void updateState() {
		
		if (mPlayType == ConstantValue.PLAY_TYPE_FACE_TO_FACE) {
			if (mTurnState == ConstantValue.RED_TURN || mTurnState == ConstantValue.BLACK_TURN) {
				mTurnStateText.setTypeface(Typeface.DEFAULT);
				mTurnStateText.setTextColor(Color.YELLOW);
				mTurnStateText.setText((mTurnState == ConstantValue.RED_TURN ? "Red" : "Black") + "'s turn");
			}
			else if (mTurnState == ConstantValue.RED_WIN || mTurnState == ConstantValue.BLACK_WIN) {
				mTurnStateText.setTypeface(Typeface.DEFAULT_BOLD);
				mTurnStateText.setTextColor(Color.GREEN);
				mTurnStateText.setText((mTurnState == ConstantValue.RED_WIN ? "Red" : "Black") + " win");
			}
		} else {
			if (mTurnState == ConstantValue.RED_TURN || mTurnState == ConstantValue.BLACK_TURN) {
				mTurnStateText.setTypeface(Typeface.DEFAULT);
				mTurnStateText.setTextColor(Color.YELLOW);
				mTurnStateText.setText((mIsRedMain && mTurnState == ConstantValue.RED_TURN || !mIsRedMain && mTurnState == ConstantValue.BLACK_TURN ? "Your" : mBTName + "'s") + " turn");
			}
			else if (mTurnState == ConstantValue.RED_WIN || mTurnState == ConstantValue.BLACK_WIN) {
				mTurnStateText.setTypeface(Typeface.DEFAULT_BOLD);
				mTurnStateText.setTextColor(Color.GREEN);
				mTurnStateText.setText((mIsRedMain && mTurnState == ConstantValue.RED_WIN || !mIsRedMain && mTurnState == ConstantValue.BLACK_WIN ? "You" : mBTName) + " win");
			}
		}
	}
	
	/*********************************************************************************
	 * Bluetooth handle
	 *********************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the device list connects, using the address it returns. A
		// cancelled pick changes nothing.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ConstantValue.REQUEST_CODE_SELECT_DEVICE:
				String address = data.getExtras().getString(ConstantValue.DEVICE_ADDRESS_KEY);
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
				mBtService.connect(device);
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Setting COMMAND_EXIT here lets the shared Yes handler save and exit in
		// same-device play, or tell the peer and exit in Bluetooth play.
		mLastCommand = ConstantValue.COMMAND_EXIT;
		showDialogConfirmDialog("Exit", "Do you want to exit?", "Yes", "No");
	}

	@Override
	protected void onDestroy() {
		// The interrupt wakes the countdown thread from its sleep, and its loop then returns.
		// mBtService exists only in Bluetooth play, so it is stopped only there.
		super.onDestroy();
		mRemainingTimeThread.interrupt();
		if (mPlayType == ConstantValue.PLAY_TYPE_BLUETOOTH) {
			mBtService.stop();
		}
	}

	/**
	 * Handler to handle messages from Bluetooth Service, remaining time and animation threads
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		// Every worker thread reports here, so views and game fields change only on the UI thread.
		// The Handler is created without a looper while the activity is being built, so it runs on
		// the main thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ConstantValue.MESSAGE_BT_CONNECTED:
				Log.e("BT CHESS", "::::: BT CONNECTED");
				mBTName = msg.getData().getString(ConstantValue.DEVICE_NAME_KEY);
				// The title shows this adapter's name and the peer's name. Connecting hides the
				// Connect button and enables New.
				setTitle(BluetoothAdapter.getDefaultAdapter().getName() + " - " + mBTName);
				showToast("Connected to " + mBTName, Toast.LENGTH_LONG);
				setButtonEnable(mNewGameButton, true);
				mConnectButton.setVisibility(View.GONE);
				
				if (!mIsRedMain) {
					Intent intent = new Intent();
					// Sent only when this device is not red, as an ACTION_BT_CONNECT broadcast for
					// any receiver that listens for it.
					intent.setAction(ConstantValue.ACTION_BT_CONNECT);
					sendBroadcast(intent);
				}
				
				break;

			case ConstantValue.MESSAGE_BT_STATE_CHANGE:
				Log.e("BT CHESS", "::::: BT STATE CHANGED TO " + msg.arg1);
				break;
				
			case ConstantValue.MESSAGE_BT_RECEIVE:
				Log.e("BT CHESS", "::::: BT RECEIVE CODE " + msg.arg1);
				
				// With nothing pending, the byte is a command code. COMMAND_TIME_LIMIT and
				// COMMAND_NEW_GAME expect one more byte, and COMMAND_TURN_DATA expects four.
				if (mLastCommand == ConstantValue.COMMAND_NONE) {
					if (msg.arg1 == ConstantValue.COMMAND_TIME_LIMIT) {
						mLastCommand = ConstantValue.COMMAND_TIME_LIMIT;
					} else if (msg.arg1 == ConstantValue.COMMAND_NEW_GAME) {
						// the time limit comes in the next byte
						mLastCommand = ConstantValue.COMMAND_OPPOSITE_NEW_GAME_REQUEST;
					} else if (msg.arg1 == ConstantValue.COMMAND_UNDO) {
						// The undo request waits in COMMAND_OPPOSITE_UNDO for the dialog's Yes and No
						// handlers, which then reply and undo locally as TURN_TYPE_OPPOSITE_UNDO.
						mLastCommand = ConstantValue.COMMAND_OPPOSITE_UNDO;
						mRemainingTimeThread.pauseCount();				
						mUndoEnable = mUndoButton.isEnabled();
						showDialogConfirmDialog("Undo Request", mBTName + " want to undo.\nDo you accept?", "Yes", "No");
					} else if (msg.arg1 == ConstantValue.COMMAND_TURN_DATA) {
						mLastCommand = ConstantValue.COMMAND_TURN_DATA;
						// Restarts the byte count so that the next four bytes fill start row,
						// start column, end row and end column.
						mTurnIndex = 0;
						
					} else if (msg.arg1 == ConstantValue.COMMAND_EXIT) {
						// COMMAND_OPPOSITE_EXIT marks "peer has left": if the local player then
						// answers Yes in the exit dialog, the service is stopped and the activity
						// finishes.
						mLastCommand = ConstantValue.COMMAND_OPPOSITE_EXIT;
						
						// The peer has left, so touches, both buttons and the clock stop whatever
						// the player answers.
						mEnableTouchBoard = false;
						setButtonEnable(mNewGameButton, false);
						setButtonEnable(mUndoButton, false);
						mRemainingTimeThread.pauseCount();				
						
						showDialogConfirmDialog("Exit", mBTName + " has quit the game.\nDo you want to exit now?", "Yes", "No");
					}
				} else if (mLastCommand == ConstantValue.COMMAND_NEW_GAME) {
					if (msg.arg1 == ConstantValue.COMMAND_ACCEPT) {
						mLastCommand = ConstantValue.COMMAND_NONE;
						showToast(mBTName + "  accept your New game request", Toast.LENGTH_LONG);
						mIsRedMain = true;
						initGame(true);
					} else if (msg.arg1 == ConstantValue.COMMAND_REJECT) {
						// the game under way, if any, goes on as before the request
						mEnableTouchBoard = mTurnState == ConstantValue.RED_TURN || mTurnState == ConstantValue.BLACK_TURN;
						if (mEnableTouchBoard)
							mRemainingTimeThread.resumeCount();
						setButtonEnable(mNewGameButton, true);
						setButtonEnable(mUndoButton, mUndoEnable);
						
						mLastCommand = ConstantValue.COMMAND_NONE;
						showToast(mBTName + " refused your New game request", Toast.LENGTH_LONG);
					}
				} else if (mLastCommand == ConstantValue.COMMAND_OPPOSITE_NEW_GAME_REQUEST) {
					// The byte after a peer's COMMAND_NEW_GAME is its time limit in seconds.
					mLastCommand = ConstantValue.COMMAND_OPPOSITE_NEW_GAME_AND_TIME;
					mRemainingTimeThread.pauseCount();				
					
					// A limit of 0 disables the timer. Any other value is taken as the seconds per
					// turn, such as 60 or 120 from the new game dialog. It is kept aside, and the Yes
					// handler sets it up only when the request is accepted.
					mRequestedLimitTime = msg.arg1;
					if (msg.arg1 == 0) {
						showDialogConfirmDialog("New Game Request", mBTName + " want to play new game with no time limit.\nDo you accept?", "Yes", "No");
					} else {
						showDialogConfirmDialog("New Game Request", mBTName + " want to play new game. Time limit for each turn is " + msg.arg1 + " s.\nDo you accept?", "Yes", "No");
					}
				} else if (mLastCommand == ConstantValue.COMMAND_UNDO) {
					if (msg.arg1 == ConstantValue.COMMAND_ACCEPT) {
						setButtonEnable(mNewGameButton, true);
						setButtonEnable(mUndoButton, false);
						
						mLastCommand = ConstantValue.COMMAND_NONE;
						showToast(mBTName + " accept your Undo request", Toast.LENGTH_LONG);
						mTurnInfo.copy(mPreviousTurnInfo, true);
						mTurnType = ConstantValue.TURN_TYPE_UNDO;
						performTurn();
					} else if (msg.arg1 == ConstantValue.COMMAND_REJECT) {
						setButtonEnable(mNewGameButton, true);
						setButtonEnable(mUndoButton, mUndoEnable);
						
						mLastCommand = ConstantValue.COMMAND_NONE;
						mRemainingTimeThread.resumeCount();
						showToast(mBTName + " refused you Undo request", Toast.LENGTH_LONG);
					}
				} else if (mLastCommand == ConstantValue.COMMAND_TURN_DATA) {
					Log.e("BT CHESS", "::::: BT RECEIVE TURN " + msg.arg1);
					// The four bytes after COMMAND_TURN_DATA arrive one per message in the
					// order start row, start column, end row, end column, and mTurnIndex tracks
					// which of them this byte is.
					switch (mTurnIndex) {
					case 0:
						// The peer sends its own coordinates, and each is mirrored through the
						// board centre: row becomes 9 - row and column becomes 8 - column. For
						// example, a peer start of row 0, column 1 becomes local row 9, column 7.
						mTurnInfo.startRow = 9 - msg.arg1;
						break;
					case 1:
						mTurnInfo.startCol = 8 - msg.arg1;
						break;
					case 2:
						mTurnInfo.endRow = 9 - msg.arg1;
						break;
					case 3:
						mTurnInfo.endCol = 8 - msg.arg1;
						break;
					default:
						break;
					}
					
					mTurnIndex++;
					// After the fourth byte the move is checked. A move that fails isPeerTurnValid
					// is dropped, and the cleared start row means no selection is left behind.
					if (mTurnIndex == 4) { // 4 variables in turn info
						mLastCommand = ConstantValue.COMMAND_NONE;
						if (isPeerTurnValid(mTurnInfo)) {
							mTurnType = ConstantValue.TURN_TYPE_NEXT;
							setButtonEnable(mUndoButton, false);
							performTurn();
						} else {
							Log.e("BT CHESS", "::::: BT IGNORE INVALID TURN");
							mTurnInfo.startRow = -1;
						}
					}
				} else if (mLastCommand == ConstantValue.COMMAND_TIME_LIMIT) {
					Log.e("BT CHESS", "::::: BT RECEIVE TIME LIMT " + msg.arg1);
					// The peer's limit is taken as it is, without changing whether the limit is
					// enabled.
					mLimitTime = msg.arg1;
					mLastCommand = ConstantValue.COMMAND_NONE;
				}
				
				break;
			case ConstantValue.MESSAGE_MOVE_CHESS_MAN:
				Log.e("BT CHESS", "::::: MOVE CHESS MAN");
				// The board changes only at MESSAGE_TURN_FINISH, so during the animation the start
				// cell still holds the moving piece.
				ImageView imageView = mChessManImage[mGameBoard[mTurnInfo.startRow][mTurnInfo.startCol]];
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				// arg1 runs from 1 to 20, and the offset is truncated to whole pixels.
				params.leftMargin = mStartLeft + (int) (msg.arg1 * mStepX);
				params.topMargin = mStartTop + (int) (msg.arg1 * mStepY);
				Log.e("chung", "chung left " + params.leftMargin + ", top " + params.topMargin);
				imageView.setLayoutParams(params);
				break;
			case ConstantValue.MESSAGE_TURN_FINISH:
				Log.e("BT CHESS", "::::: TURN FINISH");
				playSound(R.raw.normal_turn);
				int preLossMan;
				
				// For a forward move, the piece on the end cell, or -1, is taken as captured and
				// its image is hidden before GameManager moves the piece.
				if (mTurnType == ConstantValue.TURN_TYPE_NEXT) {
					preLossMan = -1;
					mLostChessMan = mGameBoard[mTurnInfo.endRow][mTurnInfo.endCol];
					if (mGameBoard[mTurnInfo.endRow][mTurnInfo.endCol] != -1)
						mChessManImage[mGameBoard[mTurnInfo.endRow][mTurnInfo.endCol]].setVisibility(View.GONE);
				} else {
					// For an undo, the piece captured by the move being undone goes to
					// GameManager.turn, and its image is shown again below.
					preLossMan = mLostChessMan;
				}
				
				// Only WIN_TURN and CHECKED_TURN are told apart among its results. Any other value
				// just passes the turn.
				int ret = mGameManager.turn(mTurnInfo, preLossMan, mTurnState);
				
				if (mTurnType == ConstantValue.TURN_TYPE_NEXT) {
					// History shifts by one: second previous takes the old previous, previous
					// takes this move, and the markers move to this move's squares.
					mSecondPreviousTurnInfo.copy(mPreviousTurnInfo, false);
					mPreviousTurnInfo.copy(mTurnInfo, false);
					
					params = (RelativeLayout.LayoutParams) mPreviousTurnFirstImage.getLayoutParams();
					params.leftMargin = (int) (mTurnInfo.startCol * mCellWidth);
					params.topMargin = (int) ((9 - mTurnInfo.startRow) * mCellWidth);
					mPreviousTurnFirstImage.setLayoutParams(params);
					mPreviousTurnFirstImage.setVisibility(View.VISIBLE);
					mFocusImage.setVisibility(View.GONE);
					
					params = (RelativeLayout.LayoutParams) mPreviousTurnLastImage.getLayoutParams();
					params.leftMargin = (int) (mTurnInfo.endCol * mCellWidth);
					params.topMargin = (int) ((9 - mTurnInfo.endRow) * mCellWidth);
					mPreviousTurnLastImage.setLayoutParams(params);
					mPreviousTurnLastImage.setVisibility(View.VISIBLE);
					
					mTurnInfo.startRow = -1;
				} else {
					// Undo steps the history back one level and puts the markers back on the
					// restored previous move, or hides them if there is none.
					mPreviousTurnInfo.copy(mSecondPreviousTurnInfo, false);

					if (mLostChessMan > -1)
						mChessManImage[mLostChessMan].setVisibility(View.VISIBLE);
					if (mTurnType == ConstantValue.TURN_TYPE_UNDO) {
						params = (RelativeLayout.LayoutParams) mFocusImage.getLayoutParams();
						params.leftMargin = (int) (mTurnInfo.endCol * mCellWidth);
						params.topMargin = (int) ((9 - mTurnInfo.endRow) * mCellWidth);
						mFocusImage.setLayoutParams(params);
						mFocusImage.setVisibility(View.VISIBLE);
					} 
					if (mPreviousTurnInfo.startRow >= 0) {
						params = (RelativeLayout.LayoutParams) mPreviousTurnFirstImage.getLayoutParams();
						params.leftMargin = (int) (mPreviousTurnInfo.startCol * mCellWidth);
						params.topMargin = (int) ((9 - mPreviousTurnInfo.startRow) * mCellWidth);
						mPreviousTurnFirstImage.setLayoutParams(params);
						mPreviousTurnFirstImage.setVisibility(View.VISIBLE);
						
						params = (RelativeLayout.LayoutParams) mPreviousTurnLastImage.getLayoutParams();
						params.leftMargin = (int) (mPreviousTurnInfo.endCol * mCellWidth);
						params.topMargin = (int) ((9 - mPreviousTurnInfo.endRow) * mCellWidth);
						mPreviousTurnLastImage.setLayoutParams(params);
						mPreviousTurnLastImage.setVisibility(View.VISIBLE);
					} else {
						mPreviousTurnFirstImage.setVisibility(View.GONE);
						mPreviousTurnLastImage.setVisibility(View.GONE);
					}
					// After an own undo (TURN_TYPE_UNDO) the selection is left on the square the
					// piece returned to, matching the focus image. After the peer's undo the piece
					// is the peer's, so nothing stays selected.
					mTurnInfo.startRow = mTurnType == ConstantValue.TURN_TYPE_UNDO ? mTurnInfo.endRow : -1;
					// The column is copied as well, so an own undo leaves a full selection. After
					// the peer's undo, the start row of -1 is what counts.
					mTurnInfo.startCol = mTurnInfo.endCol;
				}
				
				if (ret == ConstantValue.WIN_TURN) {
					// The player who just moved wins, for example RED_TURN becomes RED_WIN. The
					// clock and undo stop.
					mTurnState = mTurnState == ConstantValue.RED_TURN ? ConstantValue.RED_WIN : ConstantValue.BLACK_WIN;
					mRemainingTimeThread.pauseCount();
					mEnableTouchBoard = false;
					setButtonEnable(mUndoButton, false);
				} else {
					if (ret == ConstantValue.CHECKED_TURN) {
						showToast("CHECK!", Toast.LENGTH_LONG);
					}
					// reCount(true) gives the next player the full limit and saves the mover's
					// remaining time, and reCount(false) after an undo gives that saved time back.
					// For example, red moving with 37 s left gives black 60, and undoing that move
					// returns 37 s to red.
					if (mTurnType == ConstantValue.TURN_TYPE_NEXT)
						mRemainingTimeThread.reCount(true);
					else
						mRemainingTimeThread.reCount(false);
					// The side flips for undos too, since the player whose move was undone gets
					// the turn back.
					mTurnState = mTurnState == ConstantValue.RED_TURN ? ConstantValue.BLACK_TURN : ConstantValue.RED_TURN;
				}

				updateState();
				if (ret != ConstantValue.WIN_TURN)
					mEnableTouchBoard = true;
				break;
			case ConstantValue.MESSAGE_TIME_CHANGED:
				// Positive values are seconds still left. 0 means time out.
				if (msg.arg1 > 0) {
					mRemaningTimeText.setText("Remaining time " + msg.arg1);
					break;
				}
				// time out: the player of this turn loses
				mTurnState = mTurnState == ConstantValue.RED_TURN ? ConstantValue.BLACK_WIN : ConstantValue.RED_WIN;
				mEnableTouchBoard = false;
				mRemaningTimeText.setText("Time out!");
				mTurnStateText.setTypeface(Typeface.DEFAULT_BOLD);
				mTurnStateText.setTextColor(Color.GREEN);
				if (mPlayType == ConstantValue.PLAY_TYPE_FACE_TO_FACE) {
					mTurnStateText.setText((mTurnState == ConstantValue.RED_WIN ? "Red" : "Black") + " win");
				} else {
					// In Bluetooth play the result is worded from this device's side instead of by
					// colour.
					mTurnStateText.setText(mIsRedMain && mTurnState == ConstantValue.BLACK_WIN || !mIsRedMain && mTurnState == ConstantValue.RED_WIN ? "You lose" : "You win");
				}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			}
		}
	};
	
	/**
	 * Shows a Yes/No dialog whose buttons act on mLastCommand, not on the title or text. A null
	 * button title leaves that button out.
	 */
	private void showDialogConfirmDialog(String title, String mess, String positiveButtonTitle, String negativeButtonTitle) {
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		ad.setTitle(title).setMessage(mess);

		if (positiveButtonTitle != null) {
			ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The Yes button is shared by every confirmation dialog, and mLastCommand
					// decides which request it answers. Accepting a new game makes this device
					// black, because the requester sets itself red when it receives COMMAND_ACCEPT.
					if (mLastCommand == ConstantValue.COMMAND_OPPOSITE_NEW_GAME_AND_TIME) {
						mLastCommand = ConstantValue.COMMAND_NONE;
						mBtService.send(ConstantValue.COMMAND_ACCEPT);
						// A requested limit of 0 turns the timer off. Any other value becomes the
						// seconds per turn.
						mEnableTimeLimit = mRequestedLimitTime != 0;
						if (mEnableTimeLimit)
							mLimitTime = mRequestedLimitTime;
						mIsRedMain = false;
						initGame(true);
					} else if (mLastCommand == ConstantValue.COMMAND_OPPOSITE_UNDO) {
						mLastCommand = ConstantValue.COMMAND_NONE;
						mBtService.send(ConstantValue.COMMAND_ACCEPT);
						mTurnInfo.copy(mPreviousTurnInfo, true);
						mTurnType = ConstantValue.TURN_TYPE_OPPOSITE_UNDO;
						performTurn();
					} else if (mLastCommand == ConstantValue.COMMAND_EXIT) {
						if (mPlayType == ConstantValue.PLAY_TYPE_FACE_TO_FACE) {
							saveGameToSharedPreference();
							finish();
						} else {
							mBtService.send(ConstantValue.COMMAND_EXIT);
							mBtService.start();
							finish();
						}
					} else if (mLastCommand == ConstantValue.COMMAND_OPPOSITE_EXIT) {
						mBtService.stop();
						finish();
					}
				}
			});

		}
		if (negativeButtonTitle != null) {
			ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/**
					 * Send to BT no reply
					 */
					if (mPlayType == ConstantValue.PLAY_TYPE_BLUETOOTH && (mLastCommand == ConstantValue.COMMAND_OPPOSITE_NEW_GAME_AND_TIME || mLastCommand == ConstantValue.COMMAND_OPPOSITE_UNDO)) {
						mBtService.send(ConstantValue.COMMAND_REJECT);

						if (mTurnState == ConstantValue.RED_TURN || mTurnState == ConstantValue.BLACK_TURN)
							mRemainingTimeThread.resumeCount();
						setButtonEnable(mNewGameButton, true);
						setButtonEnable(mUndoButton, mUndoEnable);
					} 
					mLastCommand = ConstantValue.COMMAND_NONE;
				}
			});
		}
		ad.show();
	}
	
	/*********************************************************************************
	 * Listener
	 *********************************************************************************/
	private OnClickListener mOnClickListener = new OnClickListener() {
		// New always opens the settings dialog. Undo applies at once on the same device, but in
		// Bluetooth play it only sends a request, pauses the clock and waits for the reply in
		// mHandler.
		@Override
		public void onClick(View v) {
			if (v == mNewGameButton) {
				showNewGameDialog();
			} else if (v == mUndoButton) {
				if (mPlayType == ConstantValue.PLAY_TYPE_FACE_TO_FACE) {
					setButtonEnable(mUndoButton, false);

					mTurnInfo.copy(mPreviousTurnInfo, true);
					mTurnType = ConstantValue.TURN_TYPE_UNDO;
					performTurn();
					mLastCommand = ConstantValue.COMMAND_NONE;
				} else {
					// Saved so that a refused request can put the undo button back as it was.
					mUndoEnable = mUndoButton.isEnabled();
					
					setButtonEnable(mNewGameButton, false);
					setButtonEnable(mUndoButton, false);

					mLastCommand = ConstantValue.COMMAND_UNDO;
					mBtService.send(ConstantValue.COMMAND_UNDO);
					mRemainingTimeThread.pauseCount();
					showToast("Sent request to " + mBTName, Toast.LENGTH_LONG);
				}
			} else if (v == mConnectButton) {
				Intent serverIntent = new Intent(mContext, DeviceListActivity.class);
				startActivityForResult(serverIntent, ConstantValue.REQUEST_CODE_SELECT_DEVICE);
			}
		}
	};

	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the lifting of a finger counts, and every event is consumed.
			if (mEnableTouchBoard) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					
					// For example, with 120 px cells a touch at x 250, y 130 gives column 2 and
					// row 9 - 1 = 8.
					int c = (int) (x / mCellWidth);
					int r = 9 - (int) (y / mCellWidth);
					
					// Touches outside the ten rows, such as on the area below the board, give an
					// out-of-range row and are ignored.
					if (r < 0 || r > 9 || c < 0 || c > 8) {
						return true ;
					}
					
					// A first touch selects only a piece of the side to move. In Bluetooth play it
					// must also be this device's colour.
					if (mTurnInfo.startRow < 0) { // first touch
						if (mGameBoard[r][c] != -1
								&& !(mTurnState == ConstantValue.RED_TURN && mGameBoard[r][c] >= 16) // 16 is black
								&& !(mTurnState == ConstantValue.BLACK_TURN && mGameBoard[r][c] <= 15) // 15 is red
								&& !(mPlayType == ConstantValue.PLAY_TYPE_BLUETOOTH && (mIsRedMain && mGameBoard[r][c] >= 16 || !mIsRedMain && mGameBoard[r][c] <= 15))) {
							mTurnInfo.startRow = r;
							mTurnInfo.startCol = c;
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFocusImage.getLayoutParams();
							params.leftMargin = (int) (c * mCellWidth);
							params.topMargin = (int) ((9 - r) * mCellWidth);
							mFocusImage.setLayoutParams(params);
							mFocusImage.setVisibility(View.VISIBLE);
						}
					} else {
						// select new start turn
						if (mTurnState == ConstantValue.RED_TURN && mGameBoard[r][c] >= 0 && mGameBoard[r][c] <= 15 
								|| mTurnState == ConstantValue.BLACK_TURN && mGameBoard[r][c] >= 16) {
							// Touching another piece of the side to move moves the selection
							// instead of trying a move.
							mTurnInfo.startRow = r;
							mTurnInfo.startCol = c;
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFocusImage.getLayoutParams();
							params.leftMargin = (int) (c * mCellWidth);
							params.topMargin = (int) ((9 - r) * mCellWidth);
							mFocusImage.setLayoutParams(params);
							mFocusImage.setVisibility(View.VISIBLE);
						} else {
							// Anything else is tried as a move from the selected piece to the
							// touched cell, and GameManager decides whether it is allowed.
							int retVal = mGameManager.checkTurn(new TurnInfo(mTurnInfo.startRow, mTurnInfo.startCol, r, c), mTurnState);
							if (retVal == ConstantValue.OK_TURN) {
								// Five bytes go out before the local animation: the command, then
								// the four coordinates unmirrored, since the receiver mirrors
								// them.
								if (mPlayType == ConstantValue.PLAY_TYPE_BLUETOOTH) {
									mBtService.send(ConstantValue.COMMAND_TURN_DATA);
									mBtService.send((byte) mTurnInfo.startRow);
									mBtService.send((byte) mTurnInfo.startCol);
									mBtService.send((byte) r);
									mBtService.send((byte) c);
								}
								
								mTurnInfo.endRow = r;
								mTurnInfo.endCol = c;
								// Undo is allowed right after this player's own forward move.
								setButtonEnable(mUndoButton, true);
								mTurnType = ConstantValue.TURN_TYPE_NEXT;
								performTurn();
							}
							else if (retVal == ConstantValue.WRONG_TURN){
								showToast("Invalid turn", Toast.LENGTH_SHORT);
							} else if (retVal == ConstantValue.LOSE_TURN) {
								showToast("Lose turn", Toast.LENGTH_SHORT);
							}
						}
					}
				}
			}
			
			return true;
		}
	};
	
	/**
	 * Accepts a received move only when all four coordinates are on the board, the start cell
	 * holds a piece of the peer's colour that matches the side to move, and GameManager reports
	 * OK_TURN. For example, with mIsRedMain true and BLACK_TURN, piece 20 goes on to checkTurn,
	 * but piece 3 is refused.
	 */
	private boolean isPeerTurnValid(TurnInfo turn) {
		if (turn.startRow < 0 || turn.startRow > 9 || turn.startCol < 0 || turn.startCol > 8
				|| turn.endRow < 0 || turn.endRow > 9 || turn.endCol < 0 || turn.endCol > 8) {
			return false;
		}
		int man = mGameBoard[turn.startRow][turn.startCol];
		if (man < 0 || (mIsRedMain ? man <= 15 : man >= 16)) {
			return false;
		}
		if (!(mTurnState == ConstantValue.RED_TURN && man <= 15 || mTurnState == ConstantValue.BLACK_TURN && man >= 16)) {
			return false;
		}
		return mGameManager.checkTurn(new TurnInfo(turn.startRow, turn.startCol, turn.endRow, turn.endCol), mTurnState) == ConstantValue.OK_TURN;
	}
	
	private void setButtonEnable(Button button, boolean enable) {
		// Text turns grey when disabled, since the background drawable stays the same.
		button.setEnabled(enable);
		if (enable)
			button.setTextColor(Color.WHITE);
		else
			button.setTextColor(Color.GRAY);
	}
	
	/*********************************************************************************
	 * Threading for counting remaning play time and moving chessman animation
	 *********************************************************************************/
	private class RemainingTimeThread extends Thread {
		/**
		 * Seconds left for the player to move.
		 */
		private int mRemainTime;
		/**
		 * Time the last mover still had, saved by reCount(true) and given back by reCount(false)
		 * after an undo.
		 */
		private int mPreviousTime;
		/**
		 * Volatile because the UI thread sets it and this thread reads it.
		 */
		private volatile boolean mIsRunning = false;
		
		public RemainingTimeThread() {
		}

		@Override
		public void run() {
			// Ticks once per second only while the count is running and a time limit is on.
			// Otherwise it polls every 50 ms so that a resumed count starts without a full second
			// of delay. Counting stops by itself once 0 has been sent, and the thread ends when
			// onDestroy interrupts it.
			while (true) {
				// A tick happens right away and then once a second. For example, with a limit of
				// 60 the text shows 59 at once and the 0 that ends the turn comes about 59 s
				// later. When no count is running, it checks every 50 ms so that a resumed count
				// starts quickly.
				if (mIsRunning && mEnableTimeLimit) {
					// Shares the object lock with reCount, so a reset cannot fall between the
					// decrement and the message that reports it.
					synchronized (this) {
						mRemainTime--;
						mHandler.obtainMessage(ConstantValue.MESSAGE_TIME_CHANGED, mRemainTime, -1).sendToTarget();
						if (mRemainTime == 0)
							mIsRunning = false;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt from onDestroy ends the thread in either sleep.
						return;
					}
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
						return;
					}
				}
			}
		}

		/**
		 * Restarts counting either from the full limit, for a new turn, or from the time saved at
		 * the last new turn, after an undo.
		 */
		public synchronized void reCount(boolean newPlay) {
			if (newPlay) {
				mPreviousTime = mRemainTime;
				mRemainTime = mLimitTime;				
			} else {
				mRemainTime = mPreviousTime;
			}
			mIsRunning = true;
		}

		/**
		 * Pausing keeps mRemainTime, so resumeCount carries on from the same second.
		 */
		public void pauseCount() {
			mIsRunning = false;
		}
		
		public void resumeCount() {
			mIsRunning = true;
		}
	}

	/**
	 * For turn animation, 500ms
	 *
	 */
	private class TurnAnimationThread extends Thread {

		/**
		 * The constructor runs on the UI thread inside performTurn, so it reads the piece's layout
		 * safely before the thread starts. bringToFront makes the moving piece draw above the
		 * others.
		 */
		public TurnAnimationThread() {
			ImageView imageView = mChessManImage[mGameBoard[mTurnInfo.startRow][mTurnInfo.startCol]];
			imageView.bringToFront();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			mStartLeft = params.leftMargin;
			mStartTop = params.topMargin;
			mEndLeft = (int) (mTurnInfo.endCol * mCellWidth);
			mEndTop = (int) ((9 - mTurnInfo.endRow) * mCellWidth);
			
			// The distance is split into 20 frames.
			mStepX = (mEndLeft - mStartLeft) / 20.0f;
			mStepY = (mEndTop - mStartTop) / 20.0f;
			Log.e("chung", "chung mStartLeft " + mStartLeft + ", mStartTop " + mStartTop + ", mEndLeft " + mEndLeft + ", mEndTop " + mEndTop);
			Log.e("chung", "chung mStepX " + mStepX + ", mStepY " + mStepY);
			Log.e("chung", "chung===============================");
		}

		@Override
		public void run() {
			// Twenty frame messages are sent 25 ms apart, about 500 ms in total, and then the
			// finish message. An interrupt only shortens one pause.
			for (int i = 0; i < 20; i++) {
				mHandler.obtainMessage(ConstantValue.MESSAGE_MOVE_CHESS_MAN, i + 1, -1).sendToTarget();			
				try {
					Thread.sleep(500 / 20);
				} catch (InterruptedException e) {
					
				}
			}
			mHandler.obtainMessage(ConstantValue.MESSAGE_TURN_FINISH).sendToTarget();
		}
	}
	
	/*********************************************************************************
	 * Dialog for new game
	 *********************************************************************************/
	private void showNewGameDialog() {
		// The dialog starts with the current limit settings, and the radio buttons are enabled
		// only while the limit box is checked.
		LayoutInflater factory = LayoutInflater.from(mContext);
		final View textEntryView = factory.inflate(R.layout.alert_dialog_get_limit_time, null);
		limitTimeCheck = (CheckBox) textEntryView.findViewById(R.id.time_limit_check);
		oneMinCheck = (RadioButton) textEntryView.findViewById(R.id.one_minute_check);
		twoMinCheck = (RadioButton) textEntryView.findViewById(R.id.two_minute_check);
		if (mEnableTimeLimit) {
			limitTimeCheck.setChecked(true);
			oneMinCheck.setEnabled(true);
			twoMinCheck.setEnabled(true);
			// Only 60 and 120 preselect a radio button. If neither is checked when OK is pressed,
			// the else branch picks 120.
			if (mLimitTime == 60) {
				oneMinCheck.setChecked(true);
			} else if (mLimitTime == 120) {
				twoMinCheck.setChecked(true);
			}
		} else {
			limitTimeCheck.setChecked(false);
			oneMinCheck.setEnabled(false);
			twoMinCheck.setEnabled(false);
			if (mLimitTime == 60) {
				oneMinCheck.setChecked(true);
			} else if (mLimitTime == 120) {
				twoMinCheck.setChecked(true);
			}
		}
		
		limitTimeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				oneMinCheck.setEnabled(isChecked);
				twoMinCheck.setEnabled(isChecked);
			}
		});
		
		AlertDialog dlg = new AlertDialog.Builder(GameActivity.this)
				.setTitle("New Game")
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (limitTimeCheck.isChecked()) {
							mEnableTimeLimit = true;
							if (oneMinCheck.isChecked()) {
								mLimitTime = 60;
							} else {
								mLimitTime = 120;
							}
						} else {
							mEnableTimeLimit = false;
						}

						// On the same device the new game starts at once with red for this player.
						// In Bluetooth play it starts only when COMMAND_ACCEPT comes back.
						if (mPlayType == ConstantValue.PLAY_TYPE_FACE_TO_FACE) {
							mIsRedMain = true;
							initGame(true);
						} else {
							mEnableTouchBoard = false;
							mUndoEnable = mUndoButton.isEnabled();
							setButtonEnable(mNewGameButton, false);
							setButtonEnable(mUndoButton, false);
							
							mLastCommand = ConstantValue.COMMAND_NEW_GAME;
							mBtService.send(ConstantValue.COMMAND_NEW_GAME);
							// The limit goes as one byte, and both 60 and 120 fit. 0 tells the
							// peer there is no limit.
							mBtService.send(mEnableTimeLimit ? (byte)mLimitTime : 0);
							mRemainingTimeThread.pauseCount();
							showToast("Sent request to " + mBTName, Toast.LENGTH_LONG);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dlg.show();
	}
}
