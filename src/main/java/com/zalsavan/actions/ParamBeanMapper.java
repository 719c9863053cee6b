package com.zalsavan.actions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a typed action input (a record or a bean) onto the flat named-parameter map that actions
 * are invoked with. It is the inverse of {@code TypeConverter.convertMapToPojo}, which rebuilds a
 * single POJO parameter from that flattened map.
 *
 * <p>Record components keep their values as they are; bean properties go through Jackson, so
 * property names follow the Jackson annotations the reverse conversion also honours.
 */
public final class ParamBeanMapper {

    /**
     * The modules handle Optional and java.time values. With timestamps disabled, dates become
     * ISO-8601 strings, not numbers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    /**
     * A LinkedHashMap target keeps the bean's property order.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() { };

    private ParamBeanMapper() {
    }

    /**
     * @param input a Map, a record or a bean; null gives an empty map
     * @return a mutable map in property order
     * @throws IllegalArgumentException for a scalar, enum, array or collection input, or a bean
     *         Jackson cannot read
     */
    public static Map<String, Object> toMap(Object input) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (input == null) {
            return out;
        }
        if (input instanceof Map<?, ?> map) {
            // Keys become strings and a null key stays null. Two keys with the same toString keep
            // the later value. Values are not converted.
            map.forEach((key, value) -> out.put(key == null ? null : key.toString(), value));
            return out;
        }
        Class<?> type = input.getClass();
        // These inputs have no named properties. They are rejected here instead of being handed to
        // Jackson.
        if (TypeConverter.isSimpleType(type) || input instanceof CharSequence || input instanceof Number
                || type.isEnum() || type.isArray() || input instanceof Collection) {
            throw new IllegalArgumentException("Cannot map a " + type.getSimpleName()
                    + " to named action parameters; pass a Map, a record or a bean");
        }
        if (type.isRecord()) {
            for (RecordComponent component : type.getRecordComponents()) {
                Method accessor = component.getAccessor();
                try {
                    // Needed to read a record that is not public, e.g. a private nested one. A
                    // module refusal is a RuntimeException, caught below.
                    accessor.setAccessible(true);
                    // Component values go in as they are, so a nested object stays an object. On
                    // the bean path Jackson turns it into a nested map.
                    out.put(component.getName(), accessor.invoke(input));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalArgumentException("Cannot read component '" + component.getName()
                            + "' of " + type.getSimpleName(), e);
                }
            }
            return out;
        }
        try {
            out.putAll(MAPPER.convertValue(input, MAP_TYPE));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot map " + type.getSimpleName()
                    + " to action parameters: " + e.getMessage(), e);
        }
        return out;
    }
}
