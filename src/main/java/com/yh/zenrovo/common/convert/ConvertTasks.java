/*
 * Runs a batch of document conversions in parallel, one task per parameter array, on a fixed-size
 * pool. Each task builds its own ConvertResult, hands the array to DocumentUtils.runConvert and
 * parses the result. When extraCommand is set, it also checks the returned code and logs the
 * details of a failure. All tasks share a single threadTimeOut deadline in milliseconds through
 * invokeAll, and the same value is passed to each conversion. The first failed or cancelled task
 * that is found makes the method log and rethrow, and the pool is shut down in every case.
 */
package com.yh.zenrovo.common.convert;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.process.ConvertCallback;
import com.yh.zenrovo.common.process.ConvertTask;
import com.yh.zenrovo.common.util.DocumentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 转换处理引擎 对外暴露Api
 */
public class ConvertTasks {
    /**
     * OCR识别、ofd转换
     */
    public enum TaskType {
        /**
         * Each constant's label prefixes the log and error messages of a run.
         */
        DOUBLE_TASK("OCR识别"), PDF_TO_OFD("OFD转换");

        private final String type;
        TaskType(String type) {
            this.type = type;
        }
        public String getType() {
            return type;
        }
    }

    /**
     * Same as the full overload, with no progress callback.
     */
    public static void runConvertTasks(ConvertTask convertTask, TaskType tt, List<String[]> convertParamList, int maxThread, String taskName,
                                       String businessId, String typeName, boolean extraCommand, Logger logger, long threadTimeOut) throws Exception {
        runConvertTasks(convertTask,tt,convertParamList,maxThread,taskName,businessId,typeName,extraCommand,logger,threadTimeOut,null);
    }

    /**
     * 多线程运行文件转换处理任务
     * @param convertParamList 文档处理参数集合
     * @param maxThread        线程数 最大值和文档处理个数取较小值处理
     */
    public static void runConvertTasks(ConvertTask convertTask, TaskType tt, List<String[]> convertParamList, int maxThread, String taskName,
                                       String businessId, String typeName, boolean extraCommand, Logger logger, long threadTimeOut,ConvertCallback callback) throws Exception {
        List<Callable<Object>> callableList = new ArrayList<>();
        // 序号处理
        int tempSeq = 0;
        for (String[] cpArray : convertParamList) {
            // Copied into a fresh local because the lambda can only capture effectively final
            // values; sequence numbers start at 0.
            int seq = tempSeq;
            callableList.add(() -> {
                try {
                    ConvertResult convertResult = new ConvertResult();
                    // The callback travels inside the result, where OutputReaderThread looks it up
                    // to report progress.
                    convertResult.setCallback(callback);
                    logger.info("{}任务【" + taskName + "】开始，业务标识【" + businessId + "】，任务类型【" + typeName
                            + "】，本次处理文档总个数【{}】，当前第【{}】个", tt.getType(), convertParamList.size(), seq);
                    long startTime = System.currentTimeMillis();
                    // 发起转换
                    DocumentUtils.runConvert(cpArray, convertResult, threadTimeOut);
                    // 解析执行结果
                    convertResult.parseResult();
                    // 结果检查
                    if (extraCommand) {
                        // Only code "0" counts as success; the default "-99" left by a missing
                        // result JSON also lands here.
                        if (!"0".equals(convertResult.getCode())) {
                            convertResult.logErrors(logger);
                            logger.error(tt.getType()+"任务【{}】可能失败，未获取到返回码。业务标识【{}】，任务类型【{}】，文档序号【{}】，错误码【" + convertResult.getCode()
                                            + "】，错误信息【" + convertResult.getErrorMessage() + "】，错误日志【" + convertResult.getResultLog() + "】",
                                    taskName, businessId, typeName, seq);
                            // Code "2007" additionally marks ConvertTask as running and calls
                            // execute on the supplied task before this task returns.
                            if ("2007".equalsIgnoreCase(convertResult.getCode())) {
                                // 重新启动进程
                                ConvertTask.setRunning(true);
                                convertTask.execute();
                            }
                        }
                    } else {
                        // Without extraCommand the code is never checked, and the captured result
                        // log is written at info level.
                        logger.info(convertResult.getResultLog());
                    }
                    long endTime = System.currentTimeMillis();
                    logger.info("{}任务【" + taskName + "】结束，业务标识【" + businessId + "】，任务类型【" + typeName
                            + "】，本次处理文档总个数【{}】，当前第【{}】个，耗时：【" + (endTime - startTime) + "】", tt.getType(), convertParamList.size(), seq);
                } catch (Exception e) {
                    logger.error(tt.getType()+"任务【"+taskName+"】发生异常，业务标识【"+businessId+"】，任务类型【"+typeName+"】，文档序号【"+seq+"】", e);
                    // 再抛出一层出去
                    throw e;
                }
                return null;
            });
            tempSeq++;
        }
        // 线程数的取小处理
        int threadNum =  Math.min(maxThread, callableList.size());
        ExecutorService threadPool = new ThreadPoolExecutor(threadNum, threadNum,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
        try {
            // 整体超时后未完成的任务被取消；取消或失败的任务在这里抛出异常
            for (Future<Object> future : threadPool.invokeAll(callableList, threadTimeOut, TimeUnit.MILLISECONDS)) {
                // Futures are checked in submission order, so the exception reported comes from
                // the earliest-listed failed or cancelled task.
                future.get();
            }
        } catch (Exception e) {
            logger.error(tt.getType()+"任务执行线程发生异常", e);
            throw e;
        } finally {
            callableList.clear();
            // shutdownNow ends the worker threads, which would otherwise stay alive because core
            // threads never time out by default.
            threadPool.shutdownNow();
        }
    }
}
