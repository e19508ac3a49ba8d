/* Stub server part: unit lists by learn type, knowledge points, examination points and the performance report. */
package stubserver;

public class Knowledge {
    private final StubServer server;

    Knowledge(StubServer s) {
        server = s;
    }
}
