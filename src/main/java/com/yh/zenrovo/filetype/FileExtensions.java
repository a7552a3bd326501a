/*
 * Defines lower-case file extension strings without the leading dot, integer source-kind codes,
 * tag names, and String arrays that group extensions by import or export use and by application
 * family. The kind codes run from 0 to 8, and the last one doubles as the count. Several
 * extensions belong to more than one array, and some belong to none, so callers that test
 * membership get a different answer from each array. The arrays are final references, but Java
 * still lets their elements be overwritten.
 */
package com.yh.zenrovo.filetype;

/**
 * 文件扩展名/后缀名常量
 */
//扩展常量均小写
public class FileExtensions {
    //源文件分类:["none", "writer", "sheet", "slide", "viewer", "image", "pdf", "font", "max"]
    public final static int KIND_NONE = 0;
    /**
     * The codes follow the order of the list in the comment above: none is 0, writer 1, sheet 2,
     * slide 3, viewer 4, image 5, pdf 6 and font 7.
     */
    public final static int KIND_WRITER = 1;
    public final static int KIND_SHEET = 2;
    public final static int KIND_SLIDE = 3;
    public final static int KIND_VIEWER = 4;
    public final static int KIND_IMAGE = 5;
    public final static int KIND_PDF = 6;
    public final static int KIND_FONT = 7;
    public final static int KIND_MAX = 8;
    /**
     * Equals 8, one more than KIND_FONT (7), so it works as the length of an array indexed by kind
     * codes 0 to 7.
     */
    public final static int KIND_COUNT = KIND_MAX;

    //EIO
    public final static String HTML_EXT = "html"; //HTML文件的扩展名
    /**
     * The EIO extension belongs to SUPPORTED_IMPORT_EXTS, DOC_IMPORT_EXTS, PPT_IMPORT_EXTS,
     * ALL_OFFICE_EXTS, EIO_VIEW_EXTS and IMAGE_EXPORT_EXTS.
     */
    public final static String EIO_EXT = "eio"; //EIO文件的扩展名

    //OFFICE
    public final static String DOC_EXT = "doc"; //Office Word 文档扩展名
    public final static String DOCX_EXT = "docx"; //Office Word 文档扩展名(新版本)
    public final static String XLS_EXT = "xls"; //Office Excel 扩展名
    public final static String XLSX_EXT = "xlsx"; //Office Excel 扩展名(新版本)
    public final static String PPT_EXT = "ppt"; //Office PowerPoint 扩展名
    /**
     * pptx is listed in ALL_OFFICE_EXTS and PPT_EXTS, but not in PPT_IMPORT_EXTS or SLIDE_EXTS,
     * which hold only ppt-family and pot entries.
     */
    public final static String PPTX_EXT = "pptx";
    public final static String HTM_EXT = "htm";
    public final static String RTF_EXT = "rtf";
    public final static String WPS_EXT = "wps";
    public final static String TXT_EXT = "txt";
    /**
     * CSV_ALT_EXT below holds the same string. EXCEL_EXTS uses that constant, while SHEET_EXTS,
     * SUPPORTED_IMPORT_EXTS and ALL_OFFICE_EXTS use this one, so a check by string equality
     * matches either way.
     */
    public final static String CSV_EXT = "csv";
    // ---------------------------------- UOF 模式相关扩展
    public final static String UOF_EXT = "uof";
    /**
     * No extension array includes ofd, so a lookup against any group here does not match OFD
     * files.
     */
    public final static String OFD_EXT = "ofd"; //OFD 文件扩展名
    public final static String XML_EXT = "xml";
    public final static String EIT_EXT = "eit";
    public final static String DOT_EXT = "dot";
    public final static String DOTX_EXT = "dotx";
    public final static String XLT_EXT = "xlt";
    public final static String XLTX_EXT = "xltx";
    public final static String POT_EXT = "pot";
    public final static String POTX_EXT = "potx";
    public final static String DBF_EXT = "dbf";
    public final static String DB_EXT = "db";
    public final static String EIW_EXT = "eiw";
    public final static String SWF_EXT = "swf";
    public final static String MHT_EXT = "mht";
    public final static String PPS_EXT = "pps";
    public final static String PPTM_EXT = "pptm";
    public final static String PPSX_EXT = "ppsx";

    // ---------------------------------- pdf 模式相关扩展
    public final static String PDF_EXT = "pdf";

    // ---------------------------------- picture 模式相关扩展
    public final static String JPG_EXT = "jpg";
    /**
     * The arrays list only JPG_EXT, so a name ending in jpeg does not match IMAGE_EXTS or the
     * import and export groups unless the caller maps it to jpg first.
     */
    public final static String JPEG_EXT = "jpeg";
    public final static String PNG_EXT = "png";
    public final static String JB2_EXT = "jb2";
    public final static String JPX_EXT = "jpx";
    public final static String BMP_EXT = "bmp";
    public final static String TIFF_EXT = "tiff";
    /**
     * Like jpeg, tif is in no array, because the groups carry only the four-letter tiff.
     */
    public final static String TIF_EXT = "tif";
    public final static String GIF_EXT = "gif";

    // ---------------------------------- csv 模式相关扩展
    public final static String CSV_ALT_EXT = "csv";

    public final static String SEP_EXT = "sep";

    // ---------------------------------- 常用标签

    /**
     * 全部标签
     */
    public final static String ALL_TAG = "all";
    /**
     * 微软 Office 标签
     */
    public final static String OFFICE_TAG = "office";

    /**
     * 字节标签
     */
    public final static String BYTE_TAG = "byte";

    /**
     * 图片标签
     */
    public final static String PIC_TAG = "pic";

    //=============================CEB===============
    public final static String CEB_EXT = "ceb";

    /**
     * None of the media and 3D extensions below belongs to any array.
     */
    public final static String MP3_EXT = "mp3";
    public final static String MP4_EXT = "mp4";
    public final static String DAE_EXT = "dae";

    //-----------------------------InDesign 等设计文件------------
	public final static String INDD_EXT = "indd";
	/**
	 * These three are grouped in INDESIGN_EXTS, while cdr, ai and psd below are in no array.
	 */
	public final static String INDT_EXT = "indt";
	public final static String IDML_EXT = "idml";
	public final static String CDR_EXT = "cdr";
	public final static String AI_EXT = "ai";
	public final static String PSD_EXT = "psd";

    //-----------------------------CAD 相关------------
	public final static String CAD_EXT = "cad";
	/**
	 * CAD_EXTS holds dwg, dwt and dxf only, so the plain cad extension is not part of that group.
	 */
	public final static String DWG_EXT = "dwg";
	public final static String DWT_EXT = "dwt";
	public final static String DXF_EXT = "dxf";


    //====================
    public final static String EPUB_EXT = "epub";
    /**
     * Like EPUB_EXT above, this is not part of any array.
     */
    public final static String SVG_EXT = "svg";

    // ---------------------------------- 扩展名集合
    public static final String[]
            SUPPORTED_IMPORT_EXTS = {HTML_EXT, XLS_EXT, UOF_EXT, XML_EXT, HTM_EXT, PDF_EXT, EIT_EXT, XLT_EXT, DBF_EXT, TXT_EXT, CSV_EXT,
            EIO_EXT},
            DOC_IMPORT_EXTS = {DOC_EXT, UOF_EXT, XML_EXT, PDF_EXT, RTF_EXT, HTM_EXT, HTML_EXT, EIT_EXT, DOT_EXT, TXT_EXT, JPG_EXT, PNG_EXT, BMP_EXT, TIFF_EXT,
            EIO_EXT }, //Word相关文件的扩展名集合
            PPT_IMPORT_EXTS = {PPT_EXT, UOF_EXT, XML_EXT, HTM_EXT, HTML_EXT, EIT_EXT, POT_EXT, JPG_EXT, PNG_EXT, BMP_EXT, TIFF_EXT,
            EIO_EXT}, //Ppt相关文件的扩展名集合
            ALL_OFFICE_EXTS = {EIO_EXT, DOC_EXT, DOCX_EXT, XLS_EXT, XLSX_EXT, PPT_EXT, PPTX_EXT, HTM_EXT, HTML_EXT, RTF_EXT, TXT_EXT, CSV_EXT, UOF_EXT, XML_EXT, EIT_EXT, DOT_EXT, DOTX_EXT, XLT_EXT, XLTX_EXT, POT_EXT, POTX_EXT,
            DBF_EXT, DB_EXT, EIW_EXT, MHT_EXT, PPS_EXT, PPTM_EXT, PPSX_EXT },
            WORD_EXTS = { DOC_EXT, DOCX_EXT, DOT_EXT, DOTX_EXT, RTF_EXT },
            EXCEL_EXTS = { XLS_EXT, XLT_EXT, CSV_ALT_EXT, XLSX_EXT, XLTX_EXT, DBF_EXT, },
            PPT_EXTS = { PPT_EXT, POT_EXT, PPTX_EXT, POTX_EXT, },
            TEXT_EXTS = { XML_EXT, TXT_EXT, },
            EIO_VIEW_EXTS = {EIO_EXT, EIT_EXT, EIW_EXT, UOF_EXT, HTM_EXT, HTML_EXT},
            WRITER_EXTS = {TXT_EXT, RTF_EXT, DOC_EXT, DOT_EXT, },
            SHEET_EXTS = {TXT_EXT, XLS_EXT, XLT_EXT, CSV_EXT, DBF_EXT, },
            SLIDE_EXTS = {PPT_EXT, POT_EXT, },
            IMAGE_EXPORT_EXTS = {UOF_EXT, XML_EXT, PDF_EXT, EIT_EXT, EIO_EXT, JPG_EXT, PNG_EXT, BMP_EXT, TIFF_EXT,HTM_EXT, HTML_EXT },
            IMAGE_EXTS = {JPG_EXT, PNG_EXT, BMP_EXT, GIF_EXT, TIFF_EXT,},
            INDESIGN_EXTS = {INDD_EXT, INDT_EXT, IDML_EXT},
            CAD_EXTS = {DWG_EXT, DWT_EXT, DXF_EXT};
    /**
     * Font file extensions are declared after the arrays, and none of them appears in any group.
     */
    public static final String PFB_EXT = "pfb";
    public static final String TTF_EXT = "ttf";
    public static final String OTF_EXT = "otf";
    public static final String CFF_EXT = "cff";
    public static final String DOUBLE_OFD_TAG="double_ofd";
    public static final String TEXT_TAG="text";

}
