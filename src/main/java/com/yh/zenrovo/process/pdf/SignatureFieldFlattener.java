/*
 * Flattens every signature field in a document's AcroForm into page content. flatten calls
 * flattenSignatureFields, which gathers signature fields from the whole field tree and passes them
 * to PDAcroForm.flatten with appearances refreshed. close closes the wrapped document.
 */
package com.yh.zenrovo.process.pdf;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class SignatureFieldFlattener implements Closeable {

    private final PDDocument document;

    public SignatureFieldFlattener(PDDocument document) {
        this.document = document;
    }

    public void flatten() throws IOException {
        flattenSignatureFields();
    }

    public void flattenSignatureFields() throws IOException {
        // A document without a form leaves the list empty, so nothing is flattened.
        PDAcroForm form = document.getDocumentCatalog().getAcroForm(null);
        List<PDField> fields = new ArrayList<>();
        if (form != null) {
            Iterator<PDField> fieldIterator = form.getFieldTree().iterator();
            while (fieldIterator.hasNext()) {
                PDField field = fieldIterator.next();
                if (field instanceof PDSignatureField) {
                    fields.add(field);
                }
            }
        }
        // Flatten is called only when at least one signature field was found, which also keeps it
        // from running on a null form.
        if (!fields.isEmpty()) {
            form.flatten(fields, true);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the document the caller passed in.
        document.close();
    }
}
