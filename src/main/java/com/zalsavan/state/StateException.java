package com.zalsavan.state;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Exception thrown by state management components.
 */
public class StateException extends ZalsaVanException {
    
    public StateException(String message) {
        // Marked retryable so callers may retry failed saves and loads.
        super(message, true);  // State errors are typically retryable
    }
    
    public StateException(String message, Throwable cause) {
        super(message, cause, true);
    }
    
    @Override
    public long getSuggestedRetryDelayMs() {
        return 500;
    }
    
    @Override
    public int getMaxRetryAttempts() {
        return 3;
    }
}
