/*
 * Declares a class with no fields or methods.
 */
package com.yh.zenrovo.common.model.param;

public class WatermarkParam {

}
