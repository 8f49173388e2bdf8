package air.vjsol.macheV.live.NetworkHelper;

import air.vjsol.macheV.live.Constants;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.socket.client.IO;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

/**
 * The room's socket.io channel on Constants.HOST. Custom event listeners are called on the main
 * looper; the ConnectionListener on the socket's own thread.
 */
public class Socket {

    private io.socket.client.Socket socket;
    private ConnectionListener connectionListener;
    private String socketProtocol = "";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Socket() {
    }

    /**
     * "http" or "https" from the server's socket_protocol; it replaces the scheme of
     * Constants.HOST. Empty keeps HOST as it is. Takes effect on the next init().
     */
    public void setSocketProtocol(String protocol) {
        this.socketProtocol = protocol;
    }

    /**
     * Read when each event arrives, so it may be set before or after init().
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * True from init() until closeSocket().
     */
    public boolean isInitialized() {
        return socket != null;
    }

    public void init() {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        try {
            socket = IO.socket(getUrl(), options);
        } catch (URISyntaxException e) {
            Log.e("[MV_SOCKET]", "bad url", e);
            return;
        }
        socket.on(io.socket.client.Socket.EVENT_CONNECT, args -> {
            if (connectionListener != null) connectionListener.onConnect();
        });
        socket.on(io.socket.client.Socket.EVENT_RECONNECT, args -> {
            if (connectionListener != null) connectionListener.onReconnect();
        });
        socket.on(io.socket.client.Socket.EVENT_CONNECT_ERROR, args -> {
            if (connectionListener != null) connectionListener.onError();
        });
        socket.on(io.socket.client.Socket.EVENT_ERROR, args -> {
            if (connectionListener != null) connectionListener.onError();
        });
        socket.on(io.socket.client.Socket.EVENT_DISCONNECT, args -> {
            if (connectionListener != null) connectionListener.onDisconnect();
        });
    }

    public void open() {
        socket.connect();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    public void addCustomEventListener(String event, Emitter.Listener listener) {
        socket.on(event, args -> mainHandler.post(() -> listener.call(args)));
    }

    /**
     * Does nothing before init() or after closeSocket(): the broadcaster removes its listeners on
     * destroy whether or not the socket was ever started.
     */
    public void removeCustomEventListener(String event) {
        if (socket != null) socket.off(event);
    }

    /**
     * Drops every listener and disconnects. Safe to call more than once or before init(); init()
     * builds a new connection afterwards.
     */
    public void closeSocket() {
        if (socket == null) return;
        socket.off();
        socket.disconnect();
        socket = null;
    }

    private String getUrl() {
        String host = Constants.HOST;
        int schemeEnd = host.indexOf("://");
        if (socketProtocol == null || socketProtocol.isEmpty() || schemeEnd < 0) return host;
        return socketProtocol + host.substring(schemeEnd);
    }

    public interface ConnectionListener {
        void onConnect();

        void onReconnect();

        void onError();

        void onDisconnect();
    }
}
