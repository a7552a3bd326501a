/*
 * Holds the response helpers shared by the controllers. encryptBody replaces a result's text with
 * its AES Base64 form and records the plaintext length. writeXmlResponse serialises the result as
 * a single XML element named yh.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.OfdXmlFactory;
import com.yh.zenrovo.util.XmlResult;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class BaseController {

  private static final Logger logger = LoggerFactory.getLogger(BaseController.class);

  /**
   * 加密body
   *
   * @param xmlResult
   */
  protected void encryptBody(XmlResult xmlResult) {
    if (null == xmlResult || StringUtils.isBlank(xmlResult.getText())) {
      return;
    }
    // The length is the plaintext byte count in the platform default charset, taken before
    // encryption; the text ok gives 2. If encryption throws, the length is already set and the
    // text stays as it was.
    xmlResult.setFileLength(xmlResult.getText().getBytes().length + "");
    try {
      xmlResult.setText(AESUtil.encryptToBase64(xmlResult.getText(), "CHANGE_ME_AESKEY"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void writeXmlResponse(HttpServletResponse response, XmlResult xmlResult, HttpStatus httpStatus) {
    // Status and content type are set before the writer is obtained, while headers can still
    // change. File length becomes attribute l, fk becomes attribute c and text becomes the element
    // body; any null field is left out.
    response.setStatus(httpStatus.value());
    response.setContentType("application/xml");
    Element root = OfdXmlFactory.createElement("yh", false);
    if (null != xmlResult.getFileLength()) {
      root.addAttribute("l", xmlResult.getFileLength());
    }
    if (null != xmlResult.getFk()) {
      root.addAttribute("c", xmlResult.getFk());
    }
    if (null != xmlResult.getText()) {
      root.setText(xmlResult.getText());
    }
    PrintWriter write = null;
    try {
      write = response.getWriter();
      write.write(root.asXML());
      write.flush();
    } catch (IOException e) {
      logger.error("响应xml数据异常");
    }
  }

}
