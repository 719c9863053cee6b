package com.zalsavan.tools.utility;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * STAND-IN for the ENCODING_TOOLS pack of the framework's separate tools artifact, which cannot be had here:
 * BuiltInTool.ENCODING_TOOLS instantiates this class by name. Its tools encode text for real.
 */
public class EncodingTools {

    @Tool(name = "base64_encode", description = "Encodes UTF-8 text as Base64", idempotent = true)
    public String base64Encode(@ToolParam(name = "text", description = "text to encode") String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Tool(name = "url_encode", description = "Encodes text for use in a URL query", idempotent = true)
    public String urlEncode(@ToolParam(name = "text", description = "text to encode") String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Tool(name = "sha256_hex", description = "SHA-256 digest of UTF-8 text, in hex", idempotent = true)
    public String sha256Hex(@ToolParam(name = "text", description = "text to hash") String text)
            throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
