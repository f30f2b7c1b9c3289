/*
 * Stand-in for the platform's socket server, which can't be had here: not the real server.
 * A client's first message is its class code; each later message goes to the other clients that
 * sent the same code.
 */
package com.dorberen.platform.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocketStub extends WebSocketServer {
	public static final int PORT = 1337;

	private final Map<WebSocket, String> codes = new ConcurrentHashMap<>();

	public SocketStub(int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
	}

	/** How many clients have sent this code. */
	public long joined(String code) {
		return codes.values().stream().filter(code::equals).count();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		String code = codes.putIfAbsent(conn, message);
		System.out.println("socket " + conn.getRemoteSocketAddress() + (code == null ? " joined " : " in " + code + ": ") + message);
		if (code != null)
			codes.forEach((other, otherCode) -> {
				if (other != conn && otherCode.equals(code))
					other.send(message);
			});
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		codes.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		e.printStackTrace();
	}

	@Override
	public void onStart() {
	}
}
