/*
 * Exposes endpoints under /fs for seal and signature work. They list seal types and seals, start a
 * signing task and poll its progress, check whether a file is encrypted, verify signatures and
 * read one signature's details. Most handlers normalize u with OfdImageUtil.restorePlusSigns,
 * reject blank required inputs, then delegate to FileAccessService or SignatureValidatorService
 * and write the XmlResult with 200. Their error replies put the message into the text and apply
 * encryptBody, with 201 for validation failures and RuntimeException and 500 for other exceptions.
 * isEncrypted and signProgress vary this shape.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.model.sign.SignInfo;
import com.yh.zenrovo.service.FileAccessService;
import com.yh.zenrovo.service.SignatureService;
import com.yh.zenrovo.service.SignatureValidatorService;
import com.yh.zenrovo.util.OfdImageUtil;
import com.yh.zenrovo.util.XmlResult;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("yhSignatureController")
@RequestMapping("/fs")
public class SignatureController extends BaseController {
    private static final Logger LOG = LoggerFactory.getLogger(SignatureController.class);
    @Autowired
    private SignatureService signatureService;
    @Autowired
    private FileAccessService fileAccessService;
    @Autowired
    private SignatureValidatorService signatureValidatorService;

    @RequestMapping(value = "/oesList", method = RequestMethod.POST)
    public void listOes(@RequestParam("u") String uuid, @RequestParam("c") String c, HttpServletResponse response){
        uuid=OfdImageUtil.restorePlusSigns(uuid);
        XmlResult result=new XmlResult();
        if (StringUtils.isBlank(uuid)){
            result.setText("必要参数不可为空！");
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
            return;
        }
        try {
            result=fileAccessService.listOesInfo(uuid, c);
            writeXmlResponse(response,result, HttpStatus.OK);
        }catch (RuntimeException e){
            LOG.error("签章类型获取异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
        }catch (Exception e){
            LOG.error("签章类型获取异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/sealList", method = RequestMethod.POST)
    public void listSeals(@RequestParam("u") String uuid, @RequestParam("sp") String signParam, @RequestParam("c") String c, HttpServletResponse response){
        uuid=OfdImageUtil.restorePlusSigns(uuid);
        XmlResult result=new XmlResult();
        if (StringUtils.isBlank(uuid)){
            result.setText("必要参数不可为空！");
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
            return;
        }
        try {
            result=fileAccessService.listSignInfo(uuid, signParam, c);
            writeXmlResponse(response, result, HttpStatus.OK);
        }catch (RuntimeException e){
            LOG.error("签章列表获取异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
        }catch (Exception e){
            LOG.error("签章列表获取异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/signSeal",method = RequestMethod.POST)
    public void signSeal(SignInfo param,HttpServletResponse response){
        XmlResult result=new XmlResult();
        if (null==param||!param.validParams()){
            result.setText("必要参数不可为空！");
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
            return;
        }
        try {
            result=fileAccessService.startSignTask(param);
            writeXmlResponse(response, result, HttpStatus.OK);
        }catch (RuntimeException e){
            LOG.error("签章列表获取异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
        }catch (Exception e){
            LOG.error("签章列表获取异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/signProgress", method = RequestMethod.POST)
    public void signProgress(@RequestParam("u") String uuid, @RequestParam("t") String taskId, HttpServletResponse response){
        uuid=OfdImageUtil.restorePlusSigns(uuid);
        XmlResult result=new XmlResult();
        if (StringUtils.isBlank(uuid) || StringUtils.isBlank(taskId)){
            result.setText("必要参数不可为空！");
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
            return;
        }
        try {
            result=fileAccessService.getSignProgress(uuid, taskId);
            writeXmlResponse(response, result, HttpStatus.OK);
        }catch (RuntimeException e){
            LOG.error("签章进度查询异常", e);
            e.printStackTrace();
            // On an exception the text is the ERROR progress status value turned into a string,
            // not the message, so a poller gets a status code back.
            result.setText((AppConstants.ProgressStatus.ERROR.getValue())+"");
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
        }catch (Exception e){
            LOG.error("签章进度查询异常", e);
            e.printStackTrace();
            result.setText((AppConstants.ProgressStatus.ERROR.getValue()+""));
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/isEncrypted", method = RequestMethod.POST)
    public void isEncrypted(@RequestParam(value = "c", required = false) String c, @RequestParam("f") String f, HttpServletResponse response) throws Exception {
        XmlResult result=new XmlResult();
        if (StringUtils.isBlank(f)){
            result.setFileLength("");
            writeXmlResponse(response, result, HttpStatus.OK);
            return;
        }
        try {
            result=fileAccessService.isEncrypted(f, c);
            writeXmlResponse(response,result, HttpStatus.OK);
        }catch (RuntimeException e){
            LOG.error("文件校验异常", e);
            e.printStackTrace();
            result.setFileLength("");
            writeXmlResponse(response, result, HttpStatus.CREATED);
        }catch (Exception e){
            LOG.error("文件校验异常", e);
            e.printStackTrace();
            result.setFileLength("");
            writeXmlResponse(response, result, HttpStatus.CREATED);
        }
    }

    @RequestMapping("/verifySign")
    public void verifySign(@RequestParam("u") String uuid, @RequestParam(value = "d", required = false) String d, @RequestParam(value = "i", required = false) String i, @RequestParam(value = "c", required = false) String c, HttpServletResponse response) {
        uuid=OfdImageUtil.restorePlusSigns(uuid);
        XmlResult result=new XmlResult();
        if (StringUtils.isBlank(uuid)){
            result.setText("必要参数不可为空！");
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
            return;
        }
        try {
            result=signatureValidatorService.validate(uuid, i, c);
            writeXmlResponse(response, result, HttpStatus.OK);
        }catch (RuntimeException e){
            LOG.error("校验签章异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
        }catch (Exception e){
            LOG.error("校验签章异常", e);
            e.printStackTrace();
            result.setText(e.getMessage());
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping("/getSignInfo")
    public void getSignInfo(@RequestParam("u") String uuid, @RequestParam("i") String i, @RequestParam(value = "c", required = false) String c, HttpServletResponse response) {
        uuid=OfdImageUtil.restorePlusSigns(uuid);
        XmlResult result=new XmlResult();
        if (StringUtils.isBlank(i)||StringUtils.isBlank(uuid)){
            result.setText("必要参数不可为空！");
            encryptBody(result);
            writeXmlResponse(response, result, HttpStatus.CREATED);
            return;
        }
        try {
            result=fileAccessService.getSignInfo(uuid, i, c);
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
