package com.zalsavan.stubs.rag;

import com.zalsavan.rag.ContentExtractor;
import com.zalsavan.rag.DocumentBlock;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN ContentExtractor for plain text and Markdown, in place of the extractors of the
 * separate retrieval runtime module. It decodes UTF-8 and gives the structural blocks the chunker
 * reads: one {@code $text} block for TEXT; for MARKDOWN one block per heading (with
 * {@code headingLevel}) and one per run of lines under it, all with their source lines.
 */
public final class StandInTextExtractor implements ContentExtractor {

    @Override
    public Set<DocumentFormat> supportedFormats() {
        return Set.of(DocumentFormat.TEXT, DocumentFormat.MARKDOWN);
    }

    @Override
    public String version() {
        return "stand-in-1";
    }

    @Override
    public ExtractedDocument extract(DocumentInput input, ExtractionContext context) {
        String text = new String(input.bytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        String[] lines = text.split("\n", -1);
        List<DocumentBlock> blocks = new ArrayList<>();
        if (input.format() == DocumentFormat.TEXT) {
            blocks.add(new DocumentBlock(text, "$text", Map.of("lineStart", 1, "lineEnd", lines.length)));
        } else {
            int section = -1;
            int start = 0;
            for (int line = 0; line <= lines.length; line++) {
                boolean heading = line < lines.length && lines[line].matches("#{1,6}\\s+.+");
                if (line == lines.length || heading) {
                    String body = String.join("\n", List.of(lines).subList(start, line));
                    if (!body.isBlank()) {
                        blocks.add(new DocumentBlock(body, "$.sections[" + Math.max(section, 0) + "].text",
                                Map.of("lineStart", start + 1, "lineEnd", line)));
                    }
                    if (heading) {
                        int level = lines[line].indexOf(' ');
                        section++;
                        blocks.add(new DocumentBlock(lines[line].substring(level).strip(),
                                "$.sections[" + section + "].heading",
                                Map.of("lineStart", line + 1, "lineEnd", line + 1, "headingLevel", level)));
                    }
                    start = line + 1;
                }
            }
        }
        return new ExtractedDocument(input.id(), text, input.format(), input.mediaType(), input.source(),
                input.metadata(), blocks);
    }
}
