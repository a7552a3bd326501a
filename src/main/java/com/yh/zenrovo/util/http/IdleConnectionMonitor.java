/*
 * Runs as a background thread that wakes at most every 5 seconds to close expired connections and
 * connections idle for more than 60 seconds in the pool it was given. shutdown sets a stop flag
 * and notifies the thread to cut the wait short.
 */
package com.yh.zenrovo.util.http;

import java.util.concurrent.TimeUnit;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 空闲连接监控线程
 * <p>该线程会清理已过期的连接和超过空闲时间的连接，
 * 防止连接池发生耗尽，提高HTTP连接池的性能和稳定性。
 */
class IdleConnectionMonitor extends Thread {

	private final PoolingHttpClientConnectionManager connManager;
	/**
	 * volatile so the run loop sees a stop request made from another thread.
	 */
	private volatile boolean stopRequested;

	/**
	 * 构造函数
	 * @param connManager HTTP连接管理器实例，用于管理连接池
	 */
	public IdleConnectionMonitor(PoolingHttpClientConnectionManager connManager) {
		super();
		this.connManager = connManager;
		setName("idle-connection-monitor");
	}

	/**
	 * 线程执行方法
	 * <p>每隔5秒执行一次连接清理任务：
	 * <ul>
	 * <li>清理已过期的连接</li>
	 * <li>清理空闲时间超过60秒的连接</li>
	 * </ul>
	 */
	@Override
	public void run() {
		// Only the stop flag ends the loop; an interrupt is caught and printed, and the loop goes
		// on.
		while (!stopRequested) {
			synchronized (this) {
				try {
					// wait releases this monitor, so shutdown can notify. A woken thread still
					// runs one cleanup pass before the flag is checked again.
					wait(5000);
				// 清理已过期的连接
				connManager.closeExpiredConnections();
				// 清理空闲时间超过60秒的连接
				connManager.closeIdleConnections(60, TimeUnit.SECONDS);
				} catch (InterruptedException ex) {
					// 线程被中断时，记录异常并继续运行
					ex.printStackTrace();
				} catch (Exception ex){
					// 捕获其他异常，避免线程终止
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * 关闭监控线程
	 * <p>设置停止标志并唤醒线程，使其能够优雅地结束执行
	 */
	public void shutdown() {
		stopRequested = true;
		synchronized (this) {
			notifyAll();
		}
	}

}
