/*
 * Reads an OFD package straight from its zip file. Call open first; loadDocuments then parses
 * OFD.xml and builds one OFDDocModel per document from its Document.xml, resource files and
 * optional Signatures file. Resources from all of a document's resource files are merged into that
 * model's ID-keyed maps.
 */
package com.yh.zenrovo.process.ofd.reader;

import com.yh.zenrovo.common.ofd.xml.JaxbUtil;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.OFD;
import com.yh.zenrovo.ofdspec.Res;
import com.yh.zenrovo.ofdspec.Signatures;
import com.yh.zenrovo.process.ofd.model.doc.OFDDocModel;
import com.yh.zenrovo.util.YHHelp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * 直接从OFD压缩包中读取文档结构与资源，不解压
 */
public class OfdZipDocumentLoader {

    private ZipFile zipFile;

    public void open(File file) throws IOException {
        this.zipFile = new ZipFile(file);
    }

    /**
     * 读取包内全部文档
     */
    public List<OFDDocModel> loadDocuments() throws IOException {
        List<OFDDocModel> models = new ArrayList<>();
        // OFD.xml is looked up only at the zip root.
        OFD ofd = JaxbUtil.unmarshalStream(zipFile.getInputStream(zipFile.getEntry("OFD.xml")), OFD.class);
        for (OFD.DocBody docBody : ofd.getDocBody()) {
            String docRoot = YHHelp.stripLeadingSlash(docBody.getDocRoot());
            // Each model shares the open zip, so models should be read before close is called.
            OFDDocModel model = new OFDDocModel(zipFile);
            model.setDocRoot(docRoot);
            // Example: Doc_0/Document.xml gives the prefix Doc_0/.
            model.setPrefix(docRoot.substring(0, docRoot.lastIndexOf('/') + 1));
            Document document = model.readEntry(Document.class, docRoot);
            model.setDocument(document);
            if (null != document.getCommonData()) {
                for (String loc : document.getCommonData().getPublicRes()) {
                    Res res = model.readEntry(Res.class, YHHelp.resolvePath(loc, docRoot));
                    // Only the first resource file is stored on the model, but the resources of
                    // every listed file are still collected.
                    if (null == model.getPublicRes()) {
                        model.setPublicRes(res);
                    }
                    // Public resources are collected before document resources, so a document
                    // resource that reuses an ID replaces the public entry.
                    collectResources(res, model);
                }
                for (String loc : document.getCommonData().getDocumentRes()) {
                    Res res = model.readEntry(Res.class, YHHelp.resolvePath(loc, docRoot));
                    if (null == model.getDocumentRes()) {
                        model.setDocumentRes(res);
                    }
                    collectResources(res, model);
                }
            }
            // The Signatures path is taken from the package root, unlike resource locations, which
            // resolve against Document.xml.
            if (null != docBody.getSignatures()) {
                model.setSignaturesPath(YHHelp.stripLeadingSlash(docBody.getSignatures()));
                model.setSignatures(model.readEntry(Signatures.class, model.getSignaturesPath()));
            }
            models.add(model);
        }
        return models;
    }

    private void collectResources(Res res, OFDDocModel model) {
        if (null == res) {
            return;
        }
        // Colour spaces are not collected. Within one file, a repeated ID keeps the last entry.
        for (Object child : res.getChildren()) {
            if (child instanceof Res.Fonts) {
                ((Res.Fonts) child).getFont().forEach(f -> model.getFonts().put(f.getID(), f));
            } else if (child instanceof Res.DrawParams) {
                ((Res.DrawParams) child).getDrawParam().forEach(d -> model.getDrawParamMap().put(d.getID(), d));
            } else if (child instanceof Res.MultiMedias) {
                ((Res.MultiMedias) child).getMultiMedia().forEach(m -> model.getMultiMedias().put(m.getID(), m));
            } else if (child instanceof Res.CompositeGraphicUnits) {
                ((Res.CompositeGraphicUnits) child).getCompositeGraphicUnit()
                        .forEach(c -> model.getCompositeGraphicUnitMap().put(c.getID(), c));
            }
        }
    }

    public void close() throws IOException {
        // Does nothing if open was never called.
        if (null != zipFile) {
            zipFile.close();
        }
    }
}
