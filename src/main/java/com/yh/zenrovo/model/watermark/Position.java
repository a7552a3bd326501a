package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.layout.Align2;

import lombok.Data;

@Data
public class Position {

  /**
   * 坐标
   */
  private Double x = 0.0;
  private Double y = 0.0;
  private String alignX = Align2.ABSOLUTE.name();
  private String alignY = Align2.ABSOLUTE.name();

}
