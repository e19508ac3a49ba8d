/* Stand-in for the Tencent IM SDK's TIMUser: who logs in. */
package com.tencent;

public class TIMUser {
    private String identifier;

    public void setAccountType(String accountType) {
    }

    public void setAppIdAt3rd(String appId) {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
