package config;

/**
 * Address of the realtime socket server that App connects to.
 */
public class ServerConfig {

    public String getServerUrl() {
        return "wss://socket.example:8443/ako";
    }
}
