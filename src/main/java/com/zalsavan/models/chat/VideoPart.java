package com.zalsavan.models.chat;

/**
 * Video content part holding encoded data and its MIME type.
 */
public record VideoPart(String data, String mimeType) implements ContentPart {
    /**
     * Stores the string as given; the payload is neither checked nor decoded here.
     */
    public static VideoPart fromBase64(String base64Data, String mimeType) {
        return new VideoPart(base64Data, mimeType);
    }

    @Override
    public String getType() {
        return "video";
    }
}
