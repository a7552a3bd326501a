/*
 * Image watermark adding size and image data to the base watermark, with rescaling and an MD5
 * cache key.
 */
package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.constants.ReaderConstants;
import com.yh.zenrovo.util.YHHelp;

import java.nio.charset.StandardCharsets;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.util.DigestUtils;

@EqualsAndHashCode(callSuper=true)
@Data
public class ImageWaterMark extends WaterMark {
  private Double width;
  private Double height;
  private String imageData;


  /**
   * Base scaling runs first; then width 100.0 at scale 0.5 becomes 50.0.
   */
  @Override
  public void setSize(Double scale) {
    super.setSize(scale);
    this.width = this.getWidth() * scale;
    this.height = this.getHeight() * scale;
  }

  /**
   * Hashes size, the last 32 imageData characters, position, alignment, alpha, rotate and repeat,
   * joined without separators; imageData needs at least 32 characters.
   */
  public String getCacheKey() {
    return DigestUtils.md5DigestAsHex(
        (this.width + "" + this.height + this.imageData.substring(this.imageData.length() - 32)
            + this.getX() + this.getY() + this.getAlignX() + this.getAlignY() + this.getAlpha()
            + this.getRotate() + this.getRepeat()).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Width and x scale against the base width and image width; height and y against the base height
   * and image height.
   */
  public void setWaterMarkScale(int imageWidth, int imageHeight, Integer baseDPI) {
    this.width = YHHelp.convertUnitsWithRatio(this.getWidth(),
        ReaderConstants.WATER_MARK_BASE_WIDTH, imageWidth,
        baseDPI);
    this.height = YHHelp.convertUnitsWithRatio(this.getHeight(),
        ReaderConstants.WATER_MARK_BASE_HEIGHT, imageHeight,
        baseDPI);
    this.setX(YHHelp.convertUnitsWithRatio(this.getX(),
        ReaderConstants.WATER_MARK_BASE_WIDTH, imageWidth, baseDPI));
    this.setY(YHHelp.convertUnitsWithRatio(this.getY(),
        ReaderConstants.WATER_MARK_BASE_HEIGHT, imageHeight, baseDPI));
  }

}
