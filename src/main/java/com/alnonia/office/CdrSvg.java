/*
 * Reads at most VIEW_LIMIT bytes of converter output and accepts them only if the text opens with
 * an svg root element. An optional BOM and XML declaration may come before it. The bytes are
 * returned unchanged.
 */
package com.alnonia.office;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class CdrSvg {
    static final int VIEW_LIMIT = 30 * 1024 * 1024;
    static final int EDIT_LIMIT = 6 * 1024 * 1024;

    private CdrSvg() {
    }

    static byte[] preview(InputStream stream) throws IOException {
        byte[] bytes = NativePreview.limited(stream, VIEW_LIMIT);
        // Only the first 8,192 bytes are decoded. A multibyte character cut at that edge becomes a
        // replacement character at the end, which the prefix checks never reach.
        String header = new String(
                bytes, 0, Math.min(bytes.length, 8192), StandardCharsets.UTF_8
        ).trim();
        // trim() does not strip U+FEFF because it is above the space character, so the BOM is
        // removed here.
        if (header.startsWith("\uFEFF")) {
            header = header.substring(1).trim();
        }
        // Only the XML declaration is skipped; a comment or DOCTYPE before the root makes the
        // check fail.
        if (header.startsWith("<?xml")) {
            int declarationEnd = header.indexOf("?>");
            if (declarationEnd >= 0) {
                header = header.substring(declarationEnd + 2).trim();
            }
        }
        // The fifth character must end the tag name, so "<svg>", "<svg/" and "<svg xmlns=…" pass,
        // while "<svgx" and a bare "<svg" are refused.
        if (!header.startsWith("<svg") || header.length() < 5 || (
                !Character.isWhitespace(header.charAt(4)) &&
                        header.charAt(4) != '>' &&
                        header.charAt(4) != '/'
        )) {
            throw new IOException("Hasil pembaca CDR bukan gambar SVG yang didukung.");
        }
        return bytes;
    }
}
