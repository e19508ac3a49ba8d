/* Stub server part: papers, questions, answers, scores, reports, solutions, notes and comments. */
package stubserver;

public class Papers {
    private final StubServer server;

    Papers(StubServer s) {
        server = s;
    }
}
