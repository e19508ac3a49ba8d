/* Stand-in for the Tencent IM SDK's TIMFriendshipManager: the logged-in user's profile. */
package com.tencent;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    /** The name the user's next messages carry. */
    public void setNickName(String nickName, final TIMCallBack cb) {
        TIMManager.getInstance().nickName = nickName;
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }

    /** Pictures are not kept by this stand-in. */
    public void setFaceUrl(String url, final TIMCallBack cb) {
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }
}
