/*
 * Contract for appending dead-letter entries, listing all of them or those for one operation id,
 * and counting them.
 */
package com.zalsavan.resilience.dlq;

import java.util.List;

public interface DeadLetterQueue {
    void enqueue(DeadLetterEntry entry);

    List<DeadLetterEntry> getEntries();

    List<DeadLetterEntry> getEntries(String operationId);

    int size();
}
