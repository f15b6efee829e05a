/*
 * Holds the app-wide constants: string keys, Bluetooth request codes, connection states, one-byte
 * command codes, message codes, piece ids and game and turn states. Nothing is computed except the
 * cell key from getCellKey. Most integer groups sit in their own hundred, so values from different
 * groups do not collide. MainActivity reads PLAY_TYPE_KEY, the two play types and
 * REQUEST_CODE_ENABLE_BLUETOOTH from here.
 */
package vellevan.apps.chinesechessbluetooth;

import java.util.UUID;

public class ConstantValue {
	/**
	 * Key strings: a value written under one of these can only be read back with the same text, so
	 * renaming a string leaves anything stored or passed under the old text unreachable.
	 */
	public static final String ACTION_BT_CONNECT = "bluetooth_connect";
	
	public static final String HOST_KEY = "host";
	public static final String TIME_LIMIT_KEY = "time_limit";
	public static final String ENABLE_TIME_LIMIT_KEY = "enable_time_limit";
	public static final String TURN_STATE_KEY = "turn_state";
	public static final String DEVICE_NAME_KEY = "device_name";
	public static final String DEVICE_ADDRESS_KEY = "device_address";
	public static final String PREV_TURN_START_ROW_KEY = "prev_start_row";
	public static final String PREV_TURN_START_COL_KEY = "prev_start_col";
	public static final String PREV_TURN_END_ROW_KEY = "prev_end_row";
	public static final String PREV_TURN_END_COL_KEY = "prev_end_col";
	public static final String SHARED_PREFERENCE_NAME = "chinese_chess_preference";
	public static final String PLAY_TYPE_KEY = "play_type";
	
	/**
	 * Builds a per-cell key from row * 10 + col; for example, row 3, col 4 gives "cell_34_key".
	 * Keys stay distinct only while col is 0 to 9, since row 0, col 10 and row 1, col 0 would both
	 * give "cell_10_key".
	 */
	public static String getCellKey(int row, int col) {
		return "cell_" + (row * 10 + col) + "_key";
	}
	
	// Bluetooth segments
	public static final int REQUEST_CODE_ENABLE_BLUETOOTH = 300;
	/**
	 * Request codes are matched against the requestCode handed back to onActivityResult, so each
	 * must differ from the others used by the same activity.
	 */
	public static final int REQUEST_CODE_ENABLE_DISCOVERIABLE = 301;
	public static final int REQUEST_CODE_SELECT_DEVICE = 302;

	/**
	 * Parsed once when the class initializes; a malformed string would make UUID.fromString throw
	 * and fail initialization for every use of ConstantValue.
	 */
	public static final UUID MY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	public static final int PLAY_TYPE_FACE_TO_FACE = 100;
	public static final int PLAY_TYPE_BLUETOOTH = 101;
	public static final int STATE_NONE = 500;		// Bluetooth state
	public static final int STATE_LISTEN = 501;		// Bluetooth state
	public static final int STATE_CONNECTING = 502;	// Bluetooth state
	public static final int STATE_CONNECTED = 503;	// Bluetooth state
	/**
	 * Declared as byte so each command fits in a single byte; 50 to 61 lie within the signed byte
	 * range.
	 */
	public static final byte COMMAND_NONE = 50;
	public static final byte COMMAND_TIME_LIMIT = 51;
	public static final byte COMMAND_NEW_GAME = 52;
	public static final byte COMMAND_OPPOSITE_NEW_GAME_REQUEST = 53;
	public static final byte COMMAND_OPPOSITE_NEW_GAME_AND_TIME = 54;
	public static final byte COMMAND_UNDO = 55;
	public static final byte COMMAND_OPPOSITE_UNDO = 56;
	public static final byte COMMAND_TURN_DATA = 57;
	public static final byte COMMAND_ACCEPT = 58;
	public static final byte COMMAND_REJECT = 59;
	public static final byte COMMAND_EXIT = 60;
	public static final byte COMMAND_OPPOSITE_EXIT = 61;
	
	public static final int MESSAGE_BT_STATE_CHANGE = 400;
	public static final int MESSAGE_BT_CONNECTED = 401;
	/**
	 * These codes are not declared in value order (403 comes before 402), so check all six for a
	 * clash before adding another.
	 */
	public static final int MESSAGE_TURN_FINISH = 403;
	public static final int MESSAGE_MOVE_CHESS_MAN = 402;
	public static final int MESSAGE_BT_RECEIVE = 404;
	public static final int MESSAGE_TIME_CHANGED = 405;
	
	///////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// Chess Board ////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	public static final int BLANK = -1;
	/**
	 * Red pieces use ids 0 to 15 and black pieces 16 to 31, each black id being its red
	 * counterpart plus 16. BLANK (-1) marks an empty cell outside both ranges.
	 */
	public static final int RED_GENERAL = 0;
	public static final int RED_ADVISOR_1 = 1;
	public static final int RED_ADVISOR_2 = 2;
	public static final int RED_ELEPHANT_1 = 3;
	public static final int RED_ELEPHANT_2 = 4;
	public static final int RED_HORSE_1 = 5;
	public static final int RED_HORSE_2 = 6;
	public static final int RED_CHARIOT_1 = 7;
	public static final int RED_CHARIOT_2 = 8;
	public static final int RED_CANNON_1 = 9;
	public static final int RED_CANNON_2 = 10;
	public static final int RED_SOLDIER_1 = 11;
	public static final int RED_SOLDIER_2 = 12;
	public static final int RED_SOLDIER_3 = 13;
	public static final int RED_SOLDIER_4 = 14;
	public static final int RED_SOLDIER_5 = 15;
	public static final int BLACK_GENERAL = 16;
	public static final int BLACK_ADVISOR_1 = 17;
	public static final int BLACK_ADVISOR_2 = 18;
	public static final int BLACK_ELEPHANT_1 = 19;
	public static final int BLACK_ELEPHANT_2 = 20;
	public static final int BLACK_HORSE_1 = 21;
	public static final int BLACK_HORSE_2 = 22;
	public static final int BLACK_CHARIOT_1 = 23;
	public static final int BLACK_CHARIOT_2 = 24;
	public static final int BLACK_CANNON_1 = 25;
	public static final int BLACK_CANNON_2 = 26;
	public static final int BLACK_SOLDIER_1 = 27;
	public static final int BLACK_SOLDIER_2 = 28;
	public static final int BLACK_SOLDIER_3 = 29;
	public static final int BLACK_SOLDIER_4 = 30;
	public static final int BLACK_SOLDIER_5 = 31;

	///////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// Game State ////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	public static final int RED_TURN = 200;
	/**
	 * Game states use 200 to 205 and turn kinds use 250 to 252, sharing a hundred but no values;
	 * turn types use the 600s and turn results the 700s.
	 */
	public static final int BLACK_TURN = 201;
	public static final int RED_WIN = 203;
	public static final int BLACK_WIN = 204;
	public static final int STOP_GAME = 205;
	public static final int NORMAL_TURN = 250;
	public static final int CHECKED_TURN = 251;
	public static final int WIN_TURN = 252;
	public static final int OK_TURN = 700;
	public static final int WRONG_TURN = 701;
	public static final int LOSE_TURN = 702;
	public static final int TURN_TYPE_NEXT = 600;
	public static final int TURN_TYPE_UNDO = 601;
	public static final int TURN_TYPE_OPPOSITE_UNDO = 602;
}
