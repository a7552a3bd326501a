/*
 * Serializable pair of int flags; Lombok's @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.yh.zenrovo.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class DelTechModel implements Serializable{

	/**
	 * 删除所有OFD相关数据的标识
	 */
	private int all;
	
	/**
	 * 删除签章相关数据的标识
	 */
	private int signature;
	
}
