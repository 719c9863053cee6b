/*
 * Sealed type for content parts; only the four listed types may implement it.
 */
package com.zalsavan.models.chat;

public sealed interface ContentPart permits TextPart, ImagePart, AudioPart, VideoPart {
    String getType();
}
