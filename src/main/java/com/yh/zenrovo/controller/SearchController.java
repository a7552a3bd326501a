/*
 * Exposes POST /fs/search. It passes a document key u and search text k, plus the optional c, d,
 * v, s, st and p, to FileAccessService.searchDocument, then writes the returned XmlResult. Error
 * replies share one shape: the message goes into the text, the base class's encryptBody is
 * applied, and the status is 201 for blank input or a RuntimeException and 500 for other
 * exceptions.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.service.FileAccessService;
import com.yh.zenrovo.util.OfdImageUtil;
import com.yh.zenrovo.util.XmlResult;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("yhSearchController")
@RequestMapping("fs")
public class SearchController extends BaseController {
    private static final Logger LOG = LoggerFactory.getLogger(SearchController.class);
    @Autowired
    private FileAccessService fileAccessService;

    @PostMapping("/search")
    public void search(@RequestParam("u") String uuid, @RequestParam("k") String param,
                       @RequestParam(value = "c", required = false) String c,
                       @RequestParam(value = "d", required = false) String d,
                       @RequestParam(value = "v", required = false) String v,
                       @RequestParam(value = "s", required = false) String s,
                       @RequestParam(value = "st", required = false) String st,
                       @RequestParam(value = "p", required = false) String p,
                       HttpServletResponse response) {
        // The key goes through OfdImageUtil.restorePlusSigns before the blank check and the
        // lookup.
        uuid=OfdImageUtil.restorePlusSigns(uuid);
        XmlResult result=new XmlResult();
        if (StringUtils.isBlank(param)||StringUtils.isBlank(uuid)){
            result.setText("必要参数不可为空！");
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
            return;
        }
        try {
            // Argument order puts p before st, unlike the parameter list; a success result is
            // written as the service returns it, without encryptBody here.
            result=fileAccessService.searchDocument(uuid, param, c, d, v, s, p, st);
            writeXmlResponse(response, result, HttpStatus.OK);
        }catch (RuntimeException e){
            LOG.error("文件搜索异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
        }
        catch (Exception e){
            LOG.error("文件搜索异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
