package com.zalsavan.actions;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for converting parameter values to expected types.
 * Handles primitives, enums, and custom POJOs.
 *
 */
public final class TypeConverter {

    private static final Logger logger = LoggerFactory.getLogger(TypeConverter.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private TypeConverter() {
        // Utility class
    }

    /**
     * Converts a value to the target type if necessary.
     *
     * @param value      The value to convert
     * @param targetType The expected type
     * @return Converted value
     */
    public static Object convert(Object value, Class<?> targetType) {
        // Null stays null even for a primitive target type, so a caller that unboxes the result
        // can hit a NullPointerException.
        if (value == null) {
            return null;
        }

        // If already correct type, return as-is
        if (targetType.isInstance(value)) {
            return value;
        }

        // Handle numeric conversions
        if (value instanceof Number) {
            return convertNumber((Number) value, targetType);
        }

        // Handle string to type conversions
        if (value instanceof String) {
            return convertString((String) value, targetType);
        }

        // Values that are neither Number nor String, such as Maps and Lists, are returned
        // untouched; POJO conversion goes through convertMapToPojo instead.
        return value;
    }

    private static Object convertNumber(Number number, Class<?> targetType) {
        if (targetType.equals(Integer.class) || targetType.equals(int.class)) {
            // Narrowing follows Java's primitive conversions: 3.9 becomes 3, and a long above
            // Integer.MAX_VALUE wraps silently.
            return number.intValue();
        }
        if (targetType.equals(Long.class) || targetType.equals(long.class)) {
            return number.longValue();
        }
        if (targetType.equals(Double.class) || targetType.equals(double.class)) {
            return number.doubleValue();
        }
        if (targetType.equals(Float.class) || targetType.equals(float.class)) {
            return number.floatValue();
        }
        // Target types not listed here (Short, Byte, BigDecimal, ...) get the original Number back
        // unconverted.
        return number;
    }

    private static Object convertString(String str, Class<?> targetType) {
        if (targetType.equals(String.class)) {
            return str;
        }

        // Handle enums
        if (targetType.isEnum()) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Enum> enumType = (Class<? extends Enum>) targetType;
                // An exact, case-sensitive match on the constant name is tried first; the
                // case-insensitive fallback compares toString(), so an enum that overrides
                // toString() matches on that text instead.
                return Enum.valueOf(enumType, str);
            } catch (IllegalArgumentException e) {
                // Try case-insensitive match
                Object[] enumConstants = targetType.getEnumConstants();
                for (Object constant : enumConstants) {
                    if (constant.toString().equalsIgnoreCase(str)) {
                        return constant;
                    }
                }
                logger.warn("Failed to convert '{}' to enum {}", str, targetType.getSimpleName());
                // A string with no matching enum constant comes back unchanged rather than
                // failing, so the caller still gets a String where it expected an enum.
                return str;
            }
        }

        // Handle primitives
        try {
            if (targetType.equals(Integer.class) || targetType.equals(int.class)) {
                return Integer.parseInt(str);
            }
            if (targetType.equals(Long.class) || targetType.equals(long.class)) {
                return Long.parseLong(str);
            }
            if (targetType.equals(Double.class) || targetType.equals(double.class)) {
                return Double.parseDouble(str);
            }
            if (targetType.equals(Float.class) || targetType.equals(float.class)) {
                return Float.parseFloat(str);
            }
            if (targetType.equals(Boolean.class) || targetType.equals(boolean.class)) {
                // parseBoolean never throws: anything other than "true" in any case, including
                // "yes" or "1", yields false.
                return Boolean.parseBoolean(str);
            }
        } catch (NumberFormatException e) {
            // A number that fails to parse is logged and falls through, so the raw string is
            // returned in its place.
            logger.warn("Failed to convert '{}' to type {}", str, targetType.getSimpleName());
        }

        return str;
    }

    /**
     * Converts a Map to a POJO using Jackson.
     *
     * @param parametersMap The map of parameters
     * @param targetType    The target POJO class
     * @return Converted object
     */
    static <T> T convertMapToPojo(Map<String, Object> parametersMap, Class<T> targetType) {
        try {
            return objectMapper.convertValue(parametersMap, targetType);
        } catch (Exception e) {
            logger.error("Failed to convert Map to POJO of type {}", targetType.getSimpleName(), e);
            // Any Jackson failure, such as an unknown property or a type mismatch, is rethrown as
            // IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException(
                    "Cannot convert parameters to " + targetType.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Checks if a type is a primitive or wrapper.
     */
    static boolean isPrimitiveOrWrapper(Class<?> type) {
        return type.isPrimitive() ||
                type.equals(Integer.class) ||
                type.equals(Long.class) ||
                type.equals(Double.class) ||
                type.equals(Float.class) ||
                type.equals(Boolean.class) ||
                type.equals(Character.class) ||
                type.equals(Byte.class) ||
                type.equals(Short.class);
    }

    /**
     * Checks if a type is a simple type (primitive, wrapper, String, or Map).
     */
    static boolean isSimpleType(Class<?> type) {
        // Any Map subtype counts as simple, so it is never treated as a POJO.
        return isPrimitiveOrWrapper(type) || type.equals(String.class) || Map.class.isAssignableFrom(type);
    }
}
