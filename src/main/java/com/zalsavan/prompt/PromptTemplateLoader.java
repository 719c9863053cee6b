package com.zalsavan.prompt;

import com.zalsavan.annotations.PromptTemplates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads prompt templates from an externalized properties file declared by the
 * {@link PromptTemplates @PromptTemplates} annotation on a class.
 * <p>
 * Templates are loaded once from the classpath and cached per resource path.
 * Keys use dot-notation (e.g., {@code "resource.suggest"}) and map to
 * template strings with {@code ${value}}, {@code ${name}}, and
 * {@code ${description}} placeholders.
 * <p>
 * Example template file:
 * <pre>
 * resource.suggest=Analyze ${value} for risk.
 * resource.include=[RULES: ${name}]
 * </pre>
 */
public final class PromptTemplateLoader {

    private static final Logger logger =
            LoggerFactory.getLogger(PromptTemplateLoader.class);

    /**
     * Cache of loaded template files, keyed by resource path.
     * Each entry maps template keys to their resolved template strings.
     */
    private static final ConcurrentHashMap<String, Map<String, String>> CACHE =
            new ConcurrentHashMap<>();

    private PromptTemplateLoader() { }

    /**
     * Loads templates from the file referenced by the
     * {@link PromptTemplates @PromptTemplates}
     * annotation on the given class.
     *
     * @param roleClass the class annotated with {@code @PromptTemplates}
     * @return map of template keys to template strings, or empty map if
     *         no annotation is present or the file cannot be loaded
     */
    public static Map<String, String> loadTemplates(Class<?> roleClass) {
        PromptTemplates annotation = roleClass.getAnnotation(
                PromptTemplates.class);
        if (annotation == null) {
            // A class without the annotation yields an empty map, which resolve then treats as "no
            // template".
            return Collections.emptyMap();
        }
        return loadFromClasspath(annotation.value(),
                roleClass.getClassLoader());
    }

    /**
     * Resolves a template key to a concrete string by looking up the
     * template, substituting placeholders, and returning the result.
     * <p>
     * If the templates map is empty, the key is empty, or the key is not
     * found, returns {@code null} (the caller should fall back to its own
     * default behavior).
     *
     * @param templates the loaded templates map
     * @param key       the template key to look up
     * @param name      the resource or capability name for substitution
     * @param value     the raw value for substitution
     * @param description the description for substitution
     * @return the resolved string, or {@code null} if the key is not found
     */
    public static String resolve(Map<String, String> templates,
                                 String key,
                                 String name,
                                 String value,
                                 String description) {
        if (templates.isEmpty()
                || key == null || key.isEmpty()) {
            return null;
        }

        String pattern = templates.get(key);
        if (pattern == null) {
            logger.warn("Prompt template key '{}' not found in template file",
                    key);
            return null;
        }

        // value and name are not null-guarded, unlike description; String.replace throws on a null
        // replacement.
        return pattern
                .replace("${value}", value)
                .replace("${name}", name)
                .replace("${description}",
                        description != null ? description : "");
    }

    /**
     * Clears the internal template cache. Useful for testing or when
     * template files may have changed on disk.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    private static Map<String, String> loadFromClasspath(
            String resourcePath, ClassLoader classLoader) {

        // Cached per resource path alone, so the same path loaded through a different class loader
        // reuses the first result.
        return CACHE.computeIfAbsent(resourcePath, path -> {
            Properties props = new Properties();
            try (InputStream is = classLoader.getResourceAsStream(path)) {
                if (is == null) {
                    logger.warn(
                            "Prompt template file not found on classpath: {}",
                            path);
                    // The empty map for a missing or unreadable file is cached too, so later calls
                    // do not retry until clearCache.
                    return Collections.emptyMap();
                }
                props.load(is);
            } catch (IOException e) {
                logger.error("Failed to load prompt template file: {}",
                        path, e);
                return Collections.emptyMap();
            }

            // Keys and values are trimmed; keys that collide after trimming make toUnmodifiableMap
            // throw.
            Map<String, String> result = props.entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            e -> e.getKey().toString().trim(),
                            e -> e.getValue().toString().trim()));

            logger.debug("Loaded {} prompt templates from {}",
                    result.size(), path);
            return result;
        });
    }
}
