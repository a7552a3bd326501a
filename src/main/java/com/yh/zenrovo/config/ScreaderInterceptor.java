package com.yh.zenrovo.config;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 阅读器脚本 /home/screader.js 的拦截器（WebConfig 中注册），不做额外处理
 */
public class ScreaderInterceptor implements HandlerInterceptor {
}
