package com.zalsavan.guardrails.pii;

import com.zalsavan.guardrails.InputSanitizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks personal data in free text: e-mail addresses, IBANs, IPv4 addresses, US social security
 * numbers, payment card numbers (Luhn-checked) and phone numbers. Each match becomes a fixed tag
 * such as {@code [REDACTED_EMAIL]}, so the output is deterministic and never longer than needed.
 *
 * <p>Bare digit runs are classified by their digit count, so numbers rendered from a
 * {@code Long} are caught too: 9 plain digits are treated as an SSN, 13-19 digits passing the
 * Luhn check as a card number, and any other run of 10-15 digits as a phone number. ISO dates are
 * left alone.
 *
 * <p>Usable as an {@code @InputGuardrail} sanitizer; also used for audit records and failure
 * messages.
 */
public final class PiiInputSanitizer implements InputSanitizer {

    // The look-behind keeps the local part from being retried at every position of a long run.
    private static final Pattern EMAIL = Pattern.compile(
            "(?<![A-Za-z0-9._%+-])[A-Za-z0-9._%+-]++@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /**
     * Two upper-case letters, two check digits, then two to seven groups of four with an optional
     * short tail. A single space is allowed before each group.
     */
    private static final Pattern IBAN = Pattern.compile(
            "\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,4})?\\b");
    private static final Pattern IPV4 = Pattern.compile(
            "\\b(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\b");
    /**
     * Only dashed SSNs match here; bare nine-digit runs are handled in classify.
     */
    private static final Pattern SSN = Pattern.compile("\\b\\d{3}-\\d{2}-\\d{4}\\b");
    /** Digit runs with optional +, parentheses, spaces and dashes; bounded to stay linear. */
    private static final Pattern DIGIT_RUN = Pattern.compile("(?<![\\w.])\\+?\\(?\\d[\\d ()-]{7,40}\\d(?!\\w)");
    private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(?!\\d)");

    @Override
    public String sanitize(String value) {
        // Null and empty input are returned unchanged.
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Order matters. E-mail, IBAN, IP and dashed SSN are replaced first, so their digits are
        // gone before DIGIT_RUN, and an IP is never read as a phone number.
        String masked = EMAIL.matcher(value).replaceAll("[REDACTED_EMAIL]");
        masked = IBAN.matcher(masked).replaceAll("[REDACTED_IBAN]");
        masked = IPV4.matcher(masked).replaceAll("[REDACTED_IP]");
        masked = SSN.matcher(masked).replaceAll("[REDACTED_SSN]");
        // quoteReplacement inserts each returned string literally, so it is never read as a
        // replacement template.
        return DIGIT_RUN.matcher(masked).replaceAll(match -> Matcher.quoteReplacement(classify(match.group())));
    }

    private static String classify(String run) {
        // A run holding a yyyy-mm-dd date is kept whole, even if other digits surround it.
        if (ISO_DATE.matcher(run).find()) {
            return run;
        }
        String digits = run.replaceAll("\\D", "");
        int count = digits.length();
        // Only an undecorated nine-digit run counts as an SSN. With spaces or dashes it falls
        // through and, having fewer than 10 digits, stays.
        if (count == 9 && digits.equals(run)) {
            return "[REDACTED_SSN]";
        }
        // The card check comes before the phone check, so a Luhn-valid run of 13 to 15 digits
        // becomes a card, not a phone.
        if (count >= 13 && count <= 19 && luhnValid(digits)) {
            return "[REDACTED_CARD]";
        }
        if (count >= 10 && count <= 15) {
            return "[REDACTED_PHONE]";
        }
        // Runs of fewer than 10 digits, and runs of 16 to 19 digits failing Luhn, stay as they
        // are.
        return run;
    }

    private static boolean luhnValid(String digits) {
        int sum = 0;
        boolean doubled = false;
        // Walks right to left and doubles every second digit. Example: "18": 1 doubled is 2, plus
        // 8 gives 10, which is divisible by 10, so the run is valid.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
