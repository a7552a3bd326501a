/*
 * Drains one stream of the conversion process on its own thread and stores the text in a shared
 * ConvertResult. In mode 0, lines between the first and second "--YH_Return--" markers are joined
 * into the result JSON. Lines before the first marker become the other log and may report
 * progress, and lines after the second marker appear only in the full log. Mode 1 keeps every line
 * as the error log.
 */
package com.yh.zenrovo.common.convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class OutputReaderThread extends Thread {
    private InputStream stream;
    /**
     * 0 selects marker parsing, 1 collects the error log, and any other value only builds the full
     * log.
     */
    private int mode;
    private ConvertResult result;

    public OutputReaderThread(InputStream stream, int mode, ConvertResult result) {
        this.stream = stream;
        this.mode = mode;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String line;
            // 标准输出日志再处理
            boolean inResultJson = false;
            boolean afterResultJson = false;
            StringBuilder otherSb = new StringBuilder();
            StringBuilder resJsonSb = new StringBuilder();
            StringBuilder errSb = new StringBuilder();
            StringBuilder outSb = new StringBuilder();
            boolean isErr = false;
            // Reads until the stream closes, so the result fields are set only after the process
            // stops writing to it.
            while ((line = br.readLine()) != null) {
                if (mode == 0) {
                    if (line.contains("--YH_Return--")) {
                        if (!inResultJson) {
                            inResultJson = true;
                        } else {
                            afterResultJson = true;
                        }
                    } else {
                        if (!inResultJson) {
                            // 处理进度的回调
                            if (line.contains("convertProgress:")) {
                                if (null != result.getCallback()) {
                                    // Example: "convertProgress: 45" reports 45; a non-integer
                                    // value throws NumberFormatException, which the IOException
                                    // handler does not catch, so the thread ends.
                                    int progress = Integer.parseInt(line.replace("convertProgress:", "").trim());
                                    result.getCallback().onProgress(progress);
                                }
                            }
                            otherSb.append(line).append("\n");
                        } else {
                            if (!afterResultJson) {
                                // JSON lines are joined without separators.
                                resJsonSb.append(line);
                            }
                        }
                    }
                } else if (mode == 1) {
                    errSb.append(line).append("\n");
                }
                outSb.append(line).append("\n");
                // Checked in every mode, including on marker lines.
                if (line.contains("convertErrMsg")) {
                    isErr = true;
                }
            }
            if (mode == 0) {
                result.setOtherLog(otherSb.toString());
                result.setResultJson(resJsonSb.toString());
            } else if (mode == 1) {
                result.setErrorLog(errSb.toString());
            }
            // Both modes write resultLog, so when two readers share one result, whichever finishes
            // last decides its value.
            result.setResultLog(outSb.toString());
            if(isErr){
                // Overrides any parsed JSON so that parseResult yields code "-1" with a fixed
                // error message.
                result.setResultJson("{\"code\":-1,\"error\":\"转换处理失败！\"}");
            }
        } catch (IOException e) {
            // After an IOException this reader updates none of the result fields.
            e.printStackTrace();
        }
    }
}
