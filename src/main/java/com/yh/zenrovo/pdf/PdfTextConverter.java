/*
 * Turns glyphs that PDFBox extracted from a page into OFD text objects; each glyph is paired by
 * index with the graphics state in force when it was drawn. convertTexts walks the glyphs and
 * groups neighbours that share text state, baseline, size and advance direction into runs. For
 * each run it builds a CT_Text with fill and stroke from applyGraphicsState, a boundary box and
 * CTM, one TextCode from buildTextCode, and glyph indices from glyphIndex. Each run is matched to
 * a Font in the caller's map by a key made of font name, subtype and hash, and takes a sort number
 * looked up through matrixHash in the engine's glyph order map. The static fontScale is shared by
 * every call.
 */
package com.yh.zenrovo.pdf;

import com.yh.zenrovo.graphics.TextObject;
import com.yh.zenrovo.ofd.util.OfdUtils;
import com.yh.zenrovo.ofd.util.UnitConverter;
import com.yh.zenrovo.ofd.util.PdfOfdConverter;
import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.core.text.text.CT_Text;
import com.yh.zenrovo.render.Font;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.DictionaryEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.Type1Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

public class PdfTextConverter {
    /**
     * Multiplier applied to the point size to get each run's TextCode Y value; it is static and
     * public, so a change affects every later conversion in the process.
     */
    public static double fontScale = 1d;
    /**
     * Replaces a glyph's text when its font is embedded and every character is unsafe for XML; an
     * empty string counts as unsafe, because isXmlUnsafe returns true for it.
     */
    private static final String placeholder = "¤";
    /**
     * Walks texts in order and emits one TextObject per finished run; a run ends on the last
     * glyph, on a change of state or run, or when the x advance flips sign. Runs whose font is not
     * found in fontByKey are dropped.
     */
    public static List<TextObject> convertTexts(PageGraphicsEngine engine,
                                                    List<TextPosition> texts,
                                                    List<PDGraphicsState> states,
                                                    Map<String, Font> fontByKey
                                                    ,boolean disableHash) throws IOException {
        // 排序基础
        Map<Integer, Long> glyphHash = new HashMap<>();
        // Without an engine the map stays empty, so every run falls back to sort number 1.
        if(null != engine)
            glyphHash = engine.getGlyphOrder();

        // 合并相邻的具有相同样式的文字为同一个Text节点
        List<TextObject> result = new ArrayList<>();
        StringBuilder textBuilder = null;
        List<Integer> glyphList= null;
        List<Float> deltaXList = null;
        List<Float> deltaYList = null;
        List<Integer> tmatrixList = null;
        // First glyph of the current run; null means the next glyph opens a new run and fresh
        // buffers.
        TextPosition anchor = null;
        for (int i = 0; i < texts.size(); i++)
        {
            // 当前的文字
            TextPosition current = texts.get(i);
            // states must hold at least as many entries as texts, aligned by index, which is the
            // form getPositionStates in TextStateCollector returns.
            PDGraphicsState graphicsState = states.get(i);
            PDFont font = graphicsState.getTextState().getFont();
            boolean isFinish = true;

            if (anchor == null)
            {
                // 新的开始
                anchor = current;
                textBuilder = new StringBuilder();
                glyphList = new ArrayList<>();
                deltaXList = new ArrayList<>();
                tmatrixList = new ArrayList<>();
            }
            float fontSizeInPt = current.getFontSizeInPt();
            // Cloned so the rotate below does not alter the matrix held by the TextPosition, which
            // is read again later for the angle and the sort lookup.
            Matrix textMatrix = current.getTextMatrix().clone();
            //文本矩阵需要去掉页面旋转的角度
            textMatrix.rotate(Math.toRadians(-current.getRotation()));
            // One hash per glyph, taken from the matrix with page rotation removed; the whole list
            // is attached to the emitted TextObject.
            tmatrixList.add(textMatrix.hashCode());


            String unicode = current.getUnicode() ;
            // 判断当前字体字符串内容xml是否合法, 不合法替换占位字符串
            // 仅对嵌入字体进行替换
            if(null != font && font.isEmbedded()){
                if(isXmlUnsafe(unicode)){
                    unicode = placeholder;
                }
            }
            textBuilder.append(unicode);
            // 首个字符编码对应的字形下标
            int code = current.getCharacterCodes()[0];
            // Only the first character code is used, so a glyph drawn from several codes gets the
            // index of its first code.
            Integer fontGlyphIndex = glyphIndex(code, font);

            // A null index is skipped, so glyphList can end up shorter than the text, which
            // triggers space normalisation below.
            if(null != fontGlyphIndex){
                glyphList.add(fontGlyphIndex);
            }

            // Horizontal scale of the glyph relative to its point size. scalingFactorX, when
            // nonzero, overrides scaleX; for example, a scaling factor of 24 at 12pt gives
            // toOfdUnit(24)/12. The value 1 remains only when both are zero.
            float scale = 1;
            if (textMatrix.getScaleX() != 0)
            {
                scale = (float) (toOfdUnit(textMatrix.getScaleX()) / fontSizeInPt);
            }
            if (textMatrix.getScalingFactorX() != 0)
            {
                scale = (float) (toOfdUnit(textMatrix.getScalingFactorX()) / fontSizeInPt);
            }

            // 当前字与下一个字的偏移
            if (i + 1 < texts.size())
            {
                // Advance to the next glyph in millimetres divided by the scale, e.g. 10pt apart
                // at scale 2 gives toOfdUnit(5), about 1.76.
                float deltaX = (float) toOfdUnit((texts.get(i + 1).getXDirAdj() - current.getXDirAdj()) / scale);
                // Added before the run test, so a run's list also holds the advance from its last
                // glyph to the first glyph of the next run; the final glyph of texts gets no
                // entry.
                deltaXList.add(deltaX);
                // The run continues only when both the graphics state and the position match the
                // next glyph.
                if(isSameTextState(graphicsState, states.get(i+1)) && isSameRun(current, texts.get(i + 1))){
                    isFinish = false;
                }
                // 偏移方向发生变化时结束合并
                if(!isFinish){
                    // Compares the run's first advance with this one; for example, 1.5 followed by
                    // -0.8 has a negative product and ends the run, which splits text that turns
                    // back on itself.
                    if (deltaXList.size() > 1 && deltaXList.get(0) * deltaX < 0 )
                    {
                        isFinish = true;
                    }
                }
            }
            if (isFinish)
            {
                // Point size scaled by fontScale; it becomes the TextCode Y, while the CT_Text
                // size keeps the unscaled size.
                float ofdFontSize = (float) (fontSizeInPt * fontScale);
                String keyPrefix = "";
                String fontKey = "";
                Font toFont = null;
                if (font != null) {
                    // Embedded fonts are keyed with their hash and non-embedded ones with 0 first;
                    // for example, a non-embedded font F1 of subtype Type1 is looked up as
                    // F1_Type1_0.
                    keyPrefix = font.getName() + "_" + font.getSubType() + "_";
                    if (font.isEmbedded()) {
                        fontKey = keyPrefix + font.hashCode();
                    }else{
                        fontKey = keyPrefix + "0";
                    }
                    toFont = fontByKey.get(fontKey);
                }
                // 非嵌入字体未找到时，再按带hashCode的键查找
                if(null == toFont && null != font && !font.isEmbedded()){
                    fontKey = font.getName() + "_" + font.getSubType() + "_" + font.hashCode();
                    toFont = fontByKey.get(fontKey);
                }
                // A run whose font is absent from fontByKey produces no output, but anchor is
                // still reset below, so the next glyph starts a new run.
                if(null != toFont){
                    float ofdElementFontSize = fontSizeInPt;
                    // 计算包围框
                    float width  = ofdElementFontSize * textMatrix.getScaleX();
                    float height = ofdElementFontSize * textMatrix.getScaleY();
                    float bx = anchor.getX();
                    // Box origin is the anchor's position, with Y reduced by the vertical scale of
                    // the last glyph's matrix.
                    float by = anchor.getY() - textMatrix.getScaleY();
                    width += (current.getXDirAdj() - anchor.getXDirAdj());
                    height += (current.getYDirAdj() - anchor.getYDirAdj());
                    // 最后一个字符空白处理
                    height += anchor.getWidthOfSpace();
                    CT_Text text = new CT_Text();
                    // Rounded to four decimals; fontScale is not applied here.
                    text.setSize(UnitConverter.roundTo4(Double.valueOf(fontSizeInPt)));
                    // Fill, stroke, colours and line settings come from the state of the run's
                    // last glyph.
                    applyGraphicsState(graphicsState, text, engine);
                    ST_Box contentBox = new ST_Box(toOfdUnit(bx), toOfdUnit(by), toOfdUnit(width), toOfdUnit(height));
                    // When both extents are negative, as with text running backward and downward,
                    // the box takes their absolute values with width and height swapped.
                    if((width < 0) && (height <0 )){
                        contentBox.setWidth(Math.abs(toOfdUnit(height)));
                        contentBox.setHeight(Math.abs(toOfdUnit(width)));
                    }
                    ST_Array array = PdfOfdConverter.toMatrixArray(textMatrix, true, ofdElementFontSize);

                    Matrix tm = current.getTextMatrix().clone();
                    // Angle taken from the unrotated text matrix and rounded to whole degrees, so
                    // a tilt under half a degree counts as none and keeps the computed box.
                    double angle = Math.atan2( tm.getShearY(), tm.getScaleY() );
                    int degreesAngle = (int) Math.round( Math.toDegrees(angle) );
                    // 有旋转时，平移取包围框左上角，包围框扩展为整页大小
                    if(degreesAngle!=0){
                        // Indices 4 and 5 hold the translation in the six-element matrix array;
                        // they are replaced by the box's top-left corner.
                        Double[] doubleArray = array.toDouble();
                        doubleArray[4] = contentBox.getTopLeftX();
                        doubleArray[5] = contentBox.getTopLeftY();
                        array = new ST_Array(doubleArray);
                        // For rotated text the boundary becomes a square from the origin with the
                        // page's larger side, covering the whole page.
                        double dim = toOfdUnit( Math.max(current.getPageWidth(), current.getPageHeight()) );
                        contentBox = new ST_Box(0D, 0D, dim, dim);
                    }
                    text.setCTM(array);
                    text.setBoundary(contentBox);
                    String str = textBuilder.toString();
                    if(str.contains("\uffff") || (glyphList.size() != 0 && glyphList.size() < str.length())){
                        //补全空格
                        str = OfdUtils.normalizeSpaces(str);
                    }

                    // The TextCode X is 0 and its Y is the scaled font size; positions inside the
                    // run come from the deltaX list.
                    text.addTextCode(buildTextCode(str, 0f, ofdFontSize,
                            deltaXList, deltaYList));
                    // 组装文档内容
                    TextObject textObject = new TextObject();
                    textObject.setText(text);
                    textObject.setFont(toFont);
                    // Glyph indices are stored as strings in run order.
                    ST_Array glyphArray = new ST_Array();
                    for(Integer glyph : glyphList){
                        glyphArray.add(String.valueOf(glyph));
                    }
                    textObject.setGlyphs(glyphArray);// 字形下标number 根据charcode
                    // 文本Sort排序
                    Long sort = glyphHash.get(matrixHash(current.getTextMatrix()));
                    // 未找到时默认为1
                    if(sort == null){
                        sort = 1L;
                    }
                    textObject.setSortNum(sort);
                    textObject.setRenderingModeHashCode(tmatrixList);
                    result.add(textObject);
                }
                anchor = null;
            }
        }
        return result;
    }

    /**
     * Hashes the matrix's COS array without its last element. PDFBox writes that array as a, b, c,
     * d, e, f, so the vertical translation f is ignored, and glyphs on different lines with
     * otherwise equal matrices share a hash.
     */
    public static int matrixHash(Matrix m){
        float[] floats = m.toCOSArray().toFloatArray();
        return Arrays.hashCode(Arrays.copyOfRange(floats, 0, floats.length -1));
    }

    /**
     * Glyphs join a run only when horizontal scale, font size and writing direction match exactly
     * and their end Y values differ by less than 0.000001, that is, when they sit on the same
     * baseline.
     */
    private static boolean isSameRun(TextPosition current, TextPosition next){
        return next.getXScale() == current.getXScale()
                && Math.abs(current.getEndY() - next.getEndY()) < 0.000001
                && next.getFontSize() == current.getFontSize()
                && next.getDir() == current.getDir()
                && (next.getFontSize() == current.getFontSize() || current.getFontSize() == 0);
    }

    /**
     * Returns false when either font has no name, so unnamed fonts never merge; otherwise
     * rendering mode, font name, font hash and both colours must all match, with colours compared
     * by their string forms.
     */
    public static boolean isSameTextState(PDGraphicsState state1, PDGraphicsState state2){
        PDTextState textState1 = state1.getTextState();
        PDTextState textState2 = state2.getTextState();
        if(textState1.getFont().getName() == null || textState2.getFont().getName() == null)
            return false;

        return textState1.getRenderingMode().toString().equals(textState2.getRenderingMode().toString())
                && textState1.getFont().getName().equals(textState2.getFont().getName())
                && textState1.getFont().hashCode() == textState2.getFont().hashCode()
                && state1.getNonStrokingColor().toString().equals(state2.getNonStrokingColor().toString())
                && state1.getStrokingColor().toString().equals(state2.getStrokingColor().toString());
    }

    /**
     * 判断字符串中是否全部为Xml不安全字符
     * 不安全字符：0-31的控制字符以及&、<、>
     * @param str 字符串
     * @return 不含任何安全字符时返回true
     */
    private static boolean isXmlUnsafe(String str){
        // For example, "&<" returns true and "A&" returns false, because A is safe; an empty
        // string returns true because the loop never runs.
        for(int j = 0; j < str.length(); j++){
            if(str.charAt(j) > 31
                    && str.charAt(j) != 38
                    && str.charAt(j) != 60
                    && str.charAt(j) != 62){
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the rendering mode, colours, opacity and line settings of one graphics state onto the
     * CT_Text.
     */
    private static void applyGraphicsState(PDGraphicsState graphicsState,
                                           CT_Text text,
                                           PageGraphicsEngine engine) throws IOException
    {
        // 文本渲染模式
        RenderingMode renderingMode = graphicsState.getTextState()
                .getRenderingMode();
        // 当前渲染模式填充
        boolean hasFill = renderingMode.isFill();
        text.setFill(hasFill);
        if (hasFill)
        {
            PDColor fillColor = graphicsState.getNonStrokingColor();// FillColor
            // The page and resource manager are passed only when an engine exists; without one,
            // toColor receives nulls.
            CT_Color ctFillColor = PdfOfdConverter.toColor(fillColor, null == engine ? null : engine.getCurrentPage(), null == engine ? null : engine.getResManager());
            // Alpha is written when the state has an alpha source or a non-opaque constant; it is
            // scaled to 0..255 and truncated, so 0.5 gives 127.
            if(graphicsState.isAlphaSource() || graphicsState.getNonStrokeAlphaConstant() != 1){
                ctFillColor.setAlpha((int) (255 * graphicsState.getNonStrokeAlphaConstant()));
            }
            text.setFillColor(ctFillColor);
        }
        // 当前渲染模式描边
        boolean hasStroke = renderingMode.isStroke();
        text.setStroke(hasStroke);
        if (hasStroke)
        {
            PDColor strokeColor = graphicsState.getStrokingColor();
            CT_Color ctStrokeColor = PdfOfdConverter.toColor(strokeColor, null == engine ? null : engine.getCurrentPage(), null == engine ? null : engine.getResManager());
            // Stroke opacity uses the stroking alpha constant, which is separate from the fill
            // constant.
            if(graphicsState.isAlphaSource() || graphicsState.getAlphaConstant() != 1){
                ctStrokeColor.setAlpha((int) (255 * graphicsState.getAlphaConstant()));
            }

            text.setStrokeColor(ctStrokeColor);
        }

        // Line width is passed on unconverted, while the miter limit goes through toOfdUnit.
        text.setLineWidth(Double.valueOf(graphicsState.getLineWidth()) );// LineWidth
        text.setMiterLimit(toOfdUnit(graphicsState.getMiterLimit()));
            text.setCap(PdfOfdConverter.toLineCap(graphicsState.getLineCap()));

        ST_Array dashPattern = PdfOfdConverter.toDashArray(graphicsState.getLineDashPattern());
        // A null dash pattern leaves the CT_Text without one.
        if(dashPattern != null)
            text.setDashPattern(dashPattern);
        text.setJoin(PdfOfdConverter.toLineJoin(graphicsState.getLineJoin()));
    }

    /**
     * Builds one TextCode for a whole run from its origin and the per-glyph advances.
     */
    private static TextCode buildTextCode(String str,
                                          float x, float y,
                                          List<Float> deltaXList,
                                          List<Float> deltaYList)
    {
        TextCode textCode = new TextCode();
        textCode.setContent(str);
        textCode.setX(Double.valueOf(x));// X:仅第一个字符的X坐标
        textCode.setY(Double.valueOf(y)); // Y:仅第一个字符的Y坐标
        if ((deltaXList != null) && (!deltaXList.isEmpty())){
            ST_Array deltaXArray = PdfOfdConverter.toSTArray(deltaXList);
            if(deltaXArray != null){
                // 文本长度多于偏移数量且不含空白时，用最后一个偏移补齐
                if (str.length()>deltaXArray.size()) {
                    if(StringUtils.containsWhitespace(str)){
                        StringUtils.deleteWhitespace(str);
                    }else{
                        deltaXArray.add(String.valueOf(deltaXArray.get(deltaXArray.size()-1)));
                    }
                }
                textCode.setDeltaX(deltaXArray);
            }
        }
            // DeltaY is set only when the list converts to a non-null array.
            List<Float> deltaYValues = PdfOfdConverter.toFloatList(deltaYList);
            if(deltaYValues!=null){
                ST_Array deltaYArray = PdfOfdConverter.toSTArray(deltaYValues);
                if(deltaYArray!= null){
                    textCode.setDeltaY(deltaYArray);
                }
            }
        return textCode;
    }

    /**
     * 获取字体文件对应的字下标
     * @param code 字符编码
     * @param font 字体
     * @return 字下标
     */
    private static Integer glyphIndex(int code, PDFont font){
        // 字编号
        Integer index = null;

        // For Type1 fonts the index is the position of the code's glyph name among the CharStrings
        // entries, in the dictionary's iteration order.
        if (font instanceof PDType1Font) {
            PDType1Font f = (PDType1Font) font;
            if(f.getType1Font() != null){
                Map<String, byte[]> charStringsDict = f.getType1Font().getCharStringsDict();
                 // Counts the entries before the matching name; a match on the first entry yields
                 // size - 1, and no match leaves the count of every entry whose name lookup
                 // succeeded.
                 index = 0;
                for (Map.Entry<String, byte[]> entry : charStringsDict.entrySet())
                {
                    String key = entry.getKey();
                    try {
                        // 只要字的名字一样，那么他所对应的就是字的文字
                        if(key.equals(f.codeToName(code))){
                            if(index == 0)
                                index = charStringsDict.size() - 1;
                            break;
                        }
                        index++;
                    } catch (IOException e) {
                        // 无法解析名称时跳过，不计数
                    }
                }
            }

        } else if (font instanceof PDTrueTypeFont) {
            // PDTrueTypeFont
            PDTrueTypeFont f = (PDTrueTypeFont) font;
            // Non-embedded TrueType fonts give null, so no glyph is recorded for them.
            if(f.isEmbedded())
                try {
                    index = f.codeToGID(code);
                } catch (IOException e) {
                    e.printStackTrace();
                }
        } else if (font instanceof PDType0Font) {//PDType0Font
            PDType0Font f = (PDType0Font) font;
            PDCIDFont pdDescendantFont = f.getDescendantFont();
            if (pdDescendantFont instanceof PDCIDFontType2) {
                try {
                    // For a non-embedded font a GID of 0 or less is replaced by the character code
                    // itself.
                    index = pdDescendantFont.codeToGID(code);
                    // 非嵌入字体且未取到字形时，直接使用编码
                    if(!pdDescendantFont.isEmbedded() && index <= 0) {
                        index = code;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(pdDescendantFont instanceof PDCIDFontType0){
                // 嵌入字体
                if(pdDescendantFont.isEmbedded()){
                    try {
                        // If the CFF charset is CID-keyed, the character code replaces the GID; a
                        // non-embedded CIDFontType0 gives null.
                        index = pdDescendantFont.codeToGID(code);
                        if(null != ((PDCIDFontType0)pdDescendantFont).getCFFFont() && null != ((PDCIDFontType0)pdDescendantFont).getCFFFont().getCharset()){
                            if(((PDCIDFontType0)pdDescendantFont).getCFFFont().getCharset().isCIDFont()){
                                index = code;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (font instanceof PDType1CFont) {//PDType1CFont
            PDType1CFont f = (PDType1CFont) font;
            // 获取所有字的映射
            Map<Integer, String> codeGlyphs = null;
            // Only dictionary, WinAnsi and Type1 encodings supply a code-to-name map; any other
            // encoding returns null.
            Encoding encoding = f.getEncoding();
            if(encoding instanceof DictionaryEncoding){
                codeGlyphs = ((DictionaryEncoding) encoding).getDifferences();
            }else if(encoding instanceof WinAnsiEncoding){
                codeGlyphs = ((WinAnsiEncoding) encoding).getCodeToNameMap();
            }else if(encoding instanceof  Type1Encoding){
                codeGlyphs = ((Type1Encoding) encoding).getCodeToNameMap();
            }
           if(null == codeGlyphs)
                return index;

           // Sorted by code, the index is the 1-based rank of the code; for example, codes 32, 65
           // and 66 with code 65 give 2, and a code not in the map gives the entry count plus 1.
           Map<Integer, String> treeMap = new TreeMap<Integer, String>(codeGlyphs);
            Iterator<Map.Entry<Integer, String>> codeGlyph = treeMap.entrySet().iterator();
            index = 1;
            while (codeGlyph.hasNext()) {
                Map.Entry<Integer, String> entry = codeGlyph.next();
                if (entry.getKey() == code) {
                    break;
                }
                index++;
            }

        }else if (font instanceof PDType3Font) {//PDType3Font
        }

        // Null for Type3 fonts, for other font types, and whenever the branches above found no
        // index.
        return index;
    }


    /**
     * 将PDF的绝对单位转化为OFD里的单位
     *
     * @param val 值
     * @return 转化后的单位
     */
    public static double toOfdUnit(float val)
    {
        // The result is rounded to four decimal places, so every box coordinate and advance is
        // quantised to that step.
        return UnitConverter.roundTo4(UnitConverter.pointsToMm(val));
    }
}
