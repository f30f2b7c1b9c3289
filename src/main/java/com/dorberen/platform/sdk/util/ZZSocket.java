package com.dorberen.platform.sdk.util;

import com.dorberen.platform.sdk.ZZCallback;

import java.net.URI;
import java.net.URISyntaxException;

public class ZZSocket {

    private String code;
    private ZZCallback callback;

    public ZZSocket(String code) {
        this.code = code;
    }

    /**
     * The callback is stored before connecting so it is already set when connectWebSocket runs.
     */
    public void init(ZZCallback callback) {
        this.callback = callback;
        connectWebSocket();
    }

    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI("ws://127.0.0.1:1337");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

    }

    public void sendMessage(String message) {

    }
}
