/*
 * Response envelope whose no-argument constructor presets code to 200; data, message and length
 * start null or zero.
 */
package com.yh.zenrovo.model.response;

import lombok.Data;

@Data
public class BaseResponse {

    private int code;

    private Object data;

    private int length;

    private String message;

    public BaseResponse() {
        this.code = 200;
    }

}
