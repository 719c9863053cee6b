/*
 * Checks a parsed object's field values against the constraint annotations declared in this class
 * and returns one message per broken rule rather than throwing. validate reads values either
 * through record component accessors or through the non-static fields declared directly on the
 * object's class, so superclass fields are not visited. Each value and its annotations go to
 * validateField, which asks validateAnnotation for a message per annotation; getSize supplies the
 * measured size for Size. The validator holds no state, so one instance can be shared.
 */
package com.zalsavan.parser;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Validates parsed objects against their schema requirements.
 * <p>
 * Performs validation based on Java annotations (similar to JSR-380/Bean Validation).
 * Supports both records and regular POJOs.
 *
 * <p>Example usage:
 * <pre>{@code
 * public record User(
 *     @Required String name,
 *     @MinLength(2) @MaxLength(100) String email,
 *     @Min(0) @Max(150) int age
 * ) {}
 *
 * OutputValidator validator = new OutputValidator();
 * List<String> errors = validator.validate(user);
 * if (!errors.isEmpty()) {
 *     // Handle validation errors
 * }
 * }</pre>
 */
public class OutputValidator {

    /**
     * Validates an object against its annotations.
     *
     * @param object The object to validate
     * @return List of validation error messages (empty if valid)
     */
    public List<String> validate(Object object) {
        if (object == null) {
            // A null object yields a single message, not an exception; this list is immutable,
            // unlike the ArrayList returned for non-null input.
            return List.of("Object is null");
        }

        List<String> errors = new ArrayList<>();
        Class<?> clazz = object.getClass();

        // Records are read through their accessors so that annotations placed on record components
        // are the ones inspected.
        if (clazz.isRecord()) {
            validateRecord(object, clazz, errors);
        } else {
            validatePojo(object, clazz, errors);
        }

        return errors;
    }

    private void validateRecord(Object record, Class<?> clazz, List<String> errors) {
        for (RecordComponent component : clazz.getRecordComponents()) {
            try {
                Method accessor = component.getAccessor();
                // Without this, invoking the accessor of a non-public record class would fail; any
                // failure here becomes a message rather than aborting the remaining components.
                accessor.setAccessible(true);
                Object value = accessor.invoke(record);
                validateField(component.getName(), value, component.getAnnotations(), errors);
            } catch (Exception e) {
                errors.add("Failed to access field " + component.getName() + ": " + e.getMessage());
            }
        }
    }

    private void validatePojo(Object pojo, Class<?> clazz, List<String> errors) {
        for (Field field : clazz.getDeclaredFields()) {
            // Static fields are skipped because they are not part of the object being validated.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            try {
                field.setAccessible(true);
                Object value = field.get(pojo);
                validateField(field.getName(), value, field.getAnnotations(), errors);
            } catch (Exception e) {
                errors.add("Failed to access field " + field.getName() + ": " + e.getMessage());
            }
        }
    }

    private void validateField(String fieldName, Object value, Annotation[] annotations, List<String> errors) {
        // A single field can produce several messages, for example when both a MinLength and a
        // Pattern on the same string fail.
        for (Annotation annotation : annotations) {
            String error = validateAnnotation(fieldName, value, annotation);
            if (error != null) {
                errors.add(error);
            }
        }
    }

    /**
     * Returns null when the value passes or the annotation is not one of these constraints. Apart
     * from Required and NotEmpty, null values fail every instanceof test, so a null field passes
     * MinLength, Max, Pattern and the rest.
     */
    private String validateAnnotation(String fieldName, Object value, Annotation annotation) {
        // Only null is rejected; an empty string still satisfies Required.
        if (annotation instanceof Required && value == null) {
            return fieldName + " is required but was null";
        }

        // Emptiness is checked for strings, collections and maps only; an empty array passes
        // NotEmpty.
        if (annotation instanceof NotEmpty) {
            if (value == null) {
                return fieldName + " must not be empty (was null)";
            } else if (value instanceof String s && s.isEmpty()) {
                return fieldName + " must not be empty";
            } else if (value instanceof Collection<?> c && c.isEmpty()) {
                return fieldName + " must not be empty";
            } else if (value instanceof Map<?, ?> m && m.isEmpty()) {
                return fieldName + " must not be empty";
            }
        }

        // With @MinLength(2) and the value "a", this returns "email must be at least 2 characters
        // (was 1)".
        if (annotation instanceof MinLength ml && value instanceof String s && s.length() < ml.value()) {
            return fieldName + " must be at least " + ml.value() + " characters (was " + s.length() + ")";
        }

        if (annotation instanceof MaxLength ml && value instanceof String s && s.length() > ml.value()) {
            return fieldName + " must be at most " + ml.value() + " characters (was " + s.length() + ")";
        }

        // Bounds are compared as doubles, so @Min(0) with an Integer -1 fails because -1.0 < 0.0,
        // and the message reads "must be at least 0.0 (was -1)".
        if (annotation instanceof Min min && value instanceof Number n && n.doubleValue() < min.value()) {
            return fieldName + " must be at least " + min.value() + " (was " + n + ")";
        }

        if (annotation instanceof Max max && value instanceof Number n && n.doubleValue() > max.value()) {
            return fieldName + " must be at most " + max.value() + " (was " + n + ")";
        }

        if (annotation instanceof Pattern pattern && value instanceof String s) {
            // matches requires the whole string to match the expression, not just a substring; the
            // expression is compiled again on each call.
            if (!java.util.regex.Pattern.matches(pattern.value(), s)) {
                return fieldName + " must match pattern " + pattern.value();
            }
        }

        if (annotation instanceof Size size) {
            // A size of -1 means null or an unmeasurable type, and such values pass. With
            // @Size(min = 1, max = 3) and a four-element list, the min test passes and the max
            // test returns "size must be at most 3 (was 4)".
            int actualSize = getSize(value);
            if (actualSize >= 0) {
                if (actualSize < size.min()) {
                    return fieldName + " size must be at least " + size.min() + " (was " + actualSize + ")";
                }
                if (actualSize > size.max()) {
                    return fieldName + " size must be at most " + size.max() + " (was " + actualSize + ")";
                }
            }
        }

        return null;
    }

    private int getSize(Object value) {
        // -1 serves as the "no size" marker, since every real size is zero or more.
        if (value == null) return -1;
        if (value instanceof String s) return s.length();
        if (value instanceof Collection<?> c) return c.size();
        if (value instanceof Map<?, ?> m) return m.size();
        // Array.getLength covers arrays of primitives as well as arrays of objects.
        if (value.getClass().isArray()) return Array.getLength(value);
        return -1;
    }

    // Validation annotations

    /** Field is required (not null) */
    @Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Required {
        String message() default "is required";
    }

    /** Field must not be empty (null, empty string, or empty collection/map) */
    @Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NotEmpty {
        String message() default "must not be empty";
    }

    /** String must have minimum length */
    @Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MinLength {
        int value();
        String message() default "";
    }

    /** String must have maximum length */
    @Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MaxLength {
        int value();
        String message() default "";
    }

    /** Number must be at least this value */
    @Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Min {
        // A double bound lets both whole and fractional limits apply to any Number type.
        double value();
        String message() default "";
    }

    /** Number must be at most this value */
    @Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Max {
        double value();
        String message() default "";
    }

    /** String must match regex pattern */
    @Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Pattern {
        String value();
        String message() default "";
    }

    /** Collection/Map/String/array size constraint */
    @Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Size {
        // With both defaults, a measurable value can never fail Size, since its size is always
        // between 0 and Integer.MAX_VALUE.
        int min() default 0;
        int max() default Integer.MAX_VALUE;
        String message() default "";
    }
}
