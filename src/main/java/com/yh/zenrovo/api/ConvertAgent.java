package com.yh.zenrovo.api;

/**
 * 转换代理（由 ConvertAgentHolder 持有单例）
 */
public class ConvertAgent {
}
