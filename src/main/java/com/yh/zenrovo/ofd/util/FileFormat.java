/*
 * Enumerates file-format names as type tags, most spelled as lowercase extensions such as pdf or
 * ofd.
 */
package com.yh.zenrovo.ofd.util;

import java.io.Serializable;

/**
 * 文件类型
 */
public enum FileFormat implements Serializable {
    docx,
    doc,
    ppt,
    pptx,
    xls,
    xlsx,
    pdf,
    html,
    htm,
    mhtml,
    mht,
    gif,
    ofd,
    png,
    jpg,
    tif,
    bmp,
    psd,
    image,
    tiff,
    wps,
    double_ofd,
    text,
}
