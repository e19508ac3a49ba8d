/* Stand-in for the Tencent IM SDK's TIMGroupManager: the groups, their members and their messages, in process. */
package com.tencent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TIMGroupManager {
    static final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();
    private static final TIMGroupManager instance = new TIMGroupManager(TIMManager.getInstance());
    private final TIMManager client;

    static class Group {
        final Set<String> members = new HashSet<String>();
        final List<TIMMessage> messages = new ArrayList<TIMMessage>();
    }

    /** The group manager of another client. */
    public TIMGroupManager(TIMManager client) {
        this.client = client;
    }

    public static TIMGroupManager getInstance() {
        return instance;
    }

    /**
     * Joins at once and ignores the reason; in the real SDK some group types send the request with
     * its reason for approval.
     */
    public void applyJoinGroup(final String groupId, String reason, final TIMCallBack cb) {
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                Group g = groups.get(groupId);
                if (client.loginUser.isEmpty()) {
                    cb.onError(6014, "not logged in");
                } else if (g == null) {
                    cb.onError(10010, "group does not exist");
                } else if (!g.members.add(client.loginUser)) {
                    cb.onError(10013, "already a group member");
                } else {
                    cb.onSuccess();
                }
            }
        });
    }

    /** Creates the group with the creator and the members given in it. */
    public void createGroup(String type, final List<String> members, String name, final String groupId,
                            final TIMValueCallBack<String> cb) {
        // Type and name are ignored here; the real SDK creates a group of that type and name.
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (client.loginUser.isEmpty()) {
                    cb.onError(6014, "not logged in");
                } else if (groups.containsKey(groupId)) {
                    cb.onError(10025, "group id is in use");
                } else {
                    Group g = new Group();
                    g.members.add(client.loginUser);
                    g.members.addAll(members);
                    groups.put(groupId, g);
                    cb.onSuccess(groupId);
                }
            }
        });
    }

    public void quitGroup(final String groupId, final TIMCallBack cb) {
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                Group g = groups.get(groupId);
                if (g == null || !g.members.remove(client.loginUser)) {
                    cb.onError(10007, "not a group member");
                } else {
                    cb.onSuccess();
                }
            }
        });
    }
}
