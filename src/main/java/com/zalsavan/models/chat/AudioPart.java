package com.zalsavan.models.chat;

/**
 * Audio content part holding encoded data and its MIME type.
 */
public record AudioPart(String data, String mimeType) implements ContentPart {
    /**
     * Stores the string as given; the payload is neither checked nor decoded here.
     */
    public static AudioPart fromBase64(String base64Data, String mimeType) {
        return new AudioPart(base64Data, mimeType);
    }

    @Override
    public String getType() {
        return "audio";
    }
}
