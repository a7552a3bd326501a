/*
 * Extends PDFBox's marked-content extractor to collect text drawn by annotation appearances,
 * together with the graphics state at each glyph and the fonts used. Fill and stroke colour
 * operators are registered so the graphics state tracks colours while text is captured.
 * extractPage runs the page content at most once per instance and clears the annotation flag;
 * extractAnnotation sets the flag and renders the annotation, and processTextPosition records
 * glyphs only while the flag is set. getTextGroups and getFonts return the live maps, so they are
 * read after extraction.
 */
package com.yh.zenrovo.pdf;

import com.yh.zenrovo.render.Font;

import java.io.IOException;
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
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFMarkedContentExtractor;
import org.apache.pdfbox.text.TextPosition;

/**
 * 标记文本提取器
 */
public class MarkedTextExtractor extends PDFMarkedContentExtractor
{
	/**
	 * Set after the first processPage; later extractPage calls on the same instance do nothing.
	 */
	private boolean pageExtracted;
	
	/**
	 * Gates all recording: processTextPosition does not call the superclass, so glyphs seen while
	 * this is false are dropped.
	 */
	private boolean inAnnotation;
	/**
	 * 文本分组
	 */
	private Map<List<TextPosition>, List<PDGraphicsState>> textGroups;
	
	/** 
	 * 状态分组
	 * @see #textGroups
	 */
	private List<PDGraphicsState> graphicsStates;
	
	/** 字体 */
	private Map<String, Font> fonts;
	
	/**
	 * Per-glyph buffer that is replaced after every glyph, so each textGroups key holds the
	 * TextPosition of one glyph.
	 */
	private List<TextPosition> textPositions;
	
    /**
     * The registered colour operators update the graphics state, so the states cloned in
     * processTextPosition carry the current fill and stroke colours.
     */
    public MarkedTextExtractor() throws IOException
    {
    	this.pageExtracted = false;
    	this.inAnnotation = false;
        this.textGroups = new HashMap<>();
        this.graphicsStates = new ArrayList<>();
        this.fonts = new HashMap<>();
        this.textPositions = new ArrayList<>();
        
        // 非描边颜色
        this.addOperator(new SetNonStrokingColor());
        this.addOperator(new SetNonStrokingColorN());
        this.addOperator(new SetNonStrokingColorSpace());
        this.addOperator(new SetNonStrokingDeviceCMYKColor());
        this.addOperator(new SetNonStrokingDeviceGrayColor());
        this.addOperator(new SetNonStrokingDeviceRGBColor());
        
        // 描边颜色
        this.addOperator(new SetStrokingColor());
        this.addOperator(new SetStrokingColorN());
        this.addOperator(new SetStrokingColorSpace());
        this.addOperator(new SetStrokingDeviceCMYKColor());
        this.addOperator(new SetStrokingDeviceGrayColor());
        this.addOperator(new SetStrokingDeviceRGBColor());
    }
    
    /**
     * This will extract the text from a page.
     * 
     * @param page The page to extract the text from.
     * @throws IOException If there is an error during extraction.
     */
    public void extractPage(PDPage page) throws IOException
    {
    	this.inAnnotation = false;
        
        if (!pageExtracted) {
        	processPage(page);
        	pageExtracted = true;
        }
    }
    
    /**
     * This will extract the text from an annotation.
     * 
     * @param annotation The PDAnnotation to extract the text from.
     * @throws IOException If there is an error during extraction.
     */
    public void extractAnnotation(PDAnnotation annotation) throws IOException 
    {
    	// The flag is not cleared after the annotation is shown; it stays true for further
    	// annotations until extractPage resets it.
    	this.inAnnotation = true;
        showAnnotation(annotation);
    }
    
	@Override
    public void showTextStrings(COSArray array) throws IOException {
    	super.showTextStrings(array);
    	if (this.inAnnotation) {
    	}
    }

    /**
     * 处理注释中的文本
     * <p>
     * 归集字体，并为每个文本记录其图形状态
     */
    @Override
    protected void processTextPosition(TextPosition text)
    {
    	if (this.inAnnotation) {
            // This state object keeps changing as the stream continues, which is why a clone is
            // stored below.
            PDGraphicsState graphicsState = this.getGraphicsState();
    		PDFont font = graphicsState.getTextState().getFont();
    		try {
				// 1、字体归集
				if (!this.fonts.containsKey(font.getName())) {
					// A null from toFont leaves the font unrecorded while the glyph is still kept.
					Font ofdFont = PdfPageUtils.toFont(font);
					if (ofdFont != null) {
						// The key is name, subtype and then the font's hashCode if embedded or "0"
						// if not; a non-embedded Helvetica Type1 font gives "Helvetica_Type1_0".
						String key = font.getName() + "_" + font.getSubType() + "_";
						if (font.isEmbedded()) {
							key += font.hashCode();
						}else {
							key += "0";
						}
						this.fonts.put(key, ofdFont);
					}
				}
				
				this.textPositions.add(text);
				this.graphicsStates.add(graphicsState.clone());
			} catch (IOException e) {
				// If font conversion throws, the glyph and state are not added, yet the current
				// buffers are still stored as a group below.
				e.printStackTrace();
			}
            
    		// The buffers become one map entry and fresh lists are created, so a stored key and
    		// value are never appended to afterwards.
    		this.textGroups.put(this.textPositions, this.graphicsStates);
    		this.textPositions = new ArrayList<TextPosition>();
    		this.graphicsStates = new ArrayList<PDGraphicsState>();
    	}
    }

	public Map<List<TextPosition>, List<PDGraphicsState>> getTextGroups() {
		return textGroups;
	}

	public Map<String, Font> getFonts() {
		return fonts;
	}

	
}
