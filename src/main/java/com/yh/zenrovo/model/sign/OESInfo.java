/*
 * Serializable Lombok data class wrapping a single string field.
 */
package com.yh.zenrovo.model.sign;

import java.io.Serializable;

import lombok.Data;

@Data
public class OESInfo implements Serializable {
    private static final long serialVersionUID = 8135294910963420768L;
    private String p;
}
