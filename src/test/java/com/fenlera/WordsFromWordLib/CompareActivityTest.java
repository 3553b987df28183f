/*
 * Drives the compare screen and its Bluetooth answering through Robolectric shadows. A single game
 * is made current and the screen is built, and Bluetooth is turned on only after the screen's
 * enable request comes back. A shadow peer then connects to the server socket the screen's service
 * opened. The peer writes length-delimited Requests into the socket's input feeder and reads
 * Responses from its output sink, one per request and in order, so each read matches the request
 * just written. Further tests check the devices screen's list and round-trip protocol messages
 * through byte streams without Bluetooth.
 */
package com.fenlera.WordsFromWordLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.WordsFromWordLib.UI.DevicesActivity;
import com.fenlera.WordsFromWordLib.protocol.HandshakeRequest;
import com.fenlera.WordsFromWordLib.protocol.Request;
import com.fenlera.WordsFromWordLib.protocol.Response;
import com.fenlera.WordsFromWordLib.protocol.ShortStatRequest;
import com.fenlera.WordsFromWordLib.protocol.WordsRequest;
import com.fenlera.dictionaries.Word;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import net.jarlehansen.protobuf.javame.UninitializedMessageException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The compare screen, the Bluetooth answers to a peer, the devices screen and the protocol rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CompareActivityTest {

	/**
	 * The shadowed default adapter shared by every test; setUp turns it off so each test starts
	 * with Bluetooth disabled and enables it itself.
	 */
	private BluetoothAdapter mAdapter;

	@Before
	public void setUp() throws Exception {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Starting disabled makes the compare screen ask for Bluetooth instead of listening at
		// once; BluetoothAcceptService opens its server socket only when the adapter is enabled.
		shadowOf(mAdapter).setEnabled(false);
	}

	@Test
	public void compareScreenAnswersAPeer() throws Exception {
		// The service answers from the current single game, so this game's source word EDUCATION
		// and its two words are what the screen shows and the peer receives.
		SingleGame game = SingleGameActivityTest.newGame("education", 1);
		// The third Word argument comes back as the protocol word's add time: the words request
		// below expects 12 for "tuna".
		game.addUserWord(new Word("coat", Word.InDictState.UNKNOWN, 11));
		game.addUserWord(new Word("tuna", Word.InDictState.UNKNOWN, 12));
		// Comes back as played_time 5000 in the short-stat answer.
		game.setPlayingTime(5000);

		ActivityController<CompareActivity> controller = Robolectric.buildActivity(CompareActivity.class).setup();
		CompareActivity compare = controller.get();
		assertEquals("EDUCATION", ((TextView) compare.findViewById(R.id.SourceWord)).getText().toString());
		assertEquals(2, ((GridView) compare.findViewById(R.id.LocalUserWords)).getAdapter().getCount());
		// With Bluetooth off the screen asks the user to enable it; the test delivers the answer
		// to that request itself below.
		Intent enable = shadowOf(compare).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// No service exists yet; it is made only once the enable request returns.
		assertEquals(null, field(compare, "mBtService"));
		// Must come before the result is delivered, because the service constructor checks
		// isEnabled and otherwise leaves its server socket null.
		shadowOf(mAdapter).setEnabled(true);
		shadowOf(compare).receiveResult(enable, Activity.RESULT_OK, null);

		// Reads two private fields reflectively to reach the server socket the service listens on.
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(compare, "mBtService"), "mServerSocket");
		// Hands a socket to the service's accept loop, which starts a connection thread for it.
		BluetoothSocket peer = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
		// Bytes written here are what the connection thread parses as requests; what it writes
		// back comes out of fromServer.
		OutputStream toServer = shadowOf(peer).getInputStreamFeeder();
		InputStream fromServer = shadowOf(peer).getOutputStreamSink();

		// Same language and code version as this side: the answer is OK and carries this side's
		// version, which the test expects to be 1.
		Response response = handshake(toServer, fromServer, 1, "en");
		assertEquals(Response.ResponseStatus.OK, response.getResponse_status());
		assertEquals(1, response.getHandshake().getCode_version());
		// a peer in another language, or of another code version, is told so
		assertEquals(Response.ResponseStatus.INVALID_CLIENT_LANGUAGE, handshake(toServer, fromServer, 1, "ru").getResponse_status());
		// Right language but wrong version. The language is checked first, so a peer wrong in both
		// would get INVALID_CLIENT_LANGUAGE; the answer still carries this side's version so the
		// peer sees the mismatch.
		response = handshake(toServer, fromServer, 2, "en");
		assertEquals(Response.ResponseStatus.UNEXPECTED_CLIENT_VERSION, response.getResponse_status());
		assertEquals(1, response.getHandshake().getCode_version());

		// Words of the current source word come back in the game's order, each marked as the local
		// player's, so "tuna", added second, is element 1.
		Request.newBuilder().setWords(WordsRequest.newBuilder().setSource_word("EDUCATION").build()).build().writeDelimitedTo(toServer);
		response = Response.parseDelimitedFrom(fromServer);
		assertEquals(Response.ResponseStatus.OK, response.getResponse_status());
		assertEquals(2, response.getWords().getWords().size());
		// The words list holds untyped elements, so each is cast to the protocol Word.
		com.fenlera.WordsFromWordLib.protocol.Word word = (com.fenlera.WordsFromWordLib.protocol.Word) response.getWords().getWords().elementAt(1);
		assertEquals("tuna", word.getWord());
		assertEquals(Player.LOCAL_PLAYER, word.getSource());
		assertEquals(12, word.getAdd_time());

		Request.newBuilder().setShort_stat(ShortStatRequest.newBuilder().setSource_word("EDUCATION").build()).build().writeDelimitedTo(toServer);
		response = Response.parseDelimitedFrom(fromServer);
		assertEquals("EDUCATION", response.getShort_stat().getSource_word());
		// The begin time is the game's start time formatted with the pattern the service uses, so
		// both must keep the same pattern.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(game.getStartTime()), response.getShort_stat().getBegin_time());
		assertEquals(5000, response.getShort_stat().getPlayed_time());

		// Any source word other than the current game's gets only the status; the words field
		// stays unset.
		Request.newBuilder().setWords(WordsRequest.newBuilder().setSource_word("TELEPHONE").build()).build().writeDelimitedTo(toServer);
		response = Response.parseDelimitedFrom(fromServer);
		assertEquals(Response.ResponseStatus.SOURCE_WORD_NOT_AVAILABLE, response.getResponse_status());
		assertFalse(response.hasWords());

		// leaving the screen stops the service
		controller.pause().stop().destroy();
		// After destroy the server socket is closed, so accept throws; returning within the 100 ms
		// timeout would mean it stayed open.
		try {
			server.accept(100);
			fail("the server socket is still open");
		} catch (IOException expected) {
		}
		// Drains the main looper so messages posted while the service stopped are delivered before
		// the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void devicesScreenListsPairedAndFoundDevices() {
		// A named paired device is listed by its name; the screen starts discovery in onCreate
		// only when an adapter exists.
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(paired).setName("Paired phone");
		shadowOf(mAdapter).setEnabled(true);
		shadowOf(mAdapter).setBondedDevices(Collections.singleton(paired));
		ActivityController<DevicesActivity> controller = Robolectric.buildActivity(DevicesActivity.class).setup();
		DevicesActivity devices = controller.get();
		ListView list = (ListView) devices.findViewById(R.id.DevicesList);
		// Paired devices are added in onCreate, before any broadcast arrives, so this one is item
		// 0.
		assertEquals("Paired phone", list.getAdapter().getItem(0));
		assertTrue(mAdapter.isDiscovering());

		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(found).setName("Found phone");
		// The receiver registered in onCreate gets this broadcast once the main looper idles.
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Found phone", list.getAdapter().getItem(1));
		// a device whose name is not known yet is listed by its address
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("CC:DD:EE:FF:00:11")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CC:DD:EE:FF:00:11", list.getAdapter().getItem(2));

		controller.pause().stop().destroy();
		// onDestroy cancels the discovery that onCreate started.
		assertFalse(mAdapter.isDiscovering());
	}

	@Test
	public void protocolMessagesKeepTheirFields() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// One request holding two parts at once, with a non-ASCII source word to check that
		// strings survive the encoding; the length prefix lets two messages share one stream.
		Request.newBuilder().setHandshake(HandshakeRequest.newBuilder().setCode_version(300).setLanguage("en").build())
				.setShort_stat(ShortStatRequest.newBuilder().setSource_word("ÉCOLE").build()).build().writeDelimitedTo(out);
		Response.newBuilder().setResponse_status(Response.ResponseStatus.INTERNAL_SERVER_ERROR).build().writeDelimitedTo(out);
		java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(out.toByteArray());

		// The messages are read back in the order written; each parseDelimitedFrom reads only its
		// own length-prefixed bytes.
		Request request = Request.parseDelimitedFrom(in);
		assertEquals(300, request.getHandshake().getCode_version());
		assertEquals("en", request.getHandshake().getLanguage());
		assertEquals("ÉCOLE", request.getShort_stat().getSource_word());
		assertFalse(request.hasWords());
		assertEquals(Response.ResponseStatus.INTERNAL_SERVER_ERROR, Response.parseDelimitedFrom(in).getResponse_status());

		try {
			// An empty byte array has no response status, so parsing throws instead of returning a
			// Response.
			Response.parseFrom(new byte[0]);
			fail("a Response without its status parsed");
		} catch (UninitializedMessageException expected) {
		}
	}

	/**
	 * Writes one handshake request and reads the one response the service writes for it.
	 */
	private static Response handshake(OutputStream toServer, InputStream fromServer, int iCodeVersion, String strLanguage)
			throws IOException {
		Request.newBuilder().setHandshake(HandshakeRequest.newBuilder().setCode_version(iCodeVersion).setLanguage(strLanguage).build())
				.build().writeDelimitedTo(toServer);
		return Response.parseDelimitedFrom(fromServer);
	}

	/**
	 * Finds only fields declared on the object's own class; getDeclaredField does not search
	 * superclasses.
	 */
	private static Object field(Object object, String strName) throws Exception {
		Field field = object.getClass().getDeclaredField(strName);
		field.setAccessible(true);
		return field.get(object);
	}
}
