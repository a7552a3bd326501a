/*
 * Pairs an input of any type with its suffix; Lombok supplies accessors and a constructor taking
 * both fields.
 */
package com.yh.zenrovo.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class InputFileModel {

	private Object input;
	
	/**
	 * 文件格式后缀
	 */
	private String suffix;
	
}
