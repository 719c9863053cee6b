/*
 * Tests round trips through the output serializer registry. A record with commas, quotes, a null
 * field and a list comes back equal in JSON, YAML, TOON and TONL, both alone and inside a list,
 * and TEXT round-trips a number and a two-line string. The second test checks that TEXT refuses
 * records and lists and that malformed input throws OutputSerializationException. The exception is
 * TONL input without a header, which yields null.
 */
package com.zalsavan.output;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class OutputSerializerRegistryTest {

    /** Flat fields: TOON and TONL write an object as a table row. */
    public record Order(String id, int qty, double price, boolean paid, List<String> tags, String note) { }

    @Test
    void everyOfferedFormatWritesAndReadsAValueWithoutLoss() {
        OutputSerializerRegistry registry = OutputSerializerRegistry.getInstance();
        // The id mixes a comma and quotes, and note is null, to test the quoting of TOON and TONL
        // table rows.
        Order order = new Order("A-1, \"rush\"", 3, 9.5, true, List.of("x", "y z"), null);
        for (OutputFormat format : List.of(OutputFormat.JSON, OutputFormat.YAML, OutputFormat.TOON, OutputFormat.TONL)) {
            String written = registry.serialize(order, format);
            assertEquals(order, registry.deserialize(written, format, Order.class), format + ":\n" + written);
            // The second order adds zero, a negative fraction, an empty list and a note containing
            // a colon.
            List<Order> orders = List.of(order, new Order("B", 0, -1.25, false, List.of(), "n: 1"));
            OutputSerializer serializer = registry.getSerializer(format);
            String list = serializer.serializeList(orders, Order.class);
            assertEquals(orders, serializer.deserializeList(list, Order.class), format + " list:\n" + list);
        }
        assertEquals(42, registry.deserialize(registry.serialize(42, OutputFormat.TEXT), OutputFormat.TEXT, Integer.class));
        assertEquals("two\nlines", registry.deserialize(registry.serialize("two\nlines", OutputFormat.TEXT),
            OutputFormat.TEXT, String.class));
    }

    @Test
    void textHoldsOnlySimpleValuesAndBadInputFailsAsASerializationError() {
        OutputSerializerRegistry registry = OutputSerializerRegistry.getInstance();
        assertFalse(registry.supportsType(OutputFormat.TEXT, Order.class));
        assertTrue(registry.supportsType(OutputFormat.TONL, Order.class));
        assertThrows(OutputSerializationException.class,
            () -> registry.getSerializer(OutputFormat.TEXT).deserializeList("a\nb", String.class));
        assertThrows(OutputSerializationException.class, () -> registry.deserialize("{oops", OutputFormat.JSON, Order.class));
        assertThrows(OutputSerializationException.class, () -> registry.deserialize("x", OutputFormat.TEXT, Integer.class));
        // TONL text with no header parses to null rather than throwing.
        assertNull(registry.deserialize("no header here", OutputFormat.TONL, Order.class));
    }
}
