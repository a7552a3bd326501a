/*
 * Jackson serializer that writes a Boolean as the JSON number 1 for true and 0 for false, instead
 * of a true or false literal.
 */
package com.yh.zenrovo.common.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class BooleanSerializer extends JsonSerializer<Boolean> {
    public BooleanSerializer() {
    }

    public void writeBool(Boolean value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // Unboxing needs a non-null value; Jackson normally writes nulls through its own null
        // serializer.
        jsonGenerator.writeNumber(value ? 1 : 0);
    }

    public void serialize(Boolean value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        this.writeBool(value, jsonGenerator, serializerProvider);
    }
}
