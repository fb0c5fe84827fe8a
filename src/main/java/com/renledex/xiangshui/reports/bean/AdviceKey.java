/*
 * Mutable data holder for one piece of report advice, with plain getters and setters and a
 * toString that prints all three fields. The deduction is kept as text rather than a number, and
 * params is stored and returned as the same map reference.
 */
package com.renledex.xiangshui.reports.bean;

import java.util.Map;

/**
 * 报告分析出的一条建议：建议名称、扣分和文案参数
 */
public class AdviceKey {
    /** 扣分 */
    private String deductMark;
    /** 建议名称，对应建议文案的key */
    private String name;
    /** 文案中的参数 */
    private Map<String, String> params;

    public String getDeductMark() {
        return deductMark;
    }

    public void setDeductMark(String deductMark) {
        this.deductMark = deductMark;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "AdviceKey [deductMark=" + deductMark + ", name=" + name + ", params=" + params + "]";
    }
}
