/* Stub server part: exams, courses, units, posters, the drill, the study history, membership checks. */
package stubserver;

public class Catalog {
    private final StubServer server;

    Catalog(StubServer s) {
        server = s;
    }
}
