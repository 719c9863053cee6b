package com.zalsavan.prompt.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsed response from an enhanced prompt.
 * Extracts structured thinking, confidence scores, and other metadata.
 * 
 * Example:
 * <pre>{@code
 * EnhancedResponse parsed = EnhancedResponse.parse(rawResponse);
 *
 * System.out.println("Main content: " + parsed.getMainContent());
 * parsed.getConfidence().ifPresent(c ->
 *     System.out.println("Confidence: " + c)
 * );
 * parsed.getAssumptions().forEach(System.out::println);
 * parsed.getVerificationQuestions().forEach(System.out::println);
 * }</pre>
 */
public class EnhancedResponse {
    
    /**
     * Matches e.g. "Confidence: 85%" or "confidence level 0.9"; the captured number is kept as is,
     * so 85 and 0.9 are not scaled to one range.
     */
    private static final Pattern CONFIDENCE_PATTERN = Pattern.compile(
        "(?i)confidence[:\\s]+(?:level[:\\s]+)?([0-9]+(?:\\.[0-9]+)?)\\s*%?");
    
    /**
     * DOTALL lets a phase span several lines; content runs lazily up to the next **NAME: marker or
     * the end.
     */
    private static final Pattern PHASE_PATTERN = Pattern.compile(
        "\\*\\*([A-Z]+):\\*\\*\\s*(.+?)(?=\\*\\*[A-Z]+:|$)", Pattern.DOTALL);
    
    /**
     * Catches only the first bulleted block after "assumption(s)"; later blocks are ignored.
     */
    private static final Pattern ASSUMPTION_PATTERN = Pattern.compile(
        "(?i)(?:\\*\\*)?(?:key\\s+)?assumptions?[:\\s]*(?:\\*\\*)?[:\\s]*\\n?((?:[-•*](?!\\*)\\s*.+\\n?)+)");
    
    private static final Pattern ALTERNATIVE_PATTERN = Pattern.compile(
        "(?i)(?:\\*\\*)?alternative[s]?[:\\s]*(?:\\*\\*)?[:\\s]*\\n?((?:[-•*](?!\\*)\\s*.+\\n?)+)");
    
    /**
     * Numbered items only ("1." or "1)"), unlike the bulleted assumption and alternative blocks.
     */
    private static final Pattern VERIFICATION_PATTERN = Pattern.compile(
        "(?i)verification\\s+question[s]?[:\\s]*\\n?((?:\\d+[.)]\\s*.+\\n?)+)");
    
    private final String rawContent;
    private final String mainContent;
    private final Float confidence;
    private final List<String> assumptions;
    private final List<String> alternatives;
    private final List<String> verificationQuestions;
    private final List<ThinkingPhase> thinkingPhases;
    
    private EnhancedResponse(Builder builder) {
        this.rawContent = builder.rawContent;
        this.mainContent = builder.mainContent;
        this.confidence = builder.confidence;
        // Copies make the lists immutable; List.copyOf also rejects any null element.
        this.assumptions = List.copyOf(builder.assumptions);
        this.alternatives = List.copyOf(builder.alternatives);
        this.verificationQuestions = List.copyOf(builder.verificationQuestions);
        this.thinkingPhases = List.copyOf(builder.thinkingPhases);
    }
    
    /**
     * Parses a raw LLM response into structured components.
     * 
     * @param responseContent Raw response from LLM
     * @return Parsed response with extracted components
     */
    public static EnhancedResponse parse(String responseContent) {
        // A null responseContent makes the matcher call throw NullPointerException.
        Builder builder = new Builder(responseContent);
        
        // Try to extract confidence score
        Matcher confMatcher = CONFIDENCE_PATTERN.matcher(responseContent);
        if (confMatcher.find()) {
            // The regex captures only digits and dots, so this parse should succeed; the catch
            // guards it anyway.
            try {
                builder.confidence = Float.parseFloat(confMatcher.group(1));
            } catch (NumberFormatException e) {
                // Ignore parse errors
            }
        }
        
        // Extract assumptions
        Matcher assumptionMatcher = ASSUMPTION_PATTERN.matcher(responseContent);
        if (assumptionMatcher.find()) {
            String assumptionBlock = assumptionMatcher.group(1);
            builder.assumptions.addAll(parseListItems(assumptionBlock));
        }
        
        // Extract alternatives
        Matcher altMatcher = ALTERNATIVE_PATTERN.matcher(responseContent);
        if (altMatcher.find()) {
            String altBlock = altMatcher.group(1);
            builder.alternatives.addAll(parseListItems(altBlock));
        }
        
        // Extract verification questions
        Matcher verifyMatcher = VERIFICATION_PATTERN.matcher(responseContent);
        if (verifyMatcher.find()) {
            String verifyBlock = verifyMatcher.group(1);
            builder.verificationQuestions.addAll(parseNumberedItems(verifyBlock));
        }
        
        // Extract thinking phases
        Matcher phaseMatcher = PHASE_PATTERN.matcher(responseContent);
        // Every phase is collected in order; a repeated name adds a second entry, and getPhase
        // returns the first.
        while (phaseMatcher.find()) {
            String phaseName = phaseMatcher.group(1).trim();
            String phaseContent = phaseMatcher.group(2).trim();
            builder.thinkingPhases.add(new ThinkingPhase(phaseName, phaseContent));
        }
        
        // Determine main content (excluding structured sections if present)
        builder.mainContent = extractMainContent(responseContent);
        
        return builder.build();
    }
    
    private static List<String> parseListItems(String block) {
        List<String> items = new ArrayList<>();
        String[] lines = block.split("\\n");
        for (String line : lines) {
            // Removes only the leading bullet; lines with no bullet are kept as they are.
            String cleaned = line.replaceFirst("^[-•*]\\s*", "").trim();
            if (!cleaned.isEmpty()) {
                items.add(cleaned);
            }
        }
        return items;
    }
    
    private static List<String> parseNumberedItems(String block) {
        List<String> items = new ArrayList<>();
        String[] lines = block.split("\\n");
        for (String line : lines) {
            // Mirrors parseListItems but strips numbering instead.
            String cleaned = line.replaceFirst("^\\d+[.)]\\s*", "").trim();
            if (!cleaned.isEmpty()) {
                items.add(cleaned);
            }
        }
        return items;
    }
    
    /**
     * Verification questions and thinking phases stay in the main content; only confidence,
     * assumptions and alternatives are removed.
     */
    private static String extractMainContent(String content) {
        // Remove extracted sections to get cleaner main content
        String cleaned = content;
        
        // Remove confidence line
        cleaned = cleaned.replaceAll("(?i)confidence[:\\s]+(?:level[:\\s]+)?[0-9]+(?:\\.[0-9]+)?\\s*%?", "");
        
        // Remove assumption blocks
        cleaned = ASSUMPTION_PATTERN.matcher(cleaned).replaceAll("");
        
        // Remove alternative blocks  
        cleaned = ALTERNATIVE_PATTERN.matcher(cleaned).replaceAll("");
        
        return cleaned.trim();
    }
    
    /**
     * Gets the raw response content.
     */
    public String getRawContent() {
        return rawContent;
    }
    
    /**
     * Gets the main content (excluding structured metadata sections).
     */
    public String getMainContent() {
        return mainContent;
    }
    
    /**
     * Gets the confidence score if present.
     */
    public Optional<Float> getConfidence() {
        return Optional.ofNullable(confidence);
    }
    
    /**
     * Checks if confidence is above a threshold.
     */
    public boolean isConfident(float threshold) {
        // A missing confidence is never confident, whatever the threshold.
        return confidence != null && confidence >= threshold;
    }
    
    /**
     * Gets extracted assumptions.
     */
    public List<String> getAssumptions() {
        return assumptions;
    }
    
    /**
     * Gets extracted alternatives.
     */
    public List<String> getAlternatives() {
        return alternatives;
    }
    
    /**
     * Gets verification questions from the response.
     */
    public List<String> getVerificationQuestions() {
        return verificationQuestions;
    }
    
    /**
     * Gets extracted thinking phases (for structured thinking).
     */
    public List<ThinkingPhase> getThinkingPhases() {
        return thinkingPhases;
    }
    
    /**
     * Gets the content of the first thinking phase with the given name (case-insensitive).
     */
    public Optional<String> getPhase(String phaseName) {
        return thinkingPhases.stream()
            .filter(p -> p.name().equalsIgnoreCase(phaseName))
            .map(ThinkingPhase::content)
            .findFirst();
    }
    
    /**
     * Checks if the response contains structured thinking.
     */
    public boolean hasStructuredThinking() {
        return !thinkingPhases.isEmpty();
    }
    
    /**
     * Checks if the response contains verification questions.
     */
    public boolean hasVerification() {
        return !verificationQuestions.isEmpty();
    }
    
    /**
     * Checks if the response contains alternatives.
     */
    public boolean hasAlternatives() {
        return !alternatives.isEmpty();
    }
    
    /**
     * A single phase of structured thinking.
     */
    public record ThinkingPhase(String name, String content) {}
    
    private static class Builder {
        private final String rawContent;
        private String mainContent;
        private Float confidence;
        private final List<String> assumptions = new ArrayList<>();
        private final List<String> alternatives = new ArrayList<>();
        private final List<String> verificationQuestions = new ArrayList<>();
        private final List<ThinkingPhase> thinkingPhases = new ArrayList<>();
        
        Builder(String rawContent) {
            this.rawContent = rawContent;
            // Starts as the raw text; parse then replaces it with the stripped version.
            this.mainContent = rawContent;
        }
        
        EnhancedResponse build() {
            return new EnhancedResponse(this);
        }
    }
}
