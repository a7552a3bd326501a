/*
 * Serializable holder for a host with an access ID and key, plus a completeness check.
 */
package com.yh.zenrovo.model.sign;

import java.io.Serializable;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class JitInfo implements Serializable {
    private static final long serialVersionUID = 6073519084723480098L;

    private String host;
    private String accessId;
    private String accessKey;


    /**
     * True only if all three fields are non-null and not whitespace-only.
     */
    public boolean checkParams() {
        if (StringUtils.isBlank(this.host) || StringUtils.isBlank(this.accessId) || StringUtils.isBlank(this.accessKey)) {
            return false;
        }

        return true;
    }
}
