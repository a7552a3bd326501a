/*
 * Rewrites id and reference attributes in every descendant of an element, depth first, using a
 * lookup table that the code also updates. An unmapped attribute other than "ID" aborts with a
 * RuntimeException.
 */
package com.yh.zenrovo.util;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class IdRemapper {

	public static String[] REF_ATTRIBUTES = { "ID", "PageID", "ResourceID", "RefID", "PageRef", "TemplateID",
			"ColorSpace", "Font" };

	public static void remapIds(Map<String, String> idsMap, Element root) {
		List<Element> elements = root.elements();
		for (Element element : elements) {
			for (String refAttName : REF_ATTRIBUTES) {
				String attValue = element.attributeValue(refAttName);
				if (null != attValue) {
					String remappedId = idsMap.get(attValue);
					if (null == remappedId) {
						if (refAttName.equals("ID")) {
							// unmapped own ID: allocate the next free id
							Integer maxUnitID = Integer.valueOf(idsMap.get("MaxUnitID"));
							// With MaxUnitID "10", the element gets ID "11" and the counter
							// becomes "11". If the counter is missing, Integer.valueOf throws.
							remappedId = String.valueOf(++maxUnitID);
							idsMap.put("MaxUnitID", remappedId);
						} else {
							throw new RuntimeException(
									"id合并异常，元素[" + root.getName() + "]下的元素[" + element.getName() + "]中包含[" + refAttName + "]属性，但是未从idsMap中获取到引用id，请检查！");
						}
					}
					element.addAttribute(refAttName, remappedId);
				}
			}
			if (null != element.elements()) {
				remapIds(idsMap, element);
			}
		}
	}
}
