package com.zalsavan.communication;

import com.zalsavan.annotations.Communication;
import com.zalsavan.roles.Role;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enforces communication constraints defined by @Communication annotations.
 *
 * <p>This class validates and transforms prompts and responses based on the
 * communication constraints specified in role annotations.
 *
 * <h2>Features</h2>
 * <ul>
 *   <li>Language enforcement (response must match allowed languages)</li>
 *   <li>Prompt injection with communication constraints</li>
 *   <li>Response validation against constraints</li>
 *   <li>Format compliance checking</li>
 * </ul>
 */
public final class CommunicationEnforcer {

    private static final Logger logger = LoggerFactory.getLogger(CommunicationEnforcer.class);

    // Language detection patterns
    private static final Pattern TURKISH_PATTERN = Pattern.compile("[ğüşıöçĞÜŞİÖÇ]");
    private static final Pattern GERMAN_PATTERN = Pattern.compile("[äöüßÄÖÜ]");
    private static final Pattern FRENCH_PATTERN = Pattern.compile("[àâçéèêëîïôùûüÿœæ]", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPANISH_PATTERN = Pattern.compile("[ñáéíóúüÑÁÉÍÓÚÜ¿¡]");
    private static final Pattern RUSSIAN_PATTERN = Pattern.compile("[а-яА-ЯёЁ]");
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fff]");
    private static final Pattern JAPANESE_PATTERN = Pattern.compile("[\\u3040-\\u309f\\u30a0-\\u30ff]");
    private static final Pattern KOREAN_PATTERN = Pattern.compile("[\\uac00-\\ud7af]");
    private static final Pattern ARABIC_PATTERN = Pattern.compile("[\\u0600-\\u06ff]");

    public CommunicationEnforcer() {
    }

    /**
     * Builds a constraints prompt from a role's @Communication annotation.
     *
     * @param role The role with communication configuration
     * @return Formatted constraints prompt, or empty string if no communication config
     */
    public String buildConstraintsPrompt(Role role) {
        // A role without the annotation gets no constraints section at all.
        Communication comm = getCommunicationAnnotation(role);
        if (comm == null) {
            return "";
        }

        StringBuilder constraints = new StringBuilder();
        constraints.append("## Communication Constraints\n\n");

        // Language requirement
        String[] languages = comm.languages();
        if (languages.length > 0) {
            constraints.append("**LANGUAGE REQUIREMENT (MANDATORY):**\n");
            constraints.append("You MUST respond ONLY in the following language(s): ");
            constraints.append(String.join(", ", languages)).append("\n");
            // The first entry in the array is presented to the model as the primary language.
            constraints.append("Primary language: ").append(languages[0]).append("\n");
            constraints.append("Responses in any other language will be REJECTED.\n\n");
        }

        // Response length
        int maxLength = comm.maxResponseLength();
        if (maxLength > 0) {
            constraints.append("**RESPONSE LENGTH:**\n");
            constraints.append("Maximum response length: ").append(maxLength).append(" characters\n");
            constraints.append("Keep your responses concise and within this limit.\n\n");
        }

        // Response format
        Communication.ResponseFormat format = comm.responseFormat();
        // TEXT is the default format, so no format section is emitted for it.
        if (format != Communication.ResponseFormat.TEXT) {
            constraints.append("**RESPONSE FORMAT:**\n");
            constraints.append("Format your responses as: ").append(format.name()).append("\n");
            switch (format) {
                case JSON:
                    constraints.append("Return valid JSON objects.\n");
                    break;
                case MARKDOWN:
                    constraints.append("Use Markdown formatting with headers, lists, code blocks as needed.\n");
                    break;
                case HTML:
                    constraints.append("Return valid HTML fragments.\n");
                    break;
                case XML:
                    constraints.append("Return valid XML.\n");
                    break;
                default:
                    break;
            }
            constraints.append("\n");
        }

        // Sources
        if (comm.includeSources()) {
            constraints.append("**SOURCES:**\n");
            constraints.append("Always include citations/sources for your information.\n\n");
        }

        // Style
        Communication.Style style = comm.style();
        // The style section is always emitted when the annotation is present, even if the other
        // sections are skipped.
        constraints.append("**COMMUNICATION STYLE:**\n");
        constraints.append("- Tone: ").append(style.tone().name()).append("\n");
        constraints.append("- Formality: ").append(style.formality().name()).append("\n");
        constraints.append("- Verbosity: ").append(style.verbosity().name()).append("\n");
        if (!style.persona().isEmpty()) {
            constraints.append("- Persona: ").append(style.persona()).append("\n");
        }
        constraints.append("\n");

        return constraints.toString();
    }

    /**
     * Validates a response against the communication constraints.
     *
     * @param role The role with communication configuration
     * @param response The response to validate
     * @throws CommunicationViolationException if the response violates constraints
     */
    public void validateResponse(Role role, String response) {
        Communication comm = getCommunicationAnnotation(role);
        if (comm == null || response == null || response.isEmpty()) {
            return;
        }

        // Order fixes which violation a caller sees first: language, then length, then format. A
        // null or empty response, or a role with no annotation, skips every check.
        validateLanguage(comm.languages(), response);
        validateLength(comm.maxResponseLength(), response);
        validateFormat(comm.responseFormat(), response);
    }

    /**
     * Validates response language against allowed languages.
     */
    private void validateLanguage(String[] allowedLanguages, String response) {
        if (allowedLanguages == null || allowedLanguages.length == 0) {
            return; // No language restriction
        }

        Set<String> allowed = new HashSet<>(Arrays.asList(allowedLanguages));
        Set<String> detected = detectLanguages(response);

        // Plain ASCII text, and any script without a pattern here, yields an empty set and is
        // treated as English. This only logs a warning and never rejects.
        if (detected.isEmpty()) {
            // No non-English script detected, so the response is assumed to be English
            if (!allowed.contains("en")) {
                logger.warn("Response appears to be in English but 'en' not in allowed languages: {}", allowed);
            }
            return;
        }

        // Check if any detected language is allowed
        boolean hasAllowedLanguage = detected.stream().anyMatch(allowed::contains);

        if (!hasAllowedLanguage) {
            logger.error("Response language violation. Detected: {}, Allowed: {}", detected, allowed);
            throw new CommunicationViolationException(
                    "Language violation: response appears to be in " + detected + " but only " + allowed + " are allowed",
                    CommunicationViolationException.ViolationType.LANGUAGE
            );
        }

        logger.debug("Language validation passed. Detected: {}, Allowed: {}", detected, allowed);
    }

    /**
     * Detects languages present in the text.
     */
    private Set<String> detectLanguages(String text) {
        // The character sets overlap, so one text can report several languages. "ü" alone matches
        // the Turkish, German, French and Spanish patterns and yields {"tr", "de", "fr", "es"}.
        Set<String> detected = new HashSet<>();

        if (TURKISH_PATTERN.matcher(text).find()) {
            detected.add("tr");
        }
        if (GERMAN_PATTERN.matcher(text).find()) {
            detected.add("de");
        }
        if (FRENCH_PATTERN.matcher(text).find()) {
            detected.add("fr");
        }
        if (SPANISH_PATTERN.matcher(text).find()) {
            detected.add("es");
        }
        if (RUSSIAN_PATTERN.matcher(text).find()) {
            detected.add("ru");
        }
        // Kanji fall in this CJK range, so Japanese text written with kanji also reports "zh", and
        // kanji-only text reports only "zh".
        if (CHINESE_PATTERN.matcher(text).find()) {
            detected.add("zh");
        }
        if (JAPANESE_PATTERN.matcher(text).find()) {
            detected.add("ja");
        }
        if (KOREAN_PATTERN.matcher(text).find()) {
            detected.add("ko");
        }
        if (ARABIC_PATTERN.matcher(text).find()) {
            detected.add("ar");
        }

        return detected;
    }

    /**
     * Validates response length.
     */
    private void validateLength(int maxLength, String response) {
        // Zero or a negative limit means no limit, the same rule buildConstraintsPrompt and
        // truncateIfNeeded use.
        if (maxLength <= 0) {
            return; // No length restriction
        }

        // Length counts UTF-16 code units, so characters outside the Basic Multilingual Plane
        // count as two.
        if (response.length() > maxLength) {
            logger.error("Response length violation. Length: {}, Max: {}", response.length(), maxLength);
            throw new CommunicationViolationException(
                    "Length violation: response is " + response.length() + " characters but maximum is " + maxLength,
                    CommunicationViolationException.ViolationType.LENGTH
            );
        }

        logger.debug("Length validation passed. Length: {}, Max: {}", response.length(), maxLength);
    }

    /**
     * Validates response format.
     */
    private void validateFormat(Communication.ResponseFormat expectedFormat, String response) {
        if (expectedFormat == Communication.ResponseFormat.TEXT) {
            return; // Text is always valid
        }

        // Format checks only look at the outer characters, not the content. For example, "{oops}"
        // passes as JSON.
        boolean valid = switch (expectedFormat) {
            case JSON -> isValidJson(response);
            case XML -> isValidXml(response);
            case HTML -> isValidHtml(response);
            case MARKDOWN -> true; // Markdown is more of a guideline
            default -> true;
        };

        if (!valid) {
            logger.error("Response format violation. Expected: {}", expectedFormat);
            throw new CommunicationViolationException(
                    "Format violation: response is not valid " + expectedFormat,
                    CommunicationViolationException.ViolationType.FORMAT
            );
        }

        logger.debug("Format validation passed. Expected: {}", expectedFormat);
    }

    /**
     * Basic JSON validation.
     */
    private boolean isValidJson(String text) {
        text = text.trim();
        // The text is trimmed first, so surrounding whitespace does not cause a failure.
        return (text.startsWith("{") && text.endsWith("}")) ||
               (text.startsWith("[") && text.endsWith("]"));
    }

    /**
     * Basic XML validation.
     */
    private boolean isValidXml(String text) {
        text = text.trim();
        return text.startsWith("<") && text.endsWith(">");
    }

    /**
     * Basic HTML validation.
     */
    private boolean isValidHtml(String text) {
        // Lower-casing does not affect a check for angle brackets. Any text containing both "<"
        // and ">" anywhere passes.
        text = text.trim().toLowerCase(Locale.ROOT);
        return text.contains("<") && text.contains(">");
    }

    /**
     * Gets the Communication annotation from a role.
     */
    private Communication getCommunicationAnnotation(Role role) {
        // Only an annotation on the role's runtime class is read. A null role throws
        // NullPointerException.
        return role.getClass().getAnnotation(Communication.class);
    }

    /**
     * Truncates a response if it exceeds the maximum length.
     *
     * @param role The role with communication configuration
     * @param response The response to truncate
     * @return Truncated response if needed, otherwise the original
     */
    public String truncateIfNeeded(Role role, String response) {
        // Returns the same reference when no truncation is needed, including a null response.
        Communication comm = getCommunicationAnnotation(role);
        if (comm == null || response == null) {
            return response;
        }

        int maxLength = comm.maxResponseLength();
        if (maxLength > 0 && response.length() > maxLength) {
            logger.warn("Truncating response from {} to {} characters", response.length(), maxLength);
            // Results are never longer than maxLength. For example, with maxLength 10 a
            // 20-character response becomes its first 7 characters plus "...". With maxLength 2 it
            // becomes the first 2 characters with no ellipsis.
            if (maxLength < 3) {
                // Too short to fit the ellipsis
                return response.substring(0, maxLength);
            }
            return response.substring(0, maxLength - 3) + "...";
        }

        return response;
    }
}
