/*
 * Shows a progress indicator on a PrintStream from a daemon thread while the caller does other
 * work. start() sets the shared volatile running flag and launches spin(). stop(), or close() in a
 * try-with-resources block, clears the flag, waits briefly for that thread and, in animated mode,
 * blanks the line. The mode is fixed at construction from an environment variable. By default it
 * prints the message and then a dot every two seconds; otherwise it redraws a colored bullet frame
 * in place every 200 ms.
 */
package com.zalsavan.utils;

import java.io.PrintStream;

/**
 * Animated spinner for console output.
 */
public class Spinner implements AutoCloseable {

    // ANSI color codes
    private static final String RED = "\033[91m";  // Bright red for bullets
    private static final String RESET = "\033[0m"; // Reset to default color

    // Bullet-style animation (dots)
    private static final String[] DEFAULT_BULLET_CHARS = {
        ".", "+", "⊹", "✦", "*", "✱", "✸", "✱", "*", "✦", "⊹", "+", "."
    };

    private final String message;
    private final String[] bulletChars;
    private final boolean showInterruptHint;
    private final PrintStream output;

    /**
     * Written by the caller's thread under the lock but read by the spinner thread without it;
     * volatile makes the cleared flag visible so the loop ends.
     */
    private volatile boolean running;
    private Thread thread;
    private long startTime;
    private final boolean verboseMode;

    public Spinner(String message) {
        this(message, null, false);
    }

    public Spinner(String message, String[] bulletChars, boolean showInterruptHint) {
        this(message, bulletChars, showInterruptHint, System.out);
    }

    public Spinner(String message, String[] bulletChars, boolean showInterruptHint, PrintStream output) {
        this.message = message != null ? message : "Loading";
        // A caller-supplied array must be non-empty, because spin indexes it by i modulo its
        // length.
        this.bulletChars = bulletChars != null ? bulletChars : DEFAULT_BULLET_CHARS;
        this.showInterruptHint = showInterruptHint;
        this.output = output;
        this.running = false;

        // Verbose (dot-printing) mode unless ZALSAVAN_SPINNER_INTERACTIVE is "true"
        String interactiveEnv = System.getenv("ZALSAVAN_SPINNER_INTERACTIVE");
        // Any value other than "true", compared case-insensitively, selects verbose mode, and so
        // does an unset variable; "TRUE" gives animated mode.
        this.verboseMode = !("true".equalsIgnoreCase(interactiveEnv));
    }

    /**
     * Start the spinner animation.
     */
    public synchronized void start() {
        // Keeps a second call from launching a second animation thread.
        if (running) {
            return;
        }

        running = true;
        startTime = System.currentTimeMillis();
        thread = new Thread(this::spin);
        // Daemon status means a spinner that is never stopped does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stop the spinner animation.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }

        running = false;

        if (thread != null) {
            try {
                // Waits at most 500 ms; the loop sleeps 200 ms between flag checks, so it normally
                // ends within that time.
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        if (!verboseMode) {
            // Clear the line
            String interruptHint = showInterruptHint ? " (esc to interrupt)" : "";
            // Clears with spaces sized for the visible text plus 20 spare columns; for example,
            // "Processing" with the hint gives 10 + 19 + 20 = 49 spaces.
            int maxLength = message.length() + interruptHint.length() + 20;
            output.print("\r" + " ".repeat(maxLength) + "\r");
        }
        output.flush();
    }

    /**
     * Updating the message is not supported; this method does nothing.
     */
    public void updateMessage(String newMessage) {
    }

    /**
     * Main spinner animation loop.
     */
    private void spin() {
        int i = 0;
        String interruptHint = showInterruptHint ? " (esc to interrupt)" : "";

        if (verboseMode) {
            // In verbose mode, just print the message and dots
            output.print("⏳ " + message);
            output.flush();

            long lastDotTime = System.currentTimeMillis();
            int dotCount = 0;

            while (running) {
                long now = System.currentTimeMillis();

                // Print a dot every 2 seconds
                if (now - lastDotTime >= 2000) {
                    output.print(".");
                    output.flush();
                    lastDotTime = now;
                    dotCount++;

                    // Print elapsed time every 5 dots (10 seconds)
                    if (dotCount % 5 == 0) {
                        long elapsed = (now - startTime) / 1000;
                        output.print(" (" + elapsed + "s)");
                        output.flush();
                    }
                }

                i++;

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Ends the dot line so later output starts on a fresh line; stop() does no clearing in
            // this mode.
            output.println();
            return;
        }

        while (running) {
            // The default sequence is symmetric, so across its 13 frames the bullet grows and
            // shrinks before index 13 wraps back to ".".
            String bullet = bulletChars[i % bulletChars.length];
            // The carriage return moves the cursor to column zero so each frame overwrites the
            // last, and RESET comes before the hint so only the bullet and message are red.
            output.print(String.format("\r%s%s %s%s%s",
                RED, bullet, message, RESET, interruptHint));
            output.flush();

            i++;

            try {
                Thread.sleep(200); // 200ms between frames
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    @Override
    public void close() {
        // Delegating here lets try-with-resources stop the spinner even when the block exits by
        // exception.
        stop();
    }

    /**
     * Example usage and demo.
     */
    public static void main(String[] args) {
        System.out.println("Spinner Demo");
        System.out.println("=".repeat(50));
        System.out.println();

        // Example 1: Simple spinner
        Spinner spinner1 = new Spinner("Loading data");
        spinner1.start();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        spinner1.stop();
        System.out.println("✓ Data loaded");
        System.out.println();

        // Example 2: Spinner with interrupt hint
        try (Spinner spinner2 = new Spinner("Processing", null, true)) {
            spinner2.start();
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.out.println("✓ Processing complete");
        System.out.println();

        // Example 3: Custom characters
        String[] customBullets = {"◐", "◓", "◑", "◒"};
        Spinner spinner3 = new Spinner("Thinking", customBullets, false);
        spinner3.start();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        spinner3.stop();
        System.out.println("✓ Thought complete");
        System.out.println();

        System.out.println("Demo complete!");
    }
}
