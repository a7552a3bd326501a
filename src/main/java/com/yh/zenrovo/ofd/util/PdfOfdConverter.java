package com.yh.zenrovo.ofd.util;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.graphics.ContentStreamObject;
import com.yh.zenrovo.pdf.MarkedTextExtractor;
import com.yh.zenrovo.pdf.PageGraphicsEngine;
import com.yh.zenrovo.pdf.PathConverter;
import com.yh.zenrovo.pdf.PdfPageUtils;
import com.yh.zenrovo.render.PageDrawer;
import java.util.concurrent.atomic.AtomicInteger;
import org.ofdrw.core.action.Actions;
import org.ofdrw.core.action.CT_Action;
import org.ofdrw.core.action.EventType;
import org.ofdrw.core.action.actionType.OFDAction;
import org.ofdrw.core.action.actionType.Sound;
import org.ofdrw.core.action.actionType.URI;
import org.ofdrw.core.action.actionType.actionGoto.CT_Dest;
import org.ofdrw.core.action.actionType.actionGoto.DestType;
import org.ofdrw.core.action.actionType.actionGoto.Goto;
import org.ofdrw.core.action.actionType.actionMovie.Movie;
import org.ofdrw.core.action.actionType.actionMovie.PlayType;
import org.ofdrw.core.annotation.pageannot.AnnotType;
import org.ofdrw.core.basicStructure.doc.permission.CT_Permission;
import org.ofdrw.core.basicStructure.doc.permission.Print;
import org.ofdrw.core.basicStructure.doc.vpreferences.CT_VPreferences;
import org.ofdrw.core.basicStructure.doc.vpreferences.PageLayout;
import org.ofdrw.core.basicStructure.doc.vpreferences.PageMode;
import org.ofdrw.core.basicStructure.doc.vpreferences.TabDisplay;
import org.ofdrw.core.basicStructure.ofd.docInfo.CT_DocInfo;
import org.ofdrw.core.basicStructure.ofd.docInfo.DocUsage;
import org.ofdrw.core.basicStructure.outlines.CT_OutlineElem;
import org.ofdrw.core.basicStructure.outlines.Outlines;
import org.ofdrw.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.ofdrw.core.basicStructure.pageObj.layer.block.ImageObject;
import org.ofdrw.core.basicStructure.pageObj.layer.block.PathObject;
import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_ID;
import org.ofdrw.core.basicType.ST_Pos;
import org.ofdrw.core.basicType.ST_RefID;
import org.ofdrw.core.graph.pathObj.AbbreviatedData;
import org.ofdrw.core.graph.pathObj.Rule;
import org.ofdrw.core.pageDescription.color.color.CT_AxialShd;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.pageDescription.color.color.CT_GouraudShd;
import org.ofdrw.core.pageDescription.color.color.CT_RadialShd;
import org.ofdrw.core.pageDescription.color.color.Extend;
import org.ofdrw.core.pageDescription.color.color.Segment;
import org.ofdrw.core.pageDescription.color.pattern.CT_Pattern;
import org.ofdrw.core.pageDescription.color.pattern.CellContent;
import org.ofdrw.core.pageDescription.drawParam.CT_DrawParam;
import org.ofdrw.core.pageDescription.drawParam.LineCapType;
import org.ofdrw.core.pageDescription.drawParam.LineJoinType;
import com.yh.zenrovo.render.Font;
import org.ofdrw.font.FontName;
import org.ofdrw.layout.Rectangle;
import com.yh.zenrovo.render.Annotation;
import com.yh.zenrovo.render.Attachment;
import com.yh.zenrovo.render.Img;
import com.yh.zenrovo.render.ResManager;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDDestinationOrAction;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.function.PDFunction;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType3;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType4;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType1;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType4;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType5;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType6;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType7;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionEmbeddedGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionHide;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionImportData;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionMovie;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSound;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionThread;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.action.PDPageAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.util.DateConverter;
import org.apache.pdfbox.util.Matrix;

public class PdfOfdConverter {
	private static final Logger logger = YHLoggerFactory.getLogger(PdfOfdConverter.class);

	/**
	 * PDF尺寸转OFD尺寸
	 */
	public static ST_Box toStBox(PDRectangle box, boolean roundValues) {
		double x = UnitConverter.pointsToMm(box.getLowerLeftX());
		if (roundValues) {
			x = Math.round(x);
		}
		double y = UnitConverter.pointsToMm(box.getLowerLeftY());
		if (roundValues) {
			y = Math.round(y);
		}
		double w = UnitConverter.pointsToMm(box.getWidth());
		if (roundValues) {
			w = Math.round(w);
		}
		double h = UnitConverter.pointsToMm(box.getHeight());
		if (roundValues) {
			h = Math.round(h);
		}
		return new ST_Box(x, y, w, h);
	}

	/**
	 * PDF文档信息转OFD文档信息
	 */
	public static CT_DocInfo toDocInfo(PDDocumentInformation pdInfo) {
		CT_DocInfo docInfo = new CT_DocInfo();
		ThreadLocalRandom random = ThreadLocalRandom.current();
		// 文档编号
		docInfo.setDocID(new UUID(random.nextInt(), random.nextInt()));
		// 文档用途
		docInfo.setDocUsage(DocUsage.Normal);
		// 设置题名
		if (!StringUtils.isEmpty(pdInfo.getTitle())) {
			docInfo.setTile(pdInfo.getTitle().trim());
		}
		// 设置作者
		if (!StringUtils.isEmpty(pdInfo.getAuthor())) {
			docInfo.setAuthor(pdInfo.getAuthor().trim());
		}
		// 设置主题
		if (!StringUtils.isEmpty(pdInfo.getSubject())) {
			docInfo.setSubject(pdInfo.getSubject().trim());
		}
		// 设置创建时间
		if (pdInfo.getCreationDate() != null) {
			docInfo.setCreationDate(TimeConverter.toOfdTime(pdInfo.getCreationDate().getTime()));
		}
		// 设置OFD更新时间
		if (pdInfo.getModificationDate() != null) {
			docInfo.setModDate(TimeConverter.toOfdTime(pdInfo.getModificationDate().getTime()));
		}
		// 设置创建者
		if (!StringUtils.isEmpty(pdInfo.getCreator())) {
			docInfo.setCreator(pdInfo.getCreator().trim());
		}
		// 设置关键字
		if (!StringUtils.isEmpty(pdInfo.getKeywords())) {
			docInfo.addKeyword(pdInfo.getKeywords().trim());
		}
		return docInfo;
	}

	/**
	 * PDF权限转OFD
	 */
	public static CT_Permission toPermission(AccessPermission ac) {
		CT_Permission permission = new CT_Permission();
		// 编辑
		permission.setEdit(ac.canModify());
		// 注释
		permission.setAnnot(ac.canModifyAnnotations());
		// 导出
		permission.setExport(ac.canExtractForAccessibility());

		Print print = new Print();
		print.setPrintable(ac.canPrint());
		permission.setPrint(print);
		return permission;
	}

	/**
	 * PDF界面信息转OFD界面信息
	 */
	public static CT_VPreferences toViewPreferences(PDDocumentCatalog cat) {
		CT_VPreferences pre = new CT_VPreferences();
		pre.setPageMode(toPageMode(cat.getPageMode()));
		pre.setPageLayout(toPageLayout(cat.getPageLayout()));
		PDViewerPreferences viewerPreferences = cat.getViewerPreferences();
		if (viewerPreferences != null) {
			if (viewerPreferences.displayDocTitle()) {
				// TabDisplay有两个属性 文档标题和文件名，这里选择文档标题
				pre.setTabDisplay(TabDisplay.DocTitle);
			} else {
				pre.setTabDisplay(TabDisplay.FileName);
			}
			pre.setHideToolbar(viewerPreferences.hideToolbar());
			pre.setHideMenubar(viewerPreferences.hideMenubar());
			pre.setHideWindowUI(viewerPreferences.hideWindowUI());
		}
		return pre;
	}

	/**
	 * PDF界面模式 转OFD界面模式
	 */
	public static PageMode toPageMode(org.apache.pdfbox.pdmodel.PageMode pageMode) {
		if (pageMode == org.apache.pdfbox.pdmodel.PageMode.USE_NONE) {
			return PageMode.None;
		} else if (pageMode == org.apache.pdfbox.pdmodel.PageMode.USE_OUTLINES) {
			return PageMode.UseOutlines;
		} else if (pageMode == org.apache.pdfbox.pdmodel.PageMode.USE_THUMBS) {
			return PageMode.UseThumbs;
		} else if (pageMode == org.apache.pdfbox.pdmodel.PageMode.FULL_SCREEN) {
			return PageMode.FullScreen;
		} else if (pageMode == org.apache.pdfbox.pdmodel.PageMode.USE_OPTIONAL_CONTENT) {
			return PageMode.UseCustomTags;
		} else if (pageMode == org.apache.pdfbox.pdmodel.PageMode.USE_ATTACHMENTS) {
			return PageMode.UseAttatchs;
		} else {
			// 不打开书签面板和缩略图面板。仅显示文档页面。
			return PageMode.None;
		}
	}

	/**
	 * PDF页面布局 转OFD页面布局
	 */
	public static PageLayout toPageLayout(org.apache.pdfbox.pdmodel.PageLayout pageLayout) {
		if (pageLayout == org.apache.pdfbox.pdmodel.PageLayout.SINGLE_PAGE) {
			return PageLayout.OnePage;
		} else if (pageLayout == org.apache.pdfbox.pdmodel.PageLayout.ONE_COLUMN) {
			return PageLayout.OneColumn;
		} else if (pageLayout == org.apache.pdfbox.pdmodel.PageLayout.TWO_COLUMN_LEFT) {
			return PageLayout.TwoColumnL;
		} else if (pageLayout == org.apache.pdfbox.pdmodel.PageLayout.TWO_COLUMN_RIGHT) {
			return PageLayout.TwoColumnR;
		} else if (pageLayout == org.apache.pdfbox.pdmodel.PageLayout.TWO_PAGE_LEFT) {
			return PageLayout.TwoPageL;
		} else if (pageLayout == org.apache.pdfbox.pdmodel.PageLayout.TWO_PAGE_RIGHT) {
			return PageLayout.TwoPageR;
		} else {
			// 单列模式。页面按照上下排列的方式进行显示。
			return PageLayout.OneColumn;
		}
	}

	/**
	 * PDF动作对象转OFD动作对象
	 */
	public static CT_Action toAction(PDDocument doc, PDDestinationOrAction action, Map<Integer, Object> idMap)
			throws IOException {
		// 默认的动作事件类型为 DO
		return toActionWithEvent(doc, action, idMap, EventType.DO);
	}

	/**
	 * 转换动作
	 */
	private static CT_Action toActionWithEvent(PDDocument doc, PDDestinationOrAction action, Map<Integer, Object> idMap,
			EventType type) throws IOException {
		CT_Action ctAction = null;
		if (action == null) {
			return ctAction;
		}
		OFDAction ofdAction = toOfdAction(doc, action, idMap);
		if (ofdAction != null) {
			ctAction = new CT_Action();
			ctAction.setEvent(type).setAction(ofdAction);
		}
		return ctAction;
	}

	/**
	 * PDF书签转OFD大纲对象
	 */
	public static Outlines toOutlines(PDDocument doc, PDDocumentOutline pdPageOutlineItem, Map<Integer, Object> idMap)
			throws IOException {
		Outlines outlines = new Outlines();
		addOutlineNodes(doc, pdPageOutlineItem, null, idMap, outlines);
		return outlines;
	}

	private static void addOutlineNodes(PDDocument doc, PDOutlineNode pdPageOutlineItem, CT_OutlineElem outlineElem,
			Map<Integer, Object> idMap, Outlines outlines) throws IOException {
		if (pdPageOutlineItem == null) {
			return;
		}
		PDOutlineItem current = pdPageOutlineItem.getFirstChild();
		while (current != null) {
			Actions actions = null;
			CT_Action action = null;
			PDDestination pdDestination = null;
			try {
				pdDestination = current.getDestination();
			} catch (Exception e) {
				logger.error(e.getMessage());
				return;
			}
			if (pdDestination == null) {
				PDAction pdAction = current.getAction();
				if (pdAction != null) {
					action = toActionWithEvent(doc, pdAction, idMap, EventType.CLICK);
				}
			} else {
				// 获取书签定位的目标页面
				CT_Dest dest = toDest(doc, pdDestination, idMap);
				if (dest != null) {
					// 转换点击书签事件为 跳转（Goto）动作对象
					action = new CT_Action().setEvent(EventType.CLICK).setAction(new Goto().setDest(dest));
				}
			}

			if (action != null) {
				actions = new Actions();
				actions.addAction(action);
			}
			if (current.getTitle() != null) {
				String name = current.getTitle().trim();
				// 替换记录分隔符
				name = name.replaceAll("\\u001E", "-");
				// 替换控制字符
				name = name.replaceAll("[\\u0000-\\u001f]", " ");
				CT_OutlineElem currentItem = new CT_OutlineElem(name);
				// 设置展开状态
				currentItem.setExpanded(current.isNodeOpen());
				if (actions != null) {
					currentItem.setActions(actions);
				}
				// 添加到父节点
				if (outlineElem != null) {
					outlineElem.addOutlineElem(currentItem);
				}
				//解析孩子节点
				if (current.hasChildren()) {
					addOutlineNodes(doc, current, currentItem, idMap, outlines);
				}
				// 顶级节点添加到大纲
				if (outlineElem == null) {
					outlines.addOutlineElem(currentItem);
				}
			}

			current = current.getNextSibling();
		}
	}

	/**
	 * PDF跳转位置转OFD跳转位置
	 * @param idMap 记录了PDF页码与OFD页面编号的映射集合
	 */
	public static CT_Dest toDest(PDDocument doc, PDDestination dest, Map<Integer, Object> idMap) throws IOException {
		CT_Dest ctDest = null;
		PDPageDestination pd = null;
		// 页面类型
		if (dest instanceof PDPageDestination) {
			pd = (PDPageDestination) dest;
		}
		// 命名目标类型
		else if (dest instanceof PDNamedDestination) {
			PDNamedDestination namedDest = (PDNamedDestination) dest;
			namedDest.getNamedDestination();
			pd = doc.getDocumentCatalog().findNamedDestinationPage(namedDest);
		}
		// 转换目的页面
		if (pd != null) {
			int pageIndex = pd.retrievePageNumber();
			if (idMap.containsKey(pageIndex)) {
				Object pageId = idMap.get(pageIndex);
				ctDest = new CT_Dest().setPageID(ST_RefID.getInstance(String.valueOf(pageId)));
				if (pd instanceof PDPageFitWidthDestination) {
					PDPageFitWidthDestination tmpDest = (PDPageFitWidthDestination) pd;
					// 跳转到指定页并按照页面宽对齐
					ctDest.setType(DestType.FitH);
					// 顶部位置
					int top = tmpDest.getTop();
					PDRectangle pageArtBox = PdfPageUtils.getFirstPageArtBox(doc);
					if (pageArtBox == null) {
						return null;
					}
					ctDest.setTop(UnitConverter.pointsToMm(pageArtBox.getHeight() - top));
				} else if (pd instanceof PDPageFitHeightDestination) {
					PDPageFitHeightDestination tmpDest = (PDPageFitHeightDestination) pd;
					// 跳转到指定页面并按照高度对齐
					ctDest.setType(DestType.FitV);
					// 左侧位置
					ctDest.setLeft(UnitConverter.pointsToMm(tmpDest.getLeft()));
				} else if (pd instanceof PDPageFitDestination) {
					// 适合整页显示
					ctDest.setType(DestType.Fit);
				} else if (pd instanceof PDPageFitRectangleDestination) {
					PDPageFitRectangleDestination tmpDest = (PDPageFitRectangleDestination) pd;
					// 适合指定矩形区域显示
					ctDest.setType(DestType.FitR);
					PDRectangle pageArtBox = PdfPageUtils.getFirstPageArtBox(doc);
					if (pageArtBox == null) {
						return null;
					}
					ctDest.setLeft(UnitConverter.pointsToMm(tmpDest.getLeft()));
					ctDest.setTop(UnitConverter.pointsToMm(pageArtBox.getHeight() - tmpDest.getTop()));
					ctDest.setRight(UnitConverter.pointsToMm(tmpDest.getRight()));
					ctDest.setBottom(UnitConverter.pointsToMm(pageArtBox.getHeight() - tmpDest.getBottom()));
				} else if (pd instanceof PDPageXYZDestination) {
					PDPageXYZDestination tmpDest = (PDPageXYZDestination) pd;
					// 跳转到指定页，指定左上角位置进行显示，存在Left，Top，Zoom值
					ctDest.setType(DestType.XYZ);
					// 跳转后窗口左侧位置
					ctDest.setLeft(UnitConverter.pointsToMm(tmpDest.getLeft()));
					PDRectangle pageArtBox = PdfPageUtils.getFirstPageArtBox(doc);
					if (pageArtBox == null) {
						return null;
					}
					// 跳转后窗口顶部位置
					ctDest.setTop(UnitConverter.pointsToMm(pageArtBox.getHeight() - tmpDest.getTop()));
					if (null != tmpDest.getCOSObject() && tmpDest.getCOSObject().size() > 4) {
						// 跳转后缩放因子
						ctDest.setZoom(tmpDest.getZoom());
					}
				}
			}
		}
		return ctDest;
	}

	/**
	 * 字体转换
	 */
	public static Font toFont(PDFont font, String fileName, byte[] rawData) {
		// 字体族名，默认取字体名称
		String familyName = font.getName();
		// 字体描述
		COSDictionary fontDescriptor = null == font.getFontDescriptor() ? new COSDictionary() : font.getFontDescriptor().getCOSObject();
		COSBase base = fontDescriptor.getDictionaryObject(COSName.FONT_FAMILY);
		if (base instanceof COSString) {
			familyName = ((COSString) base).getString();
		} else if (base instanceof COSName) {
			familyName = ((COSName) base).getName();
		}

		Font ofdFont = new Font(font.getName(), familyName, font.hashCode());
		// 是否包含字体内容
		if (rawData != null) {
			ofdFont.setFontFileName(fileName);
			ofdFont.setFontData(rawData);

		}

		COSName encoding = font.getCOSObject().getCOSName(COSName.ENCODING);
		if (encoding != null && encoding.getName().contains("UniGB")) {
			ofdFont.setCharSet("prc");
		}
		// 设置可打印ASCII字符的宽度
		return ofdFont.setPrintableAsciiWidthMap(FontName.NOTO_PRINTABLE_ASCII_WIDTH_MAP);
	}

	/**
	 * PDF注释转OFD注释
	 */
	public static Annotation toAnnotation(PDAnnotation ant, PageGraphicsEngine engine, MarkedTextExtractor extractor)
			throws IOException {
		Annotation annotation = null;
		AnnotType annotType;
		String subtype = ant.getSubtype();
		if(subtype.equals("FileAttachment"))
		{
			return null;
		}

		switch (subtype) {
		case "Line":
			// 绘制线对象
			engine.renderAnnotation(ant);
			// 获取路径对象列表
			List<ContentStreamObject> objects = engine.getObjects();
			// 创建路径对象
			annotation = PageDrawer.createAnnotation(objects, extractor, AnnotType.Path, engine);
			break;
		case "Square":
		case "Circle":
			// 矩形和圆形
			engine.renderAnnotation(ant);
			annotation = PageDrawer.createPageAnnotation(engine.getObjects(), engine);
			break;
		case "Widget":
			// 注释小部件对象，PDF中交互式表单域的可视化呈现
			engine.renderAnnotation(ant);
			annotation = PageDrawer.createAnnotation(engine.getObjects(), extractor, AnnotType.Watermark, engine);
			break;
		case "Highlight":
		case "Underline":
		case "Squiggly":
		case "StrikeOut":
			// 绘制高亮元素，下划线、波浪线或删除线
			PDAnnotationTextMarkup textAnnot = (PDAnnotationTextMarkup) ant;
			annotType = AnnotType.Path;
			float opacity = textAnnot.getConstantOpacity();
			switch (subtype) {
			case "Highlight":
				annotType = AnnotType.Highlight;
				break;
			case "Underline":
				break;
			case "Squiggly":
				break;
			case "StrikeOut":
				break;
			default:
				break;
			}
			engine.renderAnnotation(textAnnot, opacity);
			List<ContentStreamObject> objs = engine.getObjects();
			annotation = PageDrawer.createAnnotation(objs, extractor, annotType, engine);
			break;
		case "Stamp":
		case "ArchiveStamp":
			engine.renderAnnotation(ant);
			annotation = PageDrawer.createAnnotation(engine.getObjects(), extractor, AnnotType.Stamp, engine);
			if(null!=annotation)
			{
				annotation.setSubtype(subtype);
			}
			break;
		case "FreeText":
		case "Polygon":
		case "PolyLine":
		case "Caret":
		case "Ink":
		case "Sound":
			// 绘制自由文本、多边形、折线、插入符、手写笔迹和声音注释
			PDAnnotationMarkup annotMarkup = (PDAnnotationMarkup) ant;
			engine.renderAnnotation(annotMarkup, annotMarkup.getConstantOpacity());
			List<ContentStreamObject> markupObjects = engine.getObjects();
			switch (subtype) {
			case "FreeText":
				annotation = PageDrawer.createAnnotation(markupObjects, extractor, AnnotType.Path, engine);
				break;
			case "Polygon":
			case "PolyLine":
				annotation = PageDrawer.createPageAnnotation(markupObjects, engine);
				break;
			case "Caret":
				break;
			case "Ink":
				break;
			case "Sound":
				break;
			default:
				break;
			}
			break;
		case "Link":
			// 链接注释，跳过
			break;
		case "Popup":
			// 弹出注释，跳过
			break;
		default:
			// 其他类型按图章处理
			engine.renderAnnotation(ant);
			annotation = PageDrawer.createAnnotation(engine.getObjects(), extractor, AnnotType.Stamp, engine);
			break;
		}
		String contents = ant.getContents();
		if (annotation != null) {
			COSDictionary antDict = ant.getCOSObject();
			COSBase antT = antDict.getItem(COSName.T);
			if (antT != null) {
				if(antT instanceof COSString)
				{
					annotation.setCreator(((COSString) antT).getString());
				}
			}else{// 没有设置创建者则写入默认名称
				annotation.setCreator("acme");
			}

			COSBase antM = antDict.getItem(COSName.M);
			if (antM != null) {
				if(antM instanceof COSString)
				{
					// 获取ofd注释最后修改时间属性
					Calendar lastMDate = DateConverter.toCalendar((COSString) antM);
					// 无法解析的日期不写入
					if (null != lastMDate) {
						annotation.setLastModDate(
								lastMDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
					}
				}				
			}
			// 设置注释的类型属性
			annotation.setSubtype(subtype);
			if(contents!=null && !contents.isEmpty()) {
				annotation.setRemark(contents.trim());
			}
		}
		return annotation;
	}

	public static OFDAction toOfdAction(PDDocument doc, PDDestinationOrAction action, Map<Integer, Object> idMap)
			throws IOException {
		OFDAction result = null;
		if (action == null) {
			return result;
		}
		if (action instanceof PDActionJavaScript) {
			// 暂时忽略
			PDActionJavaScript javaScript = (PDActionJavaScript) action;
		} else if (action instanceof PDActionGoTo) {
			PDActionGoTo go = (PDActionGoTo) action;
			PDDestination destination = go.getDestination();
			if (destination != null) {
				// 获取书签定位的目标页面
				CT_Dest toDest = toDest(doc, destination, idMap);
				if (toDest != null) {
					result = new Goto().setDest(toDest);
				}
			}
		} else if (action instanceof PDActionLaunch) {
			PDActionLaunch launch = (PDActionLaunch) action;

		} else if (action instanceof PDActionRemoteGoTo) {
			PDActionRemoteGoTo remoteGoTo = (PDActionRemoteGoTo) action;

		} else if (action instanceof PDActionURI) {
			PDActionURI pdUri = (PDActionURI) action;
			URI uri = new URI();
			result = uri.setURI(pdUri.getURI());
		} else if (action instanceof PDActionNamed) {
			PDActionNamed pdNamed = (PDActionNamed) action;

		} else if (action instanceof PDActionSound) {
			PDActionSound sound = (PDActionSound) action;
			Sound ctSound = new Sound();
			ctSound.setRepeat(sound.getRepeat());
			ctSound.setSynchronous(sound.getSynchronous());
			ctSound.setVolume((int) sound.getVolume());
			result = ctSound;
		} else if (action instanceof PDActionMovie) {
			PDActionMovie pdMovie = (PDActionMovie) action;
			Movie movie = new Movie();
			movie.setOperator(toPlayType(pdMovie.getType()));
			result = movie;
		} else if (action instanceof PDActionImportData) {
			PDActionImportData importData = (PDActionImportData) action;

		} else if (action instanceof PDActionResetForm) {
			// 暂时忽略
			PDActionResetForm resetForm = (PDActionResetForm) action;

		} else if (action instanceof PDActionHide) {
			// 暂时忽略
			PDActionHide hide = (PDActionHide) action;

		} else if (action instanceof PDActionSubmitForm) {
			// 暂时忽略
			PDActionSubmitForm submitForm = (PDActionSubmitForm) action;

		} else if (action instanceof PDActionThread) {
			// 暂时忽略
			PDActionThread actionThread = (PDActionThread) action;

		} else if (action instanceof PDActionEmbeddedGoTo) {
			// 暂时忽略
			PDActionEmbeddedGoTo embeddedGoTo = (PDActionEmbeddedGoTo) action;

		}
		return result;
	}

	private static PlayType toPlayType(String type) {
		return PlayType.getInstance(type);
	}

	/**
	 * 转换附件
	 */
	public static Attachment toAttachment(String name, Path path) {
		return new Attachment(name, path);
	}

	/**
	 * 转换附件
	 */
	public static Attachment toAttachmentBytes(String name, String mediaType, byte[] rawData) {
		return new Attachment(name, mediaType, rawData);
	}

	/**
	 * 转换图片
	 */
	public static Img toImg(int width, int height, String fileName, ST_ID imgID) throws IOException {
		return new Img(width, height, fileName, imgID);
	}

	/**
	 * 转换页面动作
	 */
	public static CT_Action toPageAction(PDDocument doc, PDPageAdditionalActions pageAction, Map<Integer, Object> idMap)
			throws IOException {
		if (pageAction == null) {
			return null;
		}
		// 页面动作事件为打开
		return toActionWithEvent(doc, pageAction.getO(), idMap, EventType.PO);
	}

	/**
	 * 转换颜色
	 */
	public static CT_Color toColor(PDColor color, PDPage page, ResManager resManager) throws IOException {
		CT_Color ctColor;
		if (color.isPattern()) {
			PDPattern colorSpace = (PDPattern) color.getColorSpace();
			PDAbstractPattern pattern = colorSpace.getPattern(color);
			if (pattern == null)
				return null;
			ctColor = toPatternColor(pattern, page, resManager, color.getComponents());
		} else {
			ctColor = CT_Color.rgb(ColorUtil.rgbToComponents(color.toRGB()));
		}
		return ctColor;
	}

	/**
	 * 转换图样颜色
	 */
	private static CT_Color toPatternColor(PDAbstractPattern abstractPattern, PDPage page, ResManager resManager,
			float[] components) throws IOException {
		CT_Color color = null;
		if (abstractPattern instanceof PDTilingPattern) {
			PDTilingPattern pdPattern = (PDTilingPattern) abstractPattern;
			CT_Pattern ctPattern = toTilingPattern(pdPattern, components, page, resManager);
			color = new CT_Color();
			color.setColor(ctPattern);
		} else if (abstractPattern instanceof PDShadingPattern) {
			PDShadingPattern pdShadingPattern = (PDShadingPattern) abstractPattern;
			// 从变换矩阵中获取旋转角度
			Matrix m = pdShadingPattern.getMatrix();
			int rotate = (int) Math.round(Math.toDegrees(Math.atan2(m.getShearY(), m.getScaleY())));
			PDShading shading = pdShadingPattern.getShading();
			if (shading != null) {
				if (shading instanceof PDShadingType1) {
					// 函数位图填充
				} else if (shading instanceof PDShadingType2) {
					// 轴向阴影
					PDShadingType2 type2Shading = (PDShadingType2) shading;
					CT_AxialShd axialShd = toAxialShading(type2Shading, rotate, Rectangle.Empty);
					color = new CT_Color();
					color.setColor(axialShd);
				} else if (shading instanceof PDShadingType3) {
					// 径向阴影，暂不处理
				} else if (shading instanceof PDShadingType4) {
					// 自由形式三角形网孔
					PDShadingType4 type4Shading = (PDShadingType4) shading;
					Matrix matrix = Matrix.getTranslateInstance(0, 0);
					CT_GouraudShd gouraudShd = toGouraudShading(type4Shading, rotate, Rectangle.Empty, matrix);
					color = new CT_Color();
					color.setColor(gouraudShd);
				} else if (shading instanceof PDShadingType5) {
					// 格网化三角形网孔
				} else if (shading instanceof PDShadingType6) {
					// 斑块网孔
				} else if (shading instanceof PDShadingType7) {
					// 张量网孔
				}
			}
		}
		return color;
	}

	/**
	 * 转换瓷砖图样
	 */
	private static CT_Pattern toTilingPattern(PDTilingPattern pdPattern, float[] components, PDPage page,
			ResManager resManager) throws IOException {
		CT_Pattern ctPattern = new CT_Pattern();
		// 绘制范围
		PDRectangle bBox = pdPattern.getBBox();
		if (bBox != null) {
			ctPattern.setWidth((double) UnitConverter.pointsToMm(bBox.getWidth()));
			ctPattern.setHeight((double) UnitConverter.pointsToMm(bBox.getHeight()));
		}
		// 重复间隔
		ctPattern.setXStep((double) UnitConverter.pointsToMm(pdPattern.getXStep()));
		ctPattern.setYStep((double) UnitConverter.pointsToMm(pdPattern.getYStep()));

		// Pattern Content Stream
		PageGraphicsEngine engine = new PageGraphicsEngine(page, resManager);
		engine.renderContentStream(pdPattern);
		List<ContentStreamObject> list = engine.getObjects();
		if (!list.isEmpty()) {
			CellContent cellContent = new CellContent();
			for (ContentStreamObject object : list) {
				CT_PageBlock pb = PdfOfdConverter.toPageBlock(object, components, resManager.getMaxUnitID(),
						ctPattern);
				if (pb != null) {
					cellContent.addPageBlock(pb);
					// 只含一个图片时，图样大小取图片边界大小
					if (pb.getPageBlocks().size() == 1 && pb.getPageBlocks().get(0) instanceof ImageObject) {
						ImageObject im = (ImageObject) pb.getPageBlocks().get(0);
						ctPattern.setWidth(im.getBoundary().getWidth());
						ctPattern.setHeight(im.getBoundary().getHeight());
					}
				}
			}
			ctPattern.setCellContent(cellContent);
		}
		return ctPattern;
	}

	/**
	 * 转换径向阴影
	 * @param shading 阴影对象
	 * @param rotate 旋转角度
	 * @return CT_RadialShd
	 * @throws IOException 异常
	 */
	public static CT_RadialShd toRadialShading(PDShadingType3 shading, int rotate, Rectangle boundary)
			throws IOException {
		CT_RadialShd ctRadialShd = new CT_RadialShd();
		float[] srcCoords = shading.getCoords().toFloatArray();
		// 坐标系是（x0 y0 r0 x1 y1 r1）
		float[] coords = { srcCoords[0], srcCoords[1], srcCoords[3], srcCoords[4] };
		double r0 = UnitConverter.pointsToMm(srcCoords[2]);
		double r1 = UnitConverter.pointsToMm(srcCoords[5]);
		ctRadialShd.setStartRadius(r0);
		ctRadialShd.setEndRadius(r1);
		// 径向渐变的起止点、延伸与分段与轴向渐变的求法相同
		CT_AxialShd axial = new CT_AxialShd();
		fillAxialShading(shading, axial, coords, rotate, boundary);
		ctRadialShd.setStartPoint(axial.getStartPoint()).setEndPoint(axial.getEndPoint());
		if (axial.getExtend() != null) {
			ctRadialShd.setExtend(axial.getExtend());
		}
		for (Segment segment : axial.getSegments()) {
			ctRadialShd.addSegment(new Segment(segment.getPosition(), segment.getColor()));
		}
		return ctRadialShd;
	}

	private static void fillAxialShading(PDShadingType2 shading, CT_AxialShd ctAxialShd, float[] coords, int rotate,
			Rectangle boundary) throws IOException {
		double[] tmpCoords = toShadingCoords(coords, rotate, boundary);
		ctAxialShd.setStartPoint(new ST_Pos(tmpCoords[0], tmpCoords[1]));
		ctAxialShd.setEndPoint(new ST_Pos(tmpCoords[2], tmpCoords[3]));
		COSArray extend = shading.getExtend();
		if (extend != null) {
			byte b = 0x00;
			if (((COSBoolean) extend.getObject(0)).getValue()) {
				b += 0x01;
			}
			if (((COSBoolean) extend.getObject(1)).getValue()) {
				b += 0x02;
			}
			ctAxialShd.setExtend(Extend.getInstance(String.valueOf(b)));
		}
		PDFunction function = shading.getFunction();
		switch (function.getFunctionType()) {
		case 0:
			// 从采样函数中求出起止颜色，再由色彩空间转为 RGB
			int[] startRgb = toRgbArray(shading.getColorSpace().toRGB(shading.evalFunction(0f)));
			int[] endRgb = toRgbArray(shading.getColorSpace().toRGB(shading.evalFunction(1f)));
			if (rotate == 90 || rotate == 270 || rotate == -90) {
				int[] swap = startRgb;
				startRgb = endRgb;
				endRgb = swap;
			}
			ctAxialShd.addSegment(new Segment(CT_Color.rgb(startRgb)).setPosition(0.0))
					.addSegment(new Segment(CT_Color.rgb(endRgb)).setPosition(1.0));
			break;
		case 1:
			break;
		case 2:
			PDFunctionType2 fun2 = (PDFunctionType2) function;
			COSArray c0 = fun2.getC0();
			COSArray c1 = fun2.getC1();
			// 从 function 中获取值，由色彩空间（灰度、CMYK 等）转为 RGB
			startRgb = toRgbArray(shading.getColorSpace().toRGB(c0.toFloatArray()));
			endRgb = toRgbArray(shading.getColorSpace().toRGB(c1.toFloatArray()));
			ctAxialShd.addSegment(new Segment(CT_Color.rgb(startRgb)).setPosition(0.0))
					.addSegment(new Segment(CT_Color.rgb(endRgb)).setPosition(1.0));
			break;
		case 3:
			PDFunctionType3 fun3 = (PDFunctionType3) function;
			COSDictionary cosObject = fun3.getCOSObject();
			COSArray bounds = (COSArray) cosObject.getItem(COSName.BOUNDS);
			ctAxialShd.addSegment(new Segment(0.0, CT_Color.rgb(evalSegmentColor(shading, 0f))));
			for (COSBase base : bounds) {
				float floatVal = ((COSFloat) base).floatValue();
				ctAxialShd.addSegment(new Segment((double) floatVal, CT_Color.rgb(evalSegmentColor(shading, floatVal))));
			}
			ctAxialShd.addSegment(new Segment(1.0, CT_Color.rgb(evalSegmentColor(shading, 1f))));
			break;
		case 4:
			PDFunctionType4 fun4 = (PDFunctionType4) function;
			logger.error("PDFunctionType4 暂未实现");
			break;
		}
	}

	/**
	 * 转换自由形式三角形网孔阴影
	 * @param shading type4阴影
	 */
	public static CT_GouraudShd toGouraudShading(PDShadingType4 shading, int rotate, Rectangle boundary, Matrix matrix)
			throws IOException {
		CT_GouraudShd gouraudShd = new GouraudShadingParser(shading.getCOSObject()).parseMesh(new AffineTransform(),
				matrix);
		if (shading.getBackground() != null) {
			float[] background = shading.getColorSpace().toRGB(shading.getBackground().toFloatArray());
			gouraudShd.setBackColor(
					CT_Color.rgb((int) (background[0] * 255), (int) (background[1] * 255), (int) (background[2] * 255)));
		}
		return gouraudShd;
	}

	/**
	 * 转换轴向阴影参数
	 */
	public static CT_AxialShd toAxialShading(PDShadingType2 type2Shading, int rotate, Rectangle boundary)
			throws IOException {
		CT_AxialShd ctAxialShd = new CT_AxialShd();
		float[] coords = type2Shading.getCoords().toFloatArray();
		fillAxialShading(type2Shading, ctAxialShd, coords, rotate, boundary);
		return ctAxialShd;
	}

	private static int[] evalSegmentColor(PDShadingType2 shading, float value) throws IOException {
		PDColorSpace cs = shading.getColorSpace();
		int rgb = toRgbInt(shading.evalFunction(value), cs);
		int[] ret = new int[4];
		ret[0] = rgb & 0xFF;
		ret[1] = (rgb >> 0x08) & 0xFF;
		ret[2] = (rgb >> 0x10) & 0xFF;
		ret[3] = 255;
		return ret;
	}

	static int toRgbInt(float[] values, PDColorSpace cs) throws IOException {
		float[] rgbFloats = cs.toRGB(values);
		int r = (int) (rgbFloats[0] * 255);
		int g = (int) (rgbFloats[1] * 255);
		int b = (int) (rgbFloats[2] * 255);
		return (r | (g << 0x08) | (b << 0x10));
	}

	private static double[] toShadingCoords(float[] srcCoords, int rotate, Rectangle boundary) {
		double[] tmpCoords = new double[srcCoords.length];
		tmpCoords[0] = UnitConverter.pointsToMm(srcCoords[0]);
		tmpCoords[1] = boundary.getHeight() - UnitConverter.pointsToMm(srcCoords[1]);
		tmpCoords[2] = UnitConverter.pointsToMm(srcCoords[2]);
		tmpCoords[3] = boundary.getHeight() - UnitConverter.pointsToMm(srcCoords[3]);
		// 按旋转角度调整坐标
		switch (rotate) {
		case 90:
			tmpCoords[0] = -UnitConverter.pointsToMm(srcCoords[0]);
			tmpCoords[1] = boundary.getHeight() - UnitConverter.pointsToMm(srcCoords[1]);
			tmpCoords[2] = -UnitConverter.pointsToMm(srcCoords[3]);
			tmpCoords[3] = UnitConverter.pointsToMm(srcCoords[2]);
			break;
		}
		return tmpCoords;
	}

	private static int[] toRgbArray(float[] floats) {
		int[] rgb = new int[3];
		rgb[0] = Math.round(floats[0] * 255);
		rgb[1] = Math.round(floats[1] * 255);
		rgb[2] = Math.round(floats[2] * 255);
		return rgb;
	}

	/**
	 * 多线程环境下同步创建 OFD对象
	 */
	private static synchronized CT_PageBlock toPageBlock(ContentStreamObject ob, float[] components,
			AtomicInteger atomicInteger, CT_Pattern ctPattern) throws IOException {
		CT_PageBlock pb = null;
		Img image = ob.getImage();
		if (image != null) {
			pb = new CT_PageBlock();
			ImageObject imageObject = new ImageObject(atomicInteger.incrementAndGet());
			imageObject.setResourceID(image.getResID().ref());
			double boundaryX = 0.0;
			double boundaryY = 0.0;
			double boundaryWidth = image.getWidth();
			double boundaryHeight = image.getHeight();
			double[] ctm = image.getCtm();
			// 宽高为负数时取绝对值并翻转变换矩阵
			if (boundaryWidth < 0 || boundaryHeight < 0) {
				if (boundaryWidth < 0) {
					boundaryWidth = -boundaryWidth;
				}
				if (boundaryHeight < 0) {
					boundaryHeight = -boundaryHeight;
				}
				for (int i = 0; i < ctm.length; i++) {
					ctm[i] = -ctm[i];
				}
			}
			// 宽高过小时使用图样的宽高
			Double w = ctPattern.getWidth();
			Double h = ctPattern.getHeight();
			if (boundaryWidth < 1.0) {
				boundaryWidth = w;
				ctm[0] = boundaryWidth;
			}
			if (boundaryHeight < 1.0) {
				boundaryHeight = h;
				ctm[3] = boundaryHeight;
			}
			// 图样高度不够时重新设置
			if (h < boundaryHeight) {
				ctPattern.setHeight(boundaryHeight);
			}
			imageObject.setBoundary(new ST_Box(boundaryX, boundaryY, boundaryWidth, boundaryHeight));
			imageObject.setCTM(new ST_Array(ctm[0], ctm[1], ctm[2], ctm[3], ctm[4], ctm[5]));
			pb.addPageBlock(imageObject);
		} else {
			// 绘制路径对象
			CT_DrawParam drawParam = ob.getDrawParam();
			Rectangle boundary = ob.getBoundary();
			if (drawParam == null || boundary == null) {
				return pb;
			}
			pb = new CT_PageBlock();
			// 设置图元ID
			pb.setObjID(atomicInteger.incrementAndGet());
			ST_Box box = new ST_Box(boundary.getX(), boundary.getY(), boundary.getWidth(), boundary.getHeight());

			PathObject pathObject = new PathObject(new ST_ID(atomicInteger.incrementAndGet()));
			pathObject.setBoundary(box);

			if (drawParam.getStrokeColor() != null) {
				pathObject.setStroke(true);
				// 设置图案颜色
				if (components.length > 0) {
					CT_Color ctColor = ColorUtil.floatsToColor(components);
					if (ctColor != null) {
						pathObject.setStrokeColor(ctColor);
					} else {
						drawParam.getStrokeColor().setParent(null);
						pathObject.setStrokeColor(drawParam.getStrokeColor());
					}
				} else {
					drawParam.getStrokeColor().setParent(null);
					pathObject.setStrokeColor(drawParam.getStrokeColor());
				}
			}
			if (drawParam.getFillColor() != null) {
				pathObject.setFill(true);
				drawParam.getFillColor().setParent(null);
				pathObject.setFillColor(drawParam.getFillColor());
			}
			pathObject.setLineWidth(drawParam.getLineWidth());
			pathObject.setMiterLimit(drawParam.getMiterLimit());
			pathObject.setCap(drawParam.getCap());
			pathObject.setJoin(drawParam.getJoin());

			// 设置虚线
			ST_Array dashPattern = drawParam.getDashPattern();
			if (dashPattern != null) {
				pathObject.setDashPattern(dashPattern);
			}

			// 绘制路径
			AbbreviatedData abbreviatedData = PathConverter.toAbbreviatedData(ob.getLinePath());
			if (abbreviatedData != null) {
				pathObject.setAbbreviatedData(abbreviatedData);
			}
			pb.addPageBlock(pathObject);
		}
		return pb;
	}

	public static Rule toRule(int windingRule) {
		// 1 为非零环绕规则，0 为奇偶规则
		if (windingRule == 1)
			return Rule.NonZero;
		else if (windingRule == 0)
			return Rule.Even_Odd;
		else
			return Rule.NonZero;
	}

	public static LineCapType toLineCap(int value) {
		if (value == 0) {
			return LineCapType.Butt;
		} else if (value == 1) {
			return LineCapType.Round;
		} else if (value == 2) {
			return LineCapType.Square;
		}
		return LineCapType.Butt;
	}

	public static LineJoinType toLineJoin(int value) {
		if (value == 0) {
			return LineJoinType.Miter;
		} else if (value == 1) {
			return LineJoinType.Round;
		} else if (value == 2) {
			return LineJoinType.Bevel;
		}
		return LineJoinType.Miter;
	}

	public static ST_Array toDashArray(PDLineDashPattern cosBase) {
		ST_Array returnedValue = null;
		if (cosBase != null) {
			returnedValue = toDashArrayFromFloats(cosBase.getDashArray());
		}
		return returnedValue;
	}

	public static ST_Array toDashArrayFromFloats(float[] dashArray) {
		ST_Array returnedValue = null;
		if (dashArray.length > 0) {
			returnedValue = new ST_Array();
			for (float value : dashArray) {
				if (value > 10000)
					value = (int) (value / 10000.0);// 超过一万的值缩小一万倍
				returnedValue.add(String.valueOf((double) UnitConverter.pointsToMm(value)));
			}
		}
		return returnedValue;
	}

	public static List<Float> toFloatList(List<Float> originalValue) {
		List<Float> returnedValue = null;
		if (originalValue != null) {
			returnedValue = new ArrayList<>();
			for (Float item : originalValue) {
				returnedValue.add(UnitConverter.pointsToMm(item));
			}
		}
		return returnedValue;
	}

	public static ST_Array toSTArray(List<Float> original) {
		if (original != null) {
			Float[] array = new Float[original.size()];
			original.toArray(array);
			return new ST_Array(array);
		}
		return null;
	}

	public static ST_Array toMatrixArray(Matrix originalValue, boolean toPath, float viewHeight) {

		double[] arrayValue = { originalValue.getScaleX(), originalValue.getShearY(), originalValue.getShearX(),
				originalValue.getScaleY() };
		if (toPath) {
			arrayValue[0] = UnitConverter.pointsToMm((float) arrayValue[0]) / viewHeight;
			arrayValue[1] = -UnitConverter.pointsToMm((float) arrayValue[1]) / viewHeight;
			arrayValue[2] = -UnitConverter.pointsToMm((float) arrayValue[2]) / viewHeight;
			arrayValue[3] = UnitConverter.pointsToMm((float) arrayValue[3]) / viewHeight;
		}

		return new ST_Array(arrayValue[0], arrayValue[1], arrayValue[2], arrayValue[3], 0, 0);
	}
}
