/*
 * Chainable Lombok data holder that pairs an ofdrw CT_Text element with its font, glyph array,
 * horizontal scale and sort number.
 */
package com.yh.zenrovo.graphics;

import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.text.text.CT_Text;
import com.yh.zenrovo.render.Font;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TextObject {

    private CT_Text text;

    private Font font;

    private ST_Array glyphs;

    private Double hScale;

    private Long sortNum; // 排序序号

    private List<Integer> renderingModeHashCode;
}
