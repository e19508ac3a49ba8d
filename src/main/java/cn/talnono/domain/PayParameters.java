/*
 * Read-only holder for one payment method: all three fields have getters and none has a setter.
 */
package cn.talnono.domain;

/** 支付方式的参数：type 为支付方式，parameter 为加密的参数 JSON */
public class PayParameters {
    private String type;
    private String gateway;
    private String parameter;

    public String getType() {
        return type;
    }

    public String getGateway() {
        return gateway;
    }

    public String getParameter() {
        return parameter;
    }
}
