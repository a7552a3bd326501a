/*
 * Page size values and an image path; null fields are left out of JSON output.
 */
package com.yh.zenrovo.model.watermark;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.nio.file.Path;

import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class ImageInfo {

    private Double pageWidth;
    private Double pageHeight;
    private Double pageWidthPx;
    private Double pageHeightPx;
    private Path imagePath;

}
