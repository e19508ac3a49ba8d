/* Stand-in for the Alipay SDK demo's pay result: the status and memo of the map payV2 returns. */
package com.alipay.msp;

import java.util.Map;

public class Result {
    private final Map<String, String> result;

    public Result(Map<String, String> result) {
        this.result = result;
    }

    public String getResultStatus() {
        return result.get("resultStatus");
    }

    public String getMemo() {
        return result.get("memo");
    }
}
