/*
 * Stand-in for hev.htproxy.TProxyService, the JNI face of the native tunnel library
 * hev-socks5-tunnel (libhev-socks5-tunnel.so), which is not rebuilt here. Only the three static
 * members NativeTunnel calls. A plain stand-in: it carries no packets; start marks the engine as
 * running, stop clears it.
 */
package hev.htproxy;

public class TProxyService {
    private static volatile boolean running = false;

    /**
     * Ignores configPath and fd, unlike the native call, which runs the tunnel.
     */
    public static boolean TProxyStartService(String configPath, int fd) {
        running = true;
        return true;
    }

    public static void TProxyStopService() {
        running = false;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }
}
