/*
 * Copies a chosen set of pages from a source PDF into a new document. setPageNumbers must be
 * called with 1-based numbers before split. split stores the source, builds an output document
 * that carries the source's version, document info and viewer preferences, and imports the
 * requested pages in list order. Link targets and annotation page references that point into the
 * source are cleared on each imported page. The source document is not closed here.
 */
package com.yh.zenrovo.process.pdf;

import java.io.IOException;
import java.util.Iterator;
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

public class PdfPageExtractor {

    private PDDocument sourceDocument;
    private PDDocument outputDocument;
    private List<Integer> pageNumbers;

    /**
     * Null means the PDDocument default; it must be set before split to take effect.
     */
    private MemoryUsageSetting memoryUsageSetting = null;

    public MemoryUsageSetting getMemoryUsageSetting() {
        return memoryUsageSetting;
    }

    public void setMemoryUsageSetting(MemoryUsageSetting memoryUsageSetting) {
        this.memoryUsageSetting = memoryUsageSetting;
    }

    public PDDocument split(PDDocument document) throws IOException {
        sourceDocument = document;
        splitPages();
        return outputDocument;
    }


    private void splitPages() throws IOException {
        outputDocument = createOutputDocument();
        int totalPages = sourceDocument.getNumberOfPages();
        // Pages follow list order, and a repeated number imports that page again, so [3, 1] yields
        // source page 3 and then page 1.
        for (Integer pageNumber : pageNumbers) {
            // A number past the end throws with both counts, for example page 12 of a 10-page
            // source.
            if (pageNumber > totalPages) {
                throw new RuntimeException("拆分PDF文档失败，需要取得第【" + pageNumber + "】页，文档实际为【" + totalPages + "】页！");
            }
            importPage(sourceDocument.getPage(pageNumber - 1));
        }
    }


    protected PDDocument createOutputDocument() {
        PDDocument outputDocument = this.memoryUsageSetting == null ? new PDDocument() : new PDDocument(this.memoryUsageSetting);
        // Reads the source through getSourceDocument, which only works because split sets the
        // source before this runs.
        outputDocument.getDocument().setVersion(this.getSourceDocument().getVersion());
        outputDocument.setDocumentInformation(this.getSourceDocument().getDocumentInformation());
        outputDocument.getDocumentCatalog().setViewerPreferences(this.getSourceDocument().getDocumentCatalog().getViewerPreferences());
        return outputDocument;
    }


    protected void importPage(PDPage page) throws IOException {
        PDPage importedPage = this.getOutputDocument().importPage(page);
        // The imported page gets the source page's resources object, including anything it holds.
        importedPage.setResources(page.getResources());
        this.clearLinkDestinations(importedPage);
    }

    /**
     * Every annotation loses its page reference, and link annotations also lose the page of a
     * destination taken directly or from a GoTo action.
     */
    private void clearLinkDestinations(PDPage importedPage) throws IOException {
        List<PDAnnotation> annotations = importedPage.getAnnotations();
        Iterator<PDAnnotation> iterator = annotations.iterator();
        while (true) {
            while (iterator.hasNext()) {
                PDAnnotation annotation = iterator.next();
                PDDestination destination;
                if (annotation instanceof PDAnnotationLink) {
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    destination = link.getDestination();
                    // A link without its own destination may still point to a page through a GoTo
                    // action.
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

                // Runs for every annotation, not only for links.
                annotation.setPage(null);
            }

            return;
        }
    }

    protected final PDDocument getSourceDocument() {
        return this.sourceDocument;
    }

    protected final PDDocument getOutputDocument() {
        return this.outputDocument;
    }

    public void setPageNumbers(List<Integer> pageNumbers) {
        this.pageNumbers = pageNumbers;
    }
}
