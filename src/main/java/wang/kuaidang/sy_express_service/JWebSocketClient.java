/*
 * Wraps a Java-WebSocket client using the RFC 6455 protocol draft and mirrors its connection state
 * into one static field. Opening or receiving a message sets EXTRA_STATE to STATE_ON, and a close
 * or an error sets it to STATE_OFF, so other code can read the last state without holding the
 * client.
 */
package wang.kuaidang.sy_express_service;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClient extends WebSocketClient {
    public static final String SOCKET_CLIENT_STATE = "JWebSocketClientState";
    public static final int STATE_ON = 11;
    public static final int STATE_OFF = 13;
    /**
     * Static, so with several clients it holds whichever one changed last; it reads off before any
     * connection opens.
     */
    public static int EXTRA_STATE = STATE_OFF;

    public JWebSocketClient(URI serverUri) {
        super(serverUri, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.e("JWebSocketClient", "onOpen()");
        EXTRA_STATE = STATE_ON;
    }

    @Override
    public void onMessage(String message) {
        Log.e("JWebSocketClient", "onMessage()");
        EXTRA_STATE = STATE_ON;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.e("JWebSocketClient", "onClose()");
        EXTRA_STATE = STATE_OFF;
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
        EXTRA_STATE = STATE_OFF;
    }
}
