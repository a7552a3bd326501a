/*
 * Holds one ZENROVO instance, created once when this holder class initializes.
 */
package com.yh.zenrovo.api;

/**
 * 单例实现
 */
class ZENROVOHolder {
    private static final ZENROVO INSTANCE = new ZENROVO();
}
