/*
 * Opens a WebSocket to a local server and passes everything it receives to a callback. init stores
 * the callback and starts the connection. Once the connection opens, the client sends its code.
 * Each incoming text message reaches the callback as STATUS_OK, and each error as STATUS_ERROR
 * with the exception message.
 */
package com.dorberen.platform.sdk.util;

import com.dorberen.platform.sdk.Dorberen;
import com.dorberen.platform.sdk.ZZCallback;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class ZZSocket {

    private String code;
    private ZZCallback callback;
    private WebSocketClient client;

    public ZZSocket(String code) {
        this.code = code;
    }

    public void init(ZZCallback callback) {
        this.callback = callback;
        connectWebSocket();
    }

    private void connectWebSocket() {
        URI uri;
        try {
            // The address and port are fixed, so the code passed to the constructor is the only
            // setting that differs between instances.
            uri = new URI("ws://127.0.0.1:1337");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // The first message tells the server which class this client belongs to
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send(ZZSocket.this.code);
            }

            @Override
            public void onMessage(String message) {
                callback.processResponse(Dorberen.STATUS_OK, message);
            }

            @Override
            public void onClose(int closeCode, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                callback.processResponse(Dorberen.STATUS_ERROR, e.getMessage());
            }
        };
        // Returns without waiting for the handshake, and the overridden handlers run on the
        // library's own thread.
        client.connect();
    }

    /**
     * init must run first, because client is only created there.
     */
    public void sendMessage(String message) {
        client.send(message);
    }
}
