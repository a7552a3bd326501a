/*
 * Holds what one conversion run produced: the captured process logs, the raw result JSON, and the
 * code and error message parsed from that JSON. Stream readers fill the log and JSON fields, and
 * parseResult must run afterwards before getCode and getErrorMessage reflect the run. The callback
 * is carried along so stream readers can report progress.
 */
package com.yh.zenrovo.common.convert;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yh.zenrovo.common.process.ConvertCallback;
import com.yh.zenrovo.common.util.StringUtils2;

import java.util.Map;

public class ConvertResult {

    private String otherLog;

    /**
     * Stays "-99" if no JSON arrives, which ConvertTasks treats as a failure because only "0"
     * counts as success.
     */
    private String code = "-99";

    private String errorMessage = "未取得错误信息";

    private String errorLog;

    private String resultLog;

    private String resultJson;

    /**
     * One mapper is shared by all instances; Jackson mappers can be used concurrently for reading
     * once configured.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    private ConvertCallback callback;

    /**
     * 解析执行结果，取得错误代码及错误信息
     */
    public void parseResult() {
        // Null or blank JSON leaves code and errorMessage at their defaults.
        if (StringUtils2.isNotBlank(resultJson)) {
            // 处理执行结果
            try {
                // Example: {"code":0,"error":"ok"} yields code "0", because the parsed Integer is
                // converted with toString.
                Map map = objectMapper.readValue(resultJson, Map.class);
                Object code = map.get("code");
                Object error = map.get("error");
                if (null != code) {
                    this.code = code.toString();
                } else {
                    // A JSON object without a code raises RuntimeException directly; the handler
                    // below wraps only malformed JSON.
                    throw new RuntimeException("未从执行结果中获取到错误代码！");
                }
                if (null != error) {
                    this.errorMessage = error.toString();
                }
            } catch (JsonProcessingException e) {
                throw new RuntimeException("解析执行结果json异常：" + e.getMessage(), e);
            }
        }
    }

    /**
     * 错误日志处理
     * 错误码、错误信息、错误日志、执行结果日志、其他日志都输出
     */
    public void logErrors(Logger logger) {
        logger.error("错误码【" + getCode() + "】");
        logger.error("错误信息【{}】", getErrorMessage());
        logger.error("错误日志：");
        logger.error(getErrorLog());
        logger.error("执行结果日志：");
        logger.error(getResultLog());
        logger.error("执行其它日志：");
        logger.error(getOtherLog());
    }


    public void setOtherLog(String otherLog) {
        this.otherLog = otherLog;
    }

    public String getOtherLog() {
        return otherLog;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorLog(String errorLog) {
        this.errorLog = errorLog;
    }

    public void setResultLog(String resultLog) {
        this.resultLog = resultLog;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public String getResultLog() {
        return resultLog;
    }

    public void setResultJson(String resultJson) {
        this.resultJson = resultJson;
    }

    public void setCallback(ConvertCallback callback) {
        this.callback = callback;
    }

    public ConvertCallback getCallback() {
        return callback;
    }
}
