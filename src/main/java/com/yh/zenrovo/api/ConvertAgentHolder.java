/*
 * Holds one ConvertAgent, created once when this holder class initializes.
 */
package com.yh.zenrovo.api;

/**
 * 单例实现
 */
class ConvertAgentHolder {
    private static final ConvertAgent INSTANCE = new ConvertAgent();
}
