/*
 * Turns an object into a string by handing it to the shared serializer registry, either in a given
 * format or in one read from the object's class.
 */
package com.zalsavan.agents.output;

import com.zalsavan.output.OutputFormat;
import com.zalsavan.output.OutputSerializerRegistry;
import com.zalsavan.output.annotations.Formatted;

public class AgentOutputFormatter {

    public String serialize(Object data, OutputFormat format) {
        return OutputSerializerRegistry.getInstance().serialize(data, format);
    }

    /**
     * The data must be non-null, because its runtime class decides the format.
     */
    public String serialize(Object data) {
        OutputFormat format = detectOutputFormat(data.getClass());
        return serialize(data, format);
    }

    /**
     * Only the class passed in is checked, so a format set on a superclass applies only if the
     * annotation type is inherited; otherwise JSON is used.
     */
    public OutputFormat detectOutputFormat(Class<?> clazz) {
        if (clazz.isAnnotationPresent(Formatted.class)) {
            return clazz.getAnnotation(Formatted.class).value();
        }
        return OutputFormat.JSON;
    }
}
