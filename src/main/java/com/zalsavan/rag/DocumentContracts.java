/*
 * Checks a media type string and copies a block list into an immutable snapshot. A media type is
 * stripped, then must be non-blank, at most 256 characters, printable ASCII only, and have a slash
 * after at least one character. A block list is copied one element at a time, up to 65,536
 * non-null blocks.
 */
package com.zalsavan.rag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

final class DocumentContracts {
  private static final int MAX_MEDIA_TYPE_CHARS = 256;

  /** Hard cap on the number of blocks in a document snapshot. */
  static final int MAX_DOCUMENT_BLOCKS = 65_536;

  private DocumentContracts() {}

  static String requireMediaType(String value) {
    String checked = Objects.requireNonNull(value, "mediaType").strip();
    if (checked.isEmpty()) {
      throw new IllegalArgumentException("mediaType must not be blank");
    }
    if (checked.length() > MAX_MEDIA_TYPE_CHARS) {
      throw new IllegalArgumentException("mediaType exceeds " + MAX_MEDIA_TYPE_CHARS
          + " characters");
    }
    for (int index = 0; index < checked.length(); index++) {
      char character = checked.charAt(index);
      // The range 0x20 to 0x7e is printable ASCII including space, so tabs, other control
      // characters and any non-ASCII character are rejected.
      if (character < 0x20 || character > 0x7e) {
        throw new IllegalArgumentException("mediaType must contain printable ASCII only");
      }
    }
    // Both -1 (no slash) and 0 (a leading slash, as in "/plain") fail this test.
    if (checked.indexOf('/') < 1) {
      throw new IllegalArgumentException("mediaType must contain a type and subtype");
    }
    return checked;
  }

  /** Bound the loop itself; List.copyOf would consume an iterator before a later size check. */
  static List<DocumentBlock> snapshotBlocks(List<DocumentBlock> blocks) {
    List<DocumentBlock> checked = Objects.requireNonNull(blocks, "blocks");
    List<DocumentBlock> copy = new ArrayList<>();
    Iterator<DocumentBlock> iterator = checked.iterator();
    while (iterator.hasNext()) {
      // The check runs before next(), so at most 65,536 elements are ever read; a 65,537th element
      // causes the throw without being fetched.
      if (copy.size() >= MAX_DOCUMENT_BLOCKS) {
        throw new IllegalArgumentException("blocks exceeds hard limit " + MAX_DOCUMENT_BLOCKS);
      }
      copy.add(Objects.requireNonNull(iterator.next(), "block"));
    }
    return List.copyOf(copy);
  }
}
