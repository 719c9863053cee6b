package com.zalsavan.skills;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Default {@link SkillResolver}: scores each skill by the words the message shares with the
 * skill's name (two points each) and description (one point each), ignoring case and common
 * stop words, and returns the skills that share at least one word.
 */
public final class KeywordSkillResolver implements SkillResolver {

    /** Anything that is neither a letter nor a digit separates words, so "pdf-export" is two. */
    private static final Pattern SEPARATOR =
            Pattern.compile("[^\\p{L}\\p{N}]+", Pattern.UNICODE_CHARACTER_CLASS);

    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "and", "are", "as", "at", "be", "by", "can", "do", "for", "from", "how",
            "i", "in", "is", "it", "me", "my", "of", "on", "or", "please", "so", "that", "the",
            "this", "to", "use", "we", "what", "when", "with", "you", "your");

    @Override
    public List<Skill> resolve(String message, List<Skill> available, int limit) {
        // A set, so a word repeated in the message counts once.
        Set<String> words = words(message);
        // A message that is empty or holds only stop words matches nothing, and so does a limit of
        // zero or below.
        if (words.isEmpty() || limit <= 0) {
            return List.of();
        }
        List<Skill> matched = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Skill skill : available) {
            Set<String> nameWords = words(skill.name());
            Set<String> descriptionWords = words(skill.description());
            int score = 0;
            for (String word : words) {
                // Example: message words {pdf, export}, skill name "pdf-tools" and description
                // "Export pages to PDF". Here pdf scores 2+1 and export 0+1, for a total of 4.
                score += (nameWords.contains(word) ? 2 : 0) + (descriptionWords.contains(word) ? 1 : 0);
            }
            if (score > 0) {
                matched.add(skill);
                scores.add(score);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < matched.size(); i++) {
            order.add(i);
        }
        // Stable sort: equal scores keep the order of the available list.
        order.sort((a, b) -> Integer.compare(scores.get(b), scores.get(a)));
        List<Skill> result = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, order.size()); i++) {
            result.add(matched.get(order.get(i)));
        }
        return result;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        if (text == null) {
            return words;
        }
        // Lower-casing under the root locale keeps matching independent of the default locale.
        for (String word : SEPARATOR.split(text.toLowerCase(Locale.ROOT))) {
            if (!word.isEmpty() && !STOP_WORDS.contains(word)) {
                words.add(word);
            }
        }
        return words;
    }
}
