/*
 * Holds eight string fields and checks that the required ones are present.
 */
package com.yh.zenrovo.model.sign;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class SignInfo {
    private String c;
    private String u;
    private String d;
    private String p;
    private String i;
    private String x;
    private String y;
    private String b;


    /**
     * Returns false if any of u, d, p, i, b, x or y is null, empty or whitespace-only; c is not
     * checked.
     */
    public boolean validParams() {
        if (StringUtils.isBlank(u) || StringUtils.isBlank(d)
                || StringUtils.isBlank(p) || StringUtils.isBlank(i) || StringUtils.isBlank(b)
                || StringUtils.isBlank(x) || StringUtils.isBlank(y)) {
            return false;
        }
        return true;
    }


    public void genTest() {

    }
}
