/*
 * Pulls text and per-character boxes out of OFD text elements that carry Boundary, CTM and Size
 * attributes and TextCode children. buildTextPositions appends the trimmed, non-blank text of each
 * TextCode and adds one "x y w h" string per appended character to the caller's list. For a list
 * that starts empty, entry i describes character i of the returned string. extractText yields the
 * same string without positions, indexesOf finds keyword offsets in it, and toSearchResult wraps
 * the hits per page.
 */
package com.yh.zenrovo.util;

import com.yh.zenrovo.search.SearchHit;
import com.yh.zenrovo.search.SearchResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

/**
 * OFD内容提取工具类
 * 提供从OFD文档中提取文本内容、构建文本位置信息、解析边界坐标等功能
 */
public class OfdTextExtractor{
	
	/** 默认比例 */
	private static double DEFAULT_RATIO = 0.8;

	/**
	 * 忽略指定元素（空实现）
	 * @param els 元素列表（当前未使用）
	 */
	public static void ignoreElements(List<Element> els) {
	}
	
	
	/**
	 * 构建文本位置信息
	 * 遍历文本元素列表，提取每个字符的位置坐标，并构建文本位置信息列表和完整文本内容
	 * @param textPositionList 文本位置信息列表，输出参数
	 * @param list 包含文本信息的元素列表
	 * @return 提取的完整文本内容字符串
	 */
	public static String buildTextPositions(List<String> textPositionList,List<Element> list) throws Exception{
		StringBuilder sb = new StringBuilder();
		for (Element el : list) {
			String Boundary = el.attributeValue("Boundary");

			// Boundary is required: a blank value gives null and arr[0] below throws. Its first
			// two numbers are the origin that character positions build on.
			double[] arr = parseDoubles(Boundary);

			String CTM = el.attributeValue("CTM");
			// CTM is optional; null is passed on to transformPoint, which then treats points as
			// untransformed.
			double[] CTMarr = parseDoubles(CTM);

			// A missing Size counts as 0. It is scaled by the CTM's vertical factor, e.g. Size 4
			// with CTM "0.5 0 0 0.5 0 0" gives 2.
			double size = Double.parseDouble(null==el.attributeValue("Size")?"0":el.attributeValue("Size"));
			if(null != CTMarr) {
				size *= CTMarr[3];
			}

			List<Element> textCodeList = el.elements("TextCode");
			double x = arr[0];//BOX X
			double y = arr[1];//BOX y
			double h = arr[3];
			if(null != textCodeList && textCodeList.size() > 0) {
				for (Element textCode : textCodeList) {
					String txt = textCode.getTextTrim();
					int len = txt.length();
					// The TextCode's X and Y go through the CTM, with missing values treated as 0.
					// Only the x result is used, as the first character's offset from the box
					// origin.
					double[] pt = transformPoint(CTMarr,null==textCode.attributeValue("X")?0d:Double.parseDouble(textCode.attributeValue("X")),null==textCode.attributeValue("Y")?0d:Double.parseDouble(textCode.attributeValue("Y")));
					double sx = pt[0];

					// Missing trailing DeltaX values are padded, with the last padded slot taking
					// the raw Size, not the CTM-scaled size.
					List<Double> pdx = parseDeltas(textCode.attributeValue("DeltaX"),len, Double.parseDouble(null==el.attributeValue("Size")?"0":el.attributeValue("Size")));//points every char deltax
					List<Double> pdy = parseDeltas(textCode.attributeValue("DeltaY"),len, 0d);
					if(YHHelp.isNotBlank(txt)) {
						sb.append(txt);
						char[] chars = txt.toCharArray();
						// The cursor restarts at the box origin for each TextCode, so each
						// TextCode's positions are independent of the ones before it.
						double nextX = x;
						double nextY = y;
						for(int i = 0 ; i < chars.length ; i++) {
							if(i == 0) {
								nextX += sx;
							}
							Double dx = pdx.get(i);
							Double dy = pdy.get(i);
							double[] cpt =  transformPoint(CTMarr,dx,dy);
							if(null != CTMarr) {//字符间距是位移量，不加CTM的平移
								cpt[0] -= CTMarr[4];
								cpt[1] -= CTMarr[5];
							}
							// With no explicit advance, the width is estimated: the full scaled
							// size for a character that is multi-byte in UTF-8, and half of it for
							// a single-byte one, so with size 4 "中" gets 4 and "A" gets 2.
							if(dx == 0) {//不是标签点，需要自己计算
								cpt[0] = size;
								if(String.valueOf(chars[i]).getBytes(StandardCharsets.UTF_8).length < 2) {
									cpt[0] = size/2;//半个字符的宽度
								}
							}
							// Rounded to 4 decimal places. The height is always the scaled size,
							// whatever the Boundary height is.
							String wd = YHHelp.round(nextX,4)+" "+YHHelp.round(nextY,4)+" "+YHHelp.round(cpt[0],4)+" "+YHHelp.round(size,4);
							textPositionList.add(wd);
							// The cursor moves by this character's width and DeltaY, so the next
							// box starts where this one ends.
							nextX += cpt[0];
							nextY += cpt[1];
						}
					}
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * 提取文本内容
	 * 遍历文本元素列表，提取所有字符的文本内容并拼接成完整字符串
	 * @param list 包含文本信息的元素列表
	 * @return 提取的完整文本内容字符串
	 */
	public static String extractText(List<Element> list) {
		// Applies the same TextCode filtering as buildTextPositions, so both return the same
		// string for the same list.
		StringBuilder sb = new StringBuilder();
		for (Element el : list) {
			List<Element> textCodeList = el.elements("TextCode");
			if(null != textCodeList && textCodeList.size() > 0) {
				for (Element textCode : textCodeList) {
					String txt = textCode.getTextTrim();
					if(YHHelp.isNotBlank(txt)) {
						sb.append(txt);
					}
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * 解析偏移量字符串
	 * 将包含多个偏移量值的字符串解析为坐标列表，并处理不足长度的情况
	 * @param value 包含偏移量值的字符串
	 * @param len 期望的列表长度
	 * @param last 最后一个值的默认值
	 * @return 解析后的偏移量列表
	 */
	private static List<Double> parseDeltas(String value,int len, double last){
		List<Double> pdx = new ArrayList<>();
		// If there are fewer values than len, copies of the last value pad the list and the final
		// slot gets last instead; with values 2 and 3, len 5 and last 4 the result is [2,3,3,3,4].
		if(YHHelp.isNotBlank(value)) {
			String[] px = YHHelp.splitExpanded(value);
			for(String item : px) {
				pdx.add(Double.parseDouble(item));
			}
			if(px.length < len) {
				Double dx  = Double.parseDouble(px[px.length -1]);
				for(int i = 0 ; i < (len-px.length) ; i++) {
					if(i == len-px.length -1) {
						pdx.add(last);
					}else {
						pdx.add(dx);
					}
				}
			}
		}else {
			// A blank value gives len zeros, which makes buildTextPositions estimate every width
			// itself.
			for(int i = 0 ; i < len ; i++) {
				pdx.add(0d);
			}
		}
		return pdx;
	}
	
	/**
	 * 坐标变换
	 * 应用变换矩阵对坐标点进行变换计算
	 * @param CTMarr 变换矩阵数组
	 * @param x 原始x坐标
	 * @param y 原始y坐标
	 * @return 变换后的坐标数组
	 */
	private static double[] transformPoint(double[] CTMarr,double x, double y) {
		double px = 0;
		double py = 0;
		if(null == CTMarr) {
			px = x;
			py = y;
		}else {
			// Affine transform with CTM [a b c d e f]: x' = a·x + c·y + e and y' = b·x + d·y + f;
			// CTM "2 0 0 2 5 5" maps (1,1) to (7,7).
			px = CTMarr[0]*x+CTMarr[2]*y+CTMarr[4];
			py = CTMarr[1]*x+CTMarr[3]*y+CTMarr[5];
		}
		return new double[] {px,py};
	}
	
	/**
	 * 解析坐标字符串
	 * 将空格分隔的坐标字符串解析为double数组
	 * @param str 坐标字符串
	 * @return 解析后的double数组
	 */
	public static double[] parseDoubles(String str) {
		// Null or blank gives null, which callers treat as having no CTM. Otherwise each
		// single-space-separated token must parse as a double.
		if(YHHelp.isNotBlank(str)) {
			return Arrays.stream(str.split(" ")).mapToDouble(Double::parseDouble).toArray();
		}
		return null;
	}
	
	/**
	 * 查找子字符串的所有位置
	 * 在目标字符串中查找子字符串的所有出现位置
	 * @param str 目标字符串
	 * @param subStr 子字符串
	 * @return 所有位置的索引列表
	 */
	public static List<Integer> indexesOf(String str, String subStr) throws Exception {  
		List<Integer> poses = new ArrayList<Integer>();;  
		int startIndex = 0;  
		int index;  
		while((index = str.indexOf(subStr, startIndex)) != -1) {  
			poses.add(index);  
			// Searching resumes one past each match, so overlapping matches count: "aaa" with "aa"
			// gives [0,1].
			startIndex = index +1;  
		}  
		return poses;  
	}
	
	/**
	 * 转换搜索结果
	 * 将搜索命中列表转换为标准的搜索结果对象
	 * @param hits 搜索命中列表
	 * @param pageIndex 页面索引
	 * @return 转换后的搜索结果
	 */
	public static SearchResult toSearchResult(List<SearchHit> hits,int pageIndex) {
		SearchResult result = new SearchResult();
		List<SearchResult.Result> resultList = new ArrayList<>();
		result.setPageIndex(pageIndex);
		result.setResultList(resultList);
		// Keeps hit order; an empty hits list yields a result whose list is empty but not null.
		for(SearchHit hit : hits) {
			SearchResult.Result r = new SearchResult.Result();
			r.setKeyword(hit.getKeyword());
			r.setBoundaryList(hit.getBoundaryList());
			resultList.add(r);
		}
		return result;
	}
}
