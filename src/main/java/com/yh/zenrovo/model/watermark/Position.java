/*
 * Position with coordinates and per-axis alignment, defaulting to origin and ABSOLUTE.
 */
package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.common.enums.Align;

import lombok.Data;

@Data
public class Position {

  /**
   * 坐标
   */
  private Double x = 0.0;
  private Double y = 0.0;
  private String alignX = Align.ABSOLUTE.name();
  private String alignY = Align.ABSOLUTE.name();

}
