package com.fenlera.WordsFromWordLib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.fenlera.WordsFromWordLib.protocol.HandshakeResponse;
import com.fenlera.WordsFromWordLib.protocol.Request;
import com.fenlera.WordsFromWordLib.protocol.Response;
import com.fenlera.WordsFromWordLib.protocol.ShortStatResponse;
import com.fenlera.WordsFromWordLib.protocol.WordsResponse;
import com.fenlera.dictionaries.Word;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the compare requests of Bluetooth peers. While Bluetooth is on it listens on an RFCOMM
 * server socket under Application.UUID_BLUETOOTH_SDP; each peer sends length-delimited Request
 * messages and gets one length-delimited Response for each. The Handler is told when a peer
 * connects (MESSAGE_PEER_CONNECTED) and leaves (MESSAGE_PEER_LEFT), with the peer's address.
 */
public class BluetoothAcceptService {

	public static final int MESSAGE_PEER_CONNECTED = 1;
	public static final int MESSAGE_PEER_LEFT = 2;

	private static final String SERVICE_NAME = "WordsFromWord";
	private static final String STARTTIMEFORMAT = "yyyy-MM-dd HH:mm:ss";

	private final Handler mHandler;
	private final List<BluetoothSocket> mSockets = new ArrayList<BluetoothSocket>();
	private final List<Thread> mThreads = new ArrayList<Thread>();
	private BluetoothServerSocket mServerSocket = null;

	public BluetoothAcceptService(Handler handler) {
		mHandler = handler;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			try {
				mServerSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, Application.UUID_BLUETOOTH_SDP);
				startThread(new AcceptRunnable());
			} catch (IOException ex) {
				Application.safeExceptionTracker("BluetoothAcceptService::BluetoothAcceptService", ex);
			}
		}
	}

	/**
	 * Closes the server socket and every open connection, then waits for the threads to end.
	 */
	public void stop() {
		List<Thread> threads;
		synchronized (this) {
			try {
				if (mServerSocket != null) {
					mServerSocket.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			for (BluetoothSocket socket : mSockets) {
				try {
					socket.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			mSockets.clear();
			threads = new ArrayList<Thread>(mThreads);
			mThreads.clear();
		}
		for (Thread thread : threads) {
			thread.interrupt();
			try {
				thread.join(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * One Response for one Request, with a Response.ResponseStatus code. A handshake in another
	 * language than the dictionaries' or with another code version than this side's is answered
	 * with this side's version and INVALID_CLIENT_LANGUAGE or UNEXPECTED_CLIENT_VERSION. A request
	 * for another source word than the current single game's, or while no single game is current,
	 * gets SOURCE_WORD_NOT_AVAILABLE and nothing else.
	 */
	private static Response answer(Request request) throws Exception {
		Response.Builder builder = Response.newBuilder().setResponse_status(Response.ResponseStatus.OK);
		Application app = Application.getInstance();
		Game game = app.getGameManager().getCurrentGame();
		SingleGame singleGame = (game != null && game.getType() == Game.GameType.SINGLE) ? (SingleGame) game : null;
		if (request.hasHandshake()) {
			int iCodeVersion = getCodeVersion();
			builder.setHandshake(HandshakeResponse.newBuilder().setCode_version(iCodeVersion).build());
			if (!request.getHandshake().getLanguage().equals(app.getDictionaries().getLocale().getLanguage())) {
				builder.setResponse_status(Response.ResponseStatus.INVALID_CLIENT_LANGUAGE);
			} else if (request.getHandshake().getCode_version() != iCodeVersion) {
				builder.setResponse_status(Response.ResponseStatus.UNEXPECTED_CLIENT_VERSION);
			}
		}
		if (request.hasWords()) {
			if (singleGame == null || !singleGame.isSourceWord(request.getWords().getSource_word())) {
				return Response.newBuilder().setResponse_status(Response.ResponseStatus.SOURCE_WORD_NOT_AVAILABLE).build();
			}
			WordsResponse.Builder words = WordsResponse.newBuilder().setSource_word(singleGame.getSourceWord());
			for (Word word : singleGame.getPlayerWords()) {
				words.addElementWords(com.fenlera.WordsFromWordLib.protocol.Word.newBuilder()
						.setWord(word.getWord())
						.setSource(Player.LOCAL_PLAYER)
						.setAdd_time(word.getAddTime())
						.build());
			}
			builder.setWords(words.build());
		}
		if (request.hasShort_stat()) {
			if (singleGame == null || !singleGame.isSourceWord(request.getShort_stat().getSource_word())) {
				return Response.newBuilder().setResponse_status(Response.ResponseStatus.SOURCE_WORD_NOT_AVAILABLE).build();
			}
			builder.setShort_stat(ShortStatResponse.newBuilder()
					.setSource_word(singleGame.getSourceWord())
					.setBegin_time(new SimpleDateFormat(STARTTIMEFORMAT).format(singleGame.getStartTime()))
					.setPlayed_time(singleGame.getPlayingTime())
					.build());
		}
		return builder.build();
	}

	/**
	 * This side's code version: the versionCode of the installed package, 0 if it cannot be read.
	 */
	private static int getCodeVersion() {
		Application app = Application.getInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (Exception ex) {
			return 0;
		}
	}

	private synchronized void startThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		mThreads.add(thread);
		thread.start();
	}

	private class AcceptRunnable implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					BluetoothSocket socket = mServerSocket.accept();
					synchronized (BluetoothAcceptService.this) {
						mSockets.add(socket);
					}
					startThread(new ConnectionRunnable(socket));
				}
			} catch (IOException ex) {
				// the server socket is closed: stop accepting
			}
		}
	}

	private class ConnectionRunnable implements Runnable {
		private final BluetoothSocket mSocket;

		ConnectionRunnable(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			String strAddress = mSocket.getRemoteDevice().getAddress();
			mHandler.obtainMessage(MESSAGE_PEER_CONNECTED, strAddress).sendToTarget();
			try {
				InputStream in = mSocket.getInputStream();
				OutputStream out = mSocket.getOutputStream();
				while (true) {
					Request request = Request.parseDelimitedFrom(in);
					Response response;
					try {
						response = answer(request);
					} catch (Exception ex) {
						// answering failed: the peer is told so and may go on asking
						Application.safeExceptionTracker("BluetoothAcceptService::answer", ex);
						response = Response.newBuilder().setResponse_status(Response.ResponseStatus.INTERNAL_SERVER_ERROR).build();
					}
					response.writeDelimitedTo(out);
				}
			} catch (IOException ex) {
				// the peer left or the connection is closed
			} finally {
				try {
					mSocket.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				synchronized (BluetoothAcceptService.this) {
					mSockets.remove(mSocket);
				}
				mHandler.obtainMessage(MESSAGE_PEER_LEFT, strAddress).sendToTarget();
			}
		}
	}
}
