/* Stub server part: memberships, orders, payment, balance and received messages. */
package stubserver;

public class Members {
    private final StubServer server;

    Members(StubServer s) {
        server = s;
    }
}
