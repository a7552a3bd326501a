package com.yh.zenrovo.api;

/**
 * SDK 入口（由 ZENROVOHolder 持有单例）
 */
public class ZENROVO {
}
