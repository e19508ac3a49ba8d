/* Stand-in for the MAN (mobile analytics) SDK: it keeps the account it is told of and sends nothing. */
package com.alibaba.sdk.android.man;

public class MANServiceProvider {
    private static final MANService service = new MANService();

    public static MANService getService() {
        return service;
    }

    public static class MANService {
        private final MANAnalytics analytics = new MANAnalytics();

        public MANAnalytics getMANAnalytics() {
            return analytics;
        }
    }

    public static class MANAnalytics {
        public String userNick, userId;

        public void updateUserAccount(String nick, String id) {
            userNick = nick;
            userId = id;
        }
    }
}
