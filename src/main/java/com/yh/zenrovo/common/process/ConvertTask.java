/*
 * Abstract base for a conversion job: subclasses implement execute and can report progress through
 * the callback stored on each instance. One running flag is shared by the whole process and is
 * read and written under the ConvertTask class monitor. LOCK is a shared monitor object that
 * callers can synchronize on.
 */
package com.yh.zenrovo.common.process;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * @Description 转换任务
 */
public abstract class ConvertTask {
    /**
     * 进度锁
     */
    public final static Object LOCK = new Object();

    /**
     * 获取转换任务是否正在运行
     * 
     * @return 正在运行返回true，否则false
     */
    public static synchronized boolean isRunning() {
        return running.get();
    }

    /**
     * 设置转换任务是否正在运行（使用原子布尔值保证线程安全）
     * 
     * @param val 是否正在运行
     */
    public static synchronized void setRunning(boolean val) {
        running.set(val);
    }

    /**
     * Static, so one flag covers every subclass and instance; the synchronized accessors and the
     * atomic both guard it.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);
    private ConvertCallback callback;

    /**
     * 设置回调函数
     * @param callback 回调函数
     */
    public void setCallback(ConvertCallback callback) {
        this.callback = callback;
    }

    /**
     * 获取回调函数
     * @return 回调函数
     */
    public ConvertCallback getCallback() {
        return callback;
    }

    /**
     * 执行转换任务（抽象方法，由子类实现）
     */
    public abstract void execute();
}
