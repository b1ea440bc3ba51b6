/*
 * Turns uploaded file bytes into plain text and splits long text into overlapping chunks. parse
 * chooses a reader from the filename extension: .docx goes through Apache POI and .pdf through
 * PDFBox, both reached only by reflection, so neither library is needed at compile time. Any other
 * file, and any parse error, is decoded as UTF-8. DOCX output gets one placeholder line per
 * embedded picture. needsChunking and splitIntoChunks use the same CHUNK_SIZE, so text for which
 * needsChunking returns false always comes back as a single chunk.
 */
package kd.bos.designer.ai.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Document parsing service: extracts text, image placeholders, and handles chunking for long docs.
 * Uses reflection to call POI/PDFBox.
 */
public class DocumentParseService {

    private static final Logger LOG = Logger.getLogger(DocumentParseService.class.getName());
    /** Max chars per chunk for long document processing */
    private static final int CHUNK_SIZE = 35000;
    /** Overlap between chunks to preserve context */
    private static final int CHUNK_OVERLAP = 3000;
    /** Max number of chunks to process */
    private static final int MAX_CHUNKS = 5;

    public static class ParseResult {
        private final String text;
        private final int imageCount;
        private final String filename;

        /**
         * imageCount is the number of DOCX pictures; it is 0 for PDF, plain text and fallback
         * results.
         */
        public ParseResult(String text, int imageCount, String filename) {
            this.text = text;
            this.imageCount = imageCount;
            this.filename = filename;
        }

        public String getText() { return text; }
        public int getImageCount() { return imageCount; }
        public String getFilename() { return filename; }
    }

    /**
     * Parse a document file into text, inserting image placeholders.
     *
     * @param fileBytes raw file bytes
     * @param filename  original filename (used to decide parser)
     * @return ParseResult with extracted text and image count
     */
    public ParseResult parse(byte[] fileBytes, String filename) {
        // A null filename becomes "document", which has no known extension and is read as UTF-8
        // text. Extension matching ignores case, so "Spec.DOCX" takes the DOCX path.
        if (filename == null) filename = "document";
        String lower = filename.toLowerCase();
        try {
            if (lower.endsWith(".docx")) {
                return parseDocx(fileBytes, filename);
            } else if (lower.endsWith(".pdf")) {
                return parsePdf(fileBytes, filename);
            } else {
                // Default: treat as plain text
                String text = new String(fileBytes, java.nio.charset.StandardCharsets.UTF_8);
                return new ParseResult(text, 0, filename);
            }
        } catch (Exception e) {
            // Any exception from either reader ends up here, including a missing library class;
            // the same bytes are then returned as UTF-8 text with an image count of 0.
            LOG.log(Level.WARNING, "Document parse failed, falling back to UTF-8 text", e);
            // Fallback: try raw text
            return new ParseResult(new String(fileBytes, java.nio.charset.StandardCharsets.UTF_8), 0, filename);
        }
    }

    /**
     * Parse DOCX using reflection.
     */
    private ParseResult parseDocx(byte[] fileBytes, String filename) throws Exception {
        Class<?> xwpfDocClass = Class.forName("org.apache.poi.xwpf.usermodel.XWPFDocument");
        Object doc = xwpfDocClass.getConstructor(java.io.InputStream.class)
                .newInstance(new java.io.ByteArrayInputStream(fileBytes));

        StringBuilder sb = new StringBuilder();
        int imageCount = 0;

        // Count pictures
        try {
            List<?> pictures = (List<?>) xwpfDocClass.getMethod("getAllPictures").invoke(doc);
            // Counts every picture in the document package, not only those placed in paragraphs;
            // if counting fails, the count stays 0 and parsing continues.
            imageCount = pictures.size();
        } catch (Exception e) {
            LOG.warning("Failed to count images in docx: " + e.getMessage());
        }

        // Extract paragraphs
        List<?> paragraphs = (List<?>) xwpfDocClass.getMethod("getParagraphs").invoke(doc);
        for (Object para : paragraphs) {
            String text = (String) para.getClass().getMethod("getText").invoke(para);
            // Blank paragraphs are dropped, and each kept paragraph ends with one newline.
            if (text != null && !text.trim().isEmpty()) {
                sb.append(text).append("\n");
            }
        }

        // Insert image placeholders
        if (imageCount > 0) {
            sb.append("\n");
            // Placeholders are numbered from 1 and added after all the text, not at the pictures'
            // positions; two pictures, for example, add an Image#1 line and an Image#2 line.
            for (int i = 1; i <= imageCount; i++) {
                sb.append(String.format("[IMAGE_PENDING: Image#%d, please describe the fields/process information in this image]\n", i));
            }
        }

        xwpfDocClass.getMethod("close").invoke(doc);
        return new ParseResult(sb.toString(), imageCount, filename);
    }

    /**
     * Parse PDF using reflection.
     */
    private ParseResult parsePdf(byte[] fileBytes, String filename) throws Exception {
        Class<?> loaderClass = Class.forName("org.apache.pdfbox.Loader");
        // loadPDF is static, so invoke is given a null target.
        Object doc = loaderClass.getMethod("loadPDF", byte[].class).invoke(null, (Object) fileBytes);

        String text;
        try {
            Class<?> stripperClass = Class.forName("org.apache.pdfbox.text.PDFTextStripper");
            Object stripper = stripperClass.getConstructor().newInstance();
            // getText is looked up by its declared parameter type, so findPDDocumentClass maps the
            // loaded object to PDDocument instead of using its runtime class directly.
            text = (String) stripperClass.getMethod("getText",
                    doc.getClass().getSuperclass() != null ? findPDDocumentClass(doc) : doc.getClass())
                    .invoke(stripper, doc);
        } finally {
            doc.getClass().getMethod("close").invoke(doc);
        }
        // PDF image count is not extracted; set 0
        return new ParseResult(text, 0, filename);
    }

    /**
     * Returns PDDocument when the object is an instance of it, and otherwise the object's own
     * class; if PDDocument is not on the classpath, the miss is logged and the runtime class is
     * returned.
     */
    private Class<?> findPDDocumentClass(Object doc) {
        try {
            Class<?> pdDocClass = Class.forName("org.apache.pdfbox.pdmodel.PDDocument");
            if (pdDocClass.isInstance(doc)) return pdDocClass;
        } catch (ClassNotFoundException e) {
            LOG.warning("Class not found on classpath: " + e.getMessage());
        }
        return doc.getClass();
    }

    /**
     * Split text into chunks for long document processing.
     * Max 5 chunks, ~35000 chars each, 3000 char overlap.
     */
    public List<String> splitIntoChunks(String text) {
        List<String> chunks = new ArrayList<String>();
        // Text of up to CHUNK_SIZE chars, empty text included, is returned unchanged as the only
        // chunk.
        if (text.length() <= CHUNK_SIZE) {
            chunks.add(text);
            return chunks;
        }

        int start = 0;
        // At most MAX_CHUNKS chunks are made, and each step moves forward by at most 32000 chars,
        // so text past at most 163000 chars is left out of every chunk.
        while (start < text.length() && chunks.size() < MAX_CHUNKS) {
            int end = Math.min(start + CHUNK_SIZE, text.length());
            if (end < text.length()) {
                // Try to break at paragraph boundary
                int searchFrom = Math.max(start + CHUNK_SIZE - 2000, start);
                int boundary = text.lastIndexOf("\n\n", end);
                if (boundary > searchFrom) {
                    end = boundary + 2;
                } else {
                    // Try single newline
                    boundary = text.lastIndexOf("\n", end);
                    if (boundary > searchFrom) {
                        end = boundary + 1;
                    }
                }
            }
            chunks.add(text.substring(start, end));
            if (end >= text.length()) {
                break;
            }
            // The next chunk starts CHUNK_OVERLAP chars before the cut, so neighbouring chunks
            // share 3000 chars; a cut at 34002, for example, starts the next chunk at 31002.
            start = end - CHUNK_OVERLAP;
            if (start < 0) start = 0;
        }
        return chunks;
    }

    /**
     * Check if the text needs chunking.
     */
    public boolean needsChunking(String text) {
        return text.length() > CHUNK_SIZE;
    }
}
