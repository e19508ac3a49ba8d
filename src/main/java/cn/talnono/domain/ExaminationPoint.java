package cn.talnono.domain;

/** 考点，字段名与接口返回的字段一致 */
public class ExaminationPoint {
    private String KpId;
    private String KpName;
    /** 1 为已掌握 */
    private String Master;

    public String getKpId() {
        return KpId;
    }

    public String getKpName() {
        return KpName;
    }

    public String getMaster() {
        return Master;
    }
}
