/*
 * Drives GameActivity in its Bluetooth mode through Robolectric, in one of two ways: two
 * activities play both phones with carry threads joining their sockets, or one activity plays
 * against the test. In the second case the test writes the peer's bytes into the accepted socket's
 * input feeder and reads this phone's output sink. A game gets its peer either from peerConnects
 * on the service's listening socket or from a row picked in DeviceListActivity, whose result goes
 * back to the game. Every message checked is a command byte followed by its arguments, such as
 * COMMAND_NEW_GAME with a limit or COMMAND_TURN_DATA with four coordinates. The outcome is read
 * from titles, toasts, dialogs, turn texts and the board arrays.
 */
package vellevan.apps.chinesechessbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vellevan.apps.chinesechessbluetooth.GameTestSupport.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Bluetooth game (play_type 101). Robolectric's Bluetooth shadows stand in for the phones'
 * radios; the one extra part here is the radio link that carries each socket's written bytes to
 * the other socket, or the test itself playing the peer's side.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {
	/**
	 * The default adapter is enabled and named "Me" in setUp, so every connected title in these
	 * tests reads "Me - " plus the peer's name.
	 */
	private BluetoothAdapter mAdapter;
	/**
	 * The two peers' names are what titles, toasts and dialog texts are checked against, for
	 * example "Connected to Phone B".
	 */
	private BluetoothDevice mPhoneA;
	private BluetoothDevice mPhoneB;

	@Before
	public void setUp() {
		registerMoveSound();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Enabling the shadow adapter comes before any game opens, so each game starts with an
		// enabled adapter.
		shadowOf(mAdapter).setEnabled(true);
		mAdapter.setName("Me");
		mPhoneA = device("00:11:22:33:44:0A", "Phone A");
		mPhoneB = device("00:11:22:33:44:0B", "Phone B");
	}

	private BluetoothDevice device(String address, String name) {
		// The name set on the shadow is the one BluetoothService reads from getName() when it
		// posts MESSAGE_BT_CONNECTED.
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * setup() runs create, start and resume. The controller is returned so that a test can destroy
	 * the activity later, as twoPhonesConnectPlayUndoAndExit does with phone A.
	 */
	private static ActivityController<GameActivity> launch() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		intent.putExtra(ConstantValue.PLAY_TYPE_KEY, ConstantValue.PLAY_TYPE_BLUETOOTH);
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	private static GameActivity open() {
		return launch().get();
	}

	private static BluetoothService service(GameActivity game) {
		// mBtService is private to GameActivity; reaching it lets tests look at the sockets the
		// service holds.
		return field(game, "mBtService");
	}

	/** The peer reaches this phone's listening socket; returns the socket that it accepted. */
	private static BluetoothSocket peerConnects(GameActivity game, BluetoothDevice peer) {
		// mServerSocket is set by start() and cleared by connected(), so this only works while the
		// game is still listening.
		BluetoothServerSocket serverSocket = field(service(game), "mServerSocket");
		// The shadow's accept() now returns this socket. The service's accept thread then calls
		// connected(), and waiting for the title carrying the peer's name means that path has
		// finished.
		BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(peer);
		waitFor(() -> game.getTitle().toString().equals("Me - " + peer.getName()));
		return socket;
	}

	private static ListView rows(DeviceListActivity list) {
		// DeviceListActivity sets a bare ListView as its content view, so the list is the first
		// child of android.R.id.content.
		return (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Carries every byte that one socket writes to the other socket's input, both ways. */
	private static void link(BluetoothSocket one, BluetoothSocket other) {
		// There is one copying thread per direction, so each game's reader thread sees what the
		// other game writes.
		carry(shadowOf(one).getOutputStreamSink(), shadowOf(other).getInputStreamFeeder());
		carry(shadowOf(other).getOutputStreamSink(), shadowOf(one).getInputStreamFeeder());
	}

	private static void carry(InputStream from, OutputStream to) {
		// read() blocks until a byte arrives. A negative result or an IOException ends the copying
		// thread.
		Thread radio = new Thread(() -> {
			try {
				int b;
				while ((b = from.read()) >= 0) {
					to.write(b);
					// Flushing after every byte lets a one-byte command such as COMMAND_ACCEPT
					// through without waiting for more.
					to.flush();
				}
			} catch (IOException e) {
			}
		});
		// Daemon threads stay blocked in read() without keeping the JVM alive after the tests.
		radio.setDaemon(true);
		radio.start();
	}

	/** The test as the peer: writes bytes to this phone. */
	private static void peerSends(BluetoothSocket socket, int... bytes) throws IOException {
		for (int b : bytes) {
			// These bytes are what the game's reader thread reads, each posted as
			// MESSAGE_BT_RECEIVE in the order written. write(int) keeps only the low 8 bits of
			// each value.
			shadowOf(socket).getInputStreamFeeder().write(b);
		}
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** What this phone has written to the peer since the last call. */
	private static byte[] sentToPeer(BluetoothSocket socket) throws IOException {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// available() counts the bytes written and not yet read, and reading consumes them. Each
		// call therefore returns only what was sent since the last call, for example
		// {COMMAND_NEW_GAME, 0}. BluetoothService.send writes on the caller's thread, so the bytes
		// are already here when a click returns.
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return bytes;
	}

	/** The peer asks for a new game with that limit and this phone says yes: the peer is red. */
	private static void acceptPeersNewGame(GameActivity game, BluetoothSocket socket, int limit) throws IOException {
		peerSends(socket, ConstantValue.COMMAND_NEW_GAME, limit);
		waitFor(() -> dialog() != null && dialog().isShowing());
		// A limit of 0 gives "no time limit" in the dialog; any other limit gives "is <limit> s.",
		// so a limit of 2 gives "is 2 s.".
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(limit == 0 ? "no time limit" : "is " + limit + " s."));
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new byte[] { ConstantValue.COMMAND_ACCEPT }, sentToPeer(socket));
	}

	/** Both boards hold the same position, each seen from its own side: the same kind of piece
	 * on each mirrored cell (twin pieces such as the two chariots may swap ids). */
	private static void assertMirrored(GameActivity one, GameActivity other) {
		// Each game puts its own side's general at [0][4], so cell (r, c) on one board is (9 - r,
		// 8 - c) on the other; for example (3,4) matches (6,4).
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 9; c++) {
				assertEquals(kind(board(one)[r][c]), kind(board(other)[9 - r][8 - c]));
			}
		}
	}

	private static int kind(int id) {
		// BLANK and other negative ids compare as they are.
		if (id < 0) {
			return id;
		}
		// k is the id's place within its group of 16. Places 11 and above fold to 11, even places
		// above 0 fold to the odd place before them, and 0 stays. Examples: 18 gives k = 2 and
		// kind 17, so 17 and 18 match; 14 gives k = 14 and kind 11; 5 stays 5.
		int k = id % 16;
		return id - k + (k >= 11 ? 11 : k - (k > 0 && k % 2 == 0 ? 1 : 0));
	}

	@Test
	public void twoPhonesConnectPlayUndoAndExit() throws InterruptedException {
		ActivityController<GameActivity> phoneA = launch();
		GameActivity a = phoneA.get();
		GameActivity b = open();
		assertEquals("2 Players (Not connected)", a.getTitle().toString());
		assertFalse(button(a, "mNewGameButton").isEnabled());

		// The bonded set is given before the list is built, so that Phone B is row 0.
		shadowOf(mAdapter).setBondedDevices(Collections.singleton(mPhoneB));
		button(a, "mConnectButton").performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf(rows(list)).performItemClick(0);
		// The list's result is handed back by hand, and phone A's service then connects to Phone
		// B's address.
		shadowOf(a).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Phone B's listening socket accepts a connection from Phone A.
		BluetoothSocket socketB = peerConnects(b, mPhoneA);
		waitFor(() -> a.getTitle().toString().equals("Me - Phone B"));
		// A's socket is the one connect() stored in mSocket. Until linked, neither phone's bytes
		// reach the other.
		link(field(service(a), "mSocket"), socketB);
		for (GameActivity game : new GameActivity[] { a, b }) {
			assertTrue(button(game, "mNewGameButton").isEnabled());
			assertEquals(View.GONE, button(game, "mConnectButton").getVisibility());
		}
		assertTrue(ShadowToast.showedToast("Connected to Phone B"));
		assertTrue(ShadowToast.showedToast("Connected to Phone A"));

		button(a, "mNewGameButton").performClick();
		// The first positive answer confirms A's own New Game dialog. The next dialog checked is
		// the request shown on B, and B's acceptance makes A, the asker, red and first to move.
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "New Game Request".equals(shadowOf(dialog()).getTitle()));
		assertEquals("Phone A want to play new game with no time limit.\nDo you accept?", shadowOf(dialog()).getMessage());
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> turnText(a).equals("Your turn"));
		assertEquals("Phone A's turn", turnText(b));
		// Each board shows its own general at [0][4]: red on A, black on B.
		assertEquals(ConstantValue.RED_GENERAL, board(a)[0][4]);
		assertEquals(ConstantValue.BLACK_GENERAL, board(b)[0][4]);

		move(a, 3, 4, 4, 4);
		waitFor(() -> turnText(b).equals("Your turn"));
		// A's step from (3,4) to (4,4) shows on B at the mirrored cell (5,4).
		assertEquals(ConstantValue.RED_SOLDIER_3, board(b)[5][4]);
		move(b, 3, 2, 4, 2);
		waitFor(() -> turnText(a).equals("Your turn"));
		assertEquals("Phone A's turn", turnText(b));
		assertMirrored(a, b);

		// B asks to take back its last move. A accepts the "Undo Request", so it is B's move again
		// with its soldier back at (3,2).
		button(b, "mUndoButton").performClick();
		waitFor(() -> "Undo Request".equals(shadowOf(dialog()).getTitle()));
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> turnText(b).equals("Your turn"));
		assertEquals(ConstantValue.BLACK_SOLDIER_2, board(b)[3][2]);
		tap(a, 5, 6); // where the soldier taken back could go: it is Phone B's, not this phone's
		assertEquals("Phone B's turn", turnText(a));
		assertMirrored(a, b);

		// A confirms leaving, and B is told and asked whether to exit too.
		a.onBackPressed();
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		waitFor(() -> ("Phone A has quit the game.\nDo you want to exit now?").equals(shadowOf(dialog()).getMessage()));
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(b.isFinishing());
		// Destroying phone A should end its countdown thread. The join is bounded so that a thread
		// still running fails the test instead of hanging it.
		phoneA.destroy();
		Thread timer = field(a, "mRemainingTimeThread");
		timer.join(1000);
		assertFalse(timer.isAlive());
		// closeAll leaves a service holding neither socket, and both games end that way.
		for (GameActivity game : new GameActivity[] { a, b }) {
			assertNull(field(service(game), "mSocket"));
			assertNull(field(service(game), "mServerSocket"));
		}
	}

	@Test
	public void deviceListShowsPairedAndFoundDevicesAndClosesOnConnect() {
		// With Phone B bonded it takes row 0, so a device found by discovery lands in row 1.
		shadowOf(mAdapter).setBondedDevices(Collections.singleton(mPhoneB));
		GameActivity game = open();
		button(game, "mConnectButton").performClick();
		Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		assertTrue(mAdapter.isDiscovering());
		BluetoothDevice found = device("00:11:22:33:44:0C", "Phone C");
		// Phone C is not bonded, so the ACTION_FOUND receiver adds it. The list is read only after
		// settle(), as the broadcast is delivered through the main looper.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		settle();

		ListView rows = rows(list);
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Phone C", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		assertEquals("00:11:22:33:44:0C", ((TextView) row.findViewById(R.id.device_address)).getText().toString());
		// Picking the row cancels discovery and returns RESULT_OK with Phone C's address.
		shadowOf(rows).performItemClick(1);
		assertFalse(mAdapter.isDiscovering());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("00:11:22:33:44:0C", shadowOf(list).getResultIntent().getStringExtra(ConstantValue.DEVICE_ADDRESS_KEY));
		shadowOf(game).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		// The title with Phone C's name shows that connect() went on into connected().
		waitFor(() -> game.getTitle().toString().equals("Me - Phone C"));

		GameActivity other = open();
		button(other, "mConnectButton").performClick();
		DeviceListActivity otherList = Robolectric.buildActivity(DeviceListActivity.class,
				shadowOf(other).getNextStartedActivityForResult().intent).setup().get();
		// When a peer connects to the other game, its open device list finishes by itself.
		peerConnects(other, mPhoneA);
		assertTrue(otherList.isFinishing());
	}

	@Test
	public void peerRefusalsLeavePlayGoingOn() throws IOException {
		GameActivity game = open();
		BluetoothSocket socket = peerConnects(game, mPhoneB);

		button(game, "mNewGameButton").performClick();
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		// A New Game request without a limit goes out as the command byte followed by a 0 limit.
		assertArrayEquals(new byte[] { ConstantValue.COMMAND_NEW_GAME, 0 }, sentToPeer(socket));
		// A COMMAND_REJECT reply leaves New Game enabled.
		peerSends(socket, ConstantValue.COMMAND_REJECT);
		waitFor(() -> ShadowToast.showedToast("Phone B refused your New game request"));
		assertTrue(button(game, "mNewGameButton").isEnabled());

		acceptPeersNewGame(game, socket, 0);
		// The peer is red and opens. Coordinates travel as each sender sees its own board, so this
		// phone's answering move with its own soldier goes out as the same four numbers.
		peerSends(socket, ConstantValue.COMMAND_TURN_DATA, 3, 4, 4, 4);
		waitFor(() -> turnText(game).equals("Your turn"));
		move(game, 3, 4, 4, 4);
		assertArrayEquals(new byte[] { ConstantValue.COMMAND_TURN_DATA, 3, 4, 4, 4 }, sentToPeer(socket));
		button(game, "mUndoButton").performClick();
		assertArrayEquals(new byte[] { ConstantValue.COMMAND_UNDO }, sentToPeer(socket));
		// After a refused undo the move stands: the soldier stays at (4,4) and it is the peer's
		// turn.
		peerSends(socket, ConstantValue.COMMAND_REJECT);
		waitFor(() -> ShadowToast.showedToast("Phone B refused you Undo request"));
		assertEquals(ConstantValue.BLACK_SOLDIER_3, board(game)[4][4]);
		assertTrue(button(game, "mUndoButton").isEnabled());
		assertEquals("Phone B's turn", turnText(game));
	}

	@Test
	public void invalidPeerMoveIsIgnored() throws IOException {
		GameActivity game = open();
		BluetoothSocket socket = peerConnects(game, mPhoneB);
		acceptPeersNewGame(game, socket, 0);

		// Neither this move nor the next changes the board. The turn only passes with the legal
		// chariot move that follows, from the peer's (0,0) to (2,0).
		peerSends(socket, ConstantValue.COMMAND_TURN_DATA, 6, 0, 5, 0); // this phone's own soldier
		peerSends(socket, ConstantValue.COMMAND_TURN_DATA, 0, 0, 1, 1); // a chariot going aslant
		peerSends(socket, ConstantValue.COMMAND_TURN_DATA, 0, 0, 2, 0);
		waitFor(() -> turnText(game).equals("Your turn"));
		// This phone's soldier is untouched, and the cell (8,7) mirroring the aslant target (1,1)
		// is still empty.
		assertEquals(ConstantValue.BLACK_SOLDIER_5, board(game)[3][8]);
		assertEquals(ConstantValue.BLANK, board(game)[8][7]);
		assertEquals(ConstantValue.BLANK, board(game)[9][8]);
		// The peer's chariot left its mirrored corner (9,8) for (7,8).
		assertEquals(ConstantValue.RED_CHARIOT_2, board(game)[7][8]);
	}

	@Test
	public void timeLimitRunsOutOnBothSides() throws IOException {
		GameActivity game = open();
		BluetoothSocket socket = peerConnects(game, mPhoneB);
		// The field name is used exactly as GameActivity spells it.
		TextView remaining = field(game, "mRemaningTimeText");

		// With a 2 s limit, the peer is red and never moves, so its time runs out and this phone
		// wins.
		acceptPeersNewGame(game, socket, 2); // the peer, red, lets its time run out
		waitFor(() -> remaining.getText().toString().equals("Time out!"));
		assertEquals("You win", turnText(game));

		// With a 3 s limit, the peer moves and this phone's countdown starts. This phone does not
		// move, so this time it loses.
		acceptPeersNewGame(game, socket, 3);
		peerSends(socket, ConstantValue.COMMAND_TURN_DATA, 3, 0, 4, 0);
		waitFor(() -> turnText(game).equals("Your turn") && remaining.getText().toString().startsWith("Remaining time"));
		waitFor(() -> remaining.getText().toString().equals("Time out!"));
		assertEquals("You lose", turnText(game));
	}
}
