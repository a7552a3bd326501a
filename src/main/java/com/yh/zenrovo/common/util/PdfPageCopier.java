/*
 * Builds a new PDF document holding selected pages of a source document, in the order given.
 * Callers set 1-based page numbers, and optionally a memory setting, before calling copy. copy
 * stores the source, creates the target with the source's version, information dictionary and
 * viewer preferences, then imports each listed page. Link annotations on imported pages have their
 * page destinations and page references cleared.
 */
package com.yh.zenrovo.common.util;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

public class PdfPageCopier {

    private PDDocument sourceDocument;
    private PDDocument targetDocument;
    private List<Integer> pageNumbers;
    /**
     * When this is null the target is created with the plain PDDocument constructor.
     */
    private MemoryUsageSetting memoryUsageSetting = null;

    public MemoryUsageSetting getMemoryUsageSetting() {
        return memoryUsageSetting;
    }

    public void setMemoryUsageSetting(MemoryUsageSetting memoryUsageSetting) {
        this.memoryUsageSetting = memoryUsageSetting;
    }

    /**
     * setPageNumbers must be called first, or the loop in copyPages fails on a null list. Each
     * call builds a new target document, which the caller owns and must close. Both document
     * fields are replaced on every call, so one instance cannot serve concurrent copies.
     */
    public PDDocument copy(PDDocument src) throws IOException {
        sourceDocument = src;
        copyPages();
        return targetDocument;
    }

    private void copyPages() throws IOException {
        targetDocument = createTargetDocument();

        for(Integer pn : pageNumbers){
            // Page numbers are 1-based and converted to the 0-based index. For example, [3, 1]
            // copies page three and then page one. A duplicated number imports the page again, and
            // a number out of range fails.
            PDPage page = sourceDocument.getPage(pn - 1);
            copyPage(page);
        }
    }

    protected PDDocument createTargetDocument() {
        PDDocument doc = memoryUsageSetting==null? new PDDocument() : new PDDocument(memoryUsageSetting);

        // getSourceDocument is already set here because copy stores the source before calling
        // copyPages.
        doc.getDocument().setVersion(getSourceDocument().getVersion());
        doc.setDocumentInformation(getSourceDocument().getDocumentInformation());
        doc.getDocumentCatalog().setViewerPreferences(getSourceDocument().getDocumentCatalog().getViewerPreferences());

        return doc;
    }

    protected void copyPage(PDPage page) throws IOException {
        PDPage newPage = getTargetDocument().importPage(page);
        newPage.setResources(page.getResources());

        // Failures while stripping are swallowed; the page stays in the target with its
        // annotations handled only up to the failure.
        try{
            stripAnnotationPages(newPage);
        }catch (Exception ex){}
    }

    private void stripAnnotationPages(PDPage page) throws IOException {
        for(PDAnnotation annotation : page.getAnnotations()){
            if (annotation instanceof PDAnnotationLink) {
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                // The destination is taken from the link itself, or otherwise from a GoTo action
                // attached to it.
                PDDestination destination = link.getDestination();
                if (destination == null && link.getAction() != null) {
                    PDAction action = link.getAction();
                    if (action instanceof PDActionGoTo) {
                        destination = ((PDActionGoTo) action).getDestination();
                    }
                }
                if (destination instanceof PDPageDestination) {
                    ((PDPageDestination) destination).setPage(null);
                }
            }
            // Every annotation loses its page reference, whether or not it is a link.
            annotation.setPage(null);
        }
    }

    protected final PDDocument getSourceDocument() {
        return sourceDocument;
    }

    protected final PDDocument getTargetDocument() {
        return targetDocument;
    }

    /**
     * 需要拷贝的页码
     * @param pageNumbers  需要拷贝的页码列表
     */
    public void setPageNumbers(List<Integer> pageNumbers) {
        this.pageNumbers = pageNumbers;
    }
}
