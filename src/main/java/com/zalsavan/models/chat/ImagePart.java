/*
 * Image content part that holds data and a MIME type and reports the type tag "image".
 */
package com.zalsavan.models.chat;

public record ImagePart(String data, String mimeType) implements ContentPart {
    /**
     * Stores the given string as is; it does no decoding or checks.
     */
    public static ImagePart fromBase64(String base64Data, String mimeType) {
        return new ImagePart(base64Data, mimeType);
    }

    @Override
    public String getType() {
        return "image";
    }
}
