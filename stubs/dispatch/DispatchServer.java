// Stand-in for the dispatch server at SY_PUSH_WS_ROOT, on Java-WebSocket's server. It answers a
// bindClientId frame that carries a token with a bind_client_id frame, keeps every frame it
// receives, and sends the frames it is given to the connected app.
package dispatch;

import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DispatchServer extends WebSocketServer {
    private final List<String> received = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public DispatchServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts the server and waits, at most 5 s, until it listens. */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the dispatch server does not listen at " + getPort());
        }
    }

    /** Sends a frame to every connected app. */
    public void push(String frame) {
        broadcast(frame);
    }

    /** Every frame received so far, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    // The frames are kept under their own lock: stop() holds the server's while it waits for the
    // server to shut down, and a frame handled meanwhile must not hold that shutdown up.
    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (received) {
            received.add(message);
        }
        JSONObject frame = JSONObject.parseObject(message);
        JSONObject param = frame.getJSONObject("param");
        if ("server/DeliveryUser/bindClientId".equals(frame.getString("route"))
                && param != null && param.getString("token") != null && !"".equals(param.getString("token"))) {
            JSONObject reply = new JSONObject();
            reply.put("type", "bind_client_id");
            conn.send(reply.toJSONString());
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
