/*
 * Text content part that holds one string and reports the type tag "text".
 */
package com.zalsavan.models.chat;

public record TextPart(String text) implements ContentPart {
    @Override
    public String getType() {
        return "text";
    }
}
