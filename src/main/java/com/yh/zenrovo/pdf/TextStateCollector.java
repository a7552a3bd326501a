/*
 * Extracts the text of one page with PDFBox and keeps, for every glyph, a copy of the graphics
 * state current when it was drawn. All work happens in the constructor: it registers colour,
 * line-state and marked-content operators, sets sorting and a one-page range, and runs writeText
 * into a buffer that is never read. processTextPosition snapshots the state for each glyph, and
 * writeString regroups those snapshots into lists that match each string's positions.
 * getPositionStates returns these index-aligned pairs of lists, which is the form convertTexts
 * takes.
 */
package com.yh.zenrovo.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceRGBColor;
import org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequence;
import org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequenceWithProperties;
import org.apache.pdfbox.contentstream.operator.markedcontent.EndMarkedContentSequence;
import org.apache.pdfbox.contentstream.operator.state.SetFlatness;
import org.apache.pdfbox.contentstream.operator.state.SetLineCapStyle;
import org.apache.pdfbox.contentstream.operator.state.SetLineDashPattern;
import org.apache.pdfbox.contentstream.operator.state.SetLineJoinStyle;
import org.apache.pdfbox.contentstream.operator.state.SetLineMiterLimit;
import org.apache.pdfbox.contentstream.operator.state.SetLineWidth;
import org.apache.pdfbox.contentstream.operator.state.SetRenderingIntent;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.LoggerFactory;

public class TextStateCollector extends PDFTextStripper {


    /**
     * 每一个TextPosition都对应着它的图形状态PDGraphicsState
     */
    private final Map<TextPosition, PDGraphicsState> stateByPosition = new HashMap<>();

    /**
     * 每一个TextPosition数组都对应着它的图形状态PDGraphicsState数组集合
     */
    private final Map<List<TextPosition>, List<PDGraphicsState>> statesByPositions = new HashMap<>();

    /**
     * 当前页的页面尺寸
     */
    private PDRectangle pageBox;

    /**
     * 构造函数。处理结束后stripper会产生两个集合，分别为PDGraphicsState集合和TextPosition数组集合，分别对应的PDGraphicsState和TextPosition集合。
     *  PDGraphicsState和TextPosition一一对应，实际上就是最终要的是TextPosition数组对应的PDGraphicsState
     * @param document Pdf文档
     * @param index    当前页码
     * @throws IOException e
     */
    public TextStateCollector(PDDocument document, int index) throws IOException {
        // Defaults to sorting text by position.
        this(document, index, true);
    }

    /**
     * @param doc    pdf
     * @param index  页码
     * @param sort    文字排序
     * @throws IOException e
     */
    public TextStateCollector(PDDocument doc, int index, boolean sort) throws IOException {
        // PDFStreamEngine skips operators that have no registered handler, so without these the
        // colours and line settings in the cloned states would stay at their defaults.
        addOperator(new SetStrokingColorSpace()); // CS
        addOperator(new SetNonStrokingColorSpace()); // cs
        addOperator(new SetStrokingDeviceGrayColor()); //发出用于设置描边操作的描边灰度颜色空间的命令。 G
        addOperator(new SetNonStrokingDeviceGrayColor()); //发出命令来设置非笔划操作的笔划灰度颜色空间。 g
        addOperator(new SetStrokingDeviceCMYKColor()); //发出命令来设置笔划CMYK颜色空间。 K
        addOperator(new SetNonStrokingDeviceCMYKColor()); //发出命令来设置非笔划CMYK颜色空间。 k
        addOperator(new SetStrokingDeviceRGBColor());
        addOperator(new SetNonStrokingDeviceRGBColor());
        addOperator(new SetStrokingColor()); //将笔划颜色空间中的颜色设置为该运算符的操作数。 SC
        addOperator(new SetNonStrokingColor()); //将非描边颜色空间中的颜色设置为该运算符的操作数。 sc
        addOperator(new SetStrokingColorN());
        addOperator(new SetNonStrokingColorN());
        addOperator(new SetFlatness());
        addOperator(new SetLineJoinStyle());
        addOperator(new SetLineCapStyle());
        addOperator(new SetLineDashPattern());
        addOperator(new SetLineMiterLimit());
        addOperator(new SetLineWidth());
        addOperator(new SetRenderingIntent());
        addOperator(new BeginMarkedContentSequence());
        addOperator(new BeginMarkedContentSequenceWithProperties());
        addOperator(new EndMarkedContentSequence());

        // 文字排序
        setSortByPosition(sort);

        // TextPosition组装Word对象时不检查重叠字符
        setSuppressDuplicateOverlappingText(false);

        setAddMoreFormatting(true);
        // 设置默认的单词分隔符
        setWordSeparator(" ");

        // 当前页码
        setStartPage(index + 1);
        // The index is zero-based while PDFBox page numbers start at 1, so both limits select
        // exactly that one page.
        setEndPage(index + 1);

        // The text output goes to an in-memory buffer that is never read; only the maps filled
        // while processing are kept.
        Writer output = new OutputStreamWriter(new ByteArrayOutputStream());
        // 线程已中断或PDF已关闭时不再处理
        if (!Thread.currentThread().isInterrupted() && null != doc)
        {
            // Extraction runs synchronously here, so both maps are filled before the constructor
            // returns.
            writeText(doc, output);
            output.close();
        }else{
            LoggerFactory.getLogger(TextStateCollector.class).debug("文字渲染不再运行，因为任务已超时，pdf已被关闭，直接返回");
            // On early return both maps stay empty and pageBox stays null.
            return;
        }

        if(null != getCurrentPage())
            pageBox = getCurrentPage().getMediaBox();
    }


    @Override
    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
        // The stripper calls this once per output string after sorting; each position list gets
        // its states by looking up the same TextPosition objects recorded in processTextPosition,
        // in list order.
        super.writeString(text, textPositions);

        List<PDGraphicsState> states = new ArrayList<>();
        for (TextPosition textPosition : textPositions) {
            PDGraphicsState state = stateByPosition.get(textPosition);
            states.add(state);
        }
        statesByPositions.put(textPositions, states);
    }

    @Override
    protected void processTextPosition(TextPosition text) {
        super.processTextPosition(text);
        // Cloned because the stripper's live state object keeps changing as later operators run.
        stateByPosition.put(text, getGraphicsState().clone());
    }

    public Map<List<TextPosition>, List<PDGraphicsState>> getPositionStates() {
        // When writeString produced no groups but glyphs were seen, all glyphs are packed into one
        // pair of lists in HashMap iteration order, which need not follow the page; the pair is
        // stored, so later calls return the same map.
        if(statesByPositions.isEmpty()){
            if(!stateByPosition.isEmpty()){
                List<TextPosition> texts = new ArrayList<>();
                List<PDGraphicsState> textStates = new ArrayList<>();
                stateByPosition.forEach( (t, s) ->{
                    texts.add(t);
                    textStates.add(s);
                });
                statesByPositions.put(texts, textStates);
            }
        }
        return statesByPositions;
    }
}
