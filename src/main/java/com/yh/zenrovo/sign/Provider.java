/*
 * Holds the name, organization and version of the signing system as a Lombok data bean; isComplete
 * reports whether all three values are filled in.
 */
package com.yh.zenrovo.sign;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 签名服务提供商信息
 * Provider 签名产生的应用系统
 *
 */
@Data
public class Provider {

    /**
     * 电子签章系统的名称
     */
    private String ProviderName;

    /**
     * 提供电子签章系统的组织的名称
     */
    private String Company;

    /**
     * 电子签章系统的版本
     */
    private String Version;

    /**
     * 信息是否完善
     */
    public boolean isComplete(){
        // Blank means null, empty or whitespace only, so a Version of " " already makes the record
        // incomplete.
        if(StringUtils.isBlank(ProviderName) || StringUtils.isBlank(Company) || StringUtils.isBlank(Version)){
            return false;
        }
        return true;
    }
}
