/*
 * Carries an API response as a string code, a data payload and a message, with a default success
 * result and a shared parameter-error result that callers can return.
 */
package com.yh.zenrovo.util;

public class ApiResult {
	private String code;
	private Object data;
	private String message;
	
	public ApiResult() {
		
	}
	
	/**
	 * These static instances are shared, so calling a setter on one changes the result for every
	 * later user of it.
	 */
	public static ApiResult SUCCESS = new ApiResult("000000", null, "成功");
	
	public static ApiResult PARAM_ERROR = new ApiResult("000001", null, "参数错误");
	
	public ApiResult(String code,Object data, String message) {
		this.code = code;
		this.data = data;
		this.message = message;
	}
	
	public ApiResult(String code, String message) {
		this.code = code;
		this.message = message;
	}
	
	/**
	 * Wraps a payload as a success result, using the same code as SUCCESS but its own message.
	 */
	public ApiResult(Object data) {
		this.code = "000000";
		this.data = data;
		this.message = "操作成功";
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
}
