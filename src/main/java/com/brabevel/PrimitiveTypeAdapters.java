/*
 * Gson TypeAdapters for Boolean and Integer that accept loosely typed JSON. Each writes null or
 * the plain value, reads nulls, numbers and strings, and throws IllegalStateException for any
 * other token.
 */
package com.brabevel;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The type Primitive type adapters.
 */
public class PrimitiveTypeAdapters {
    private static final String TAG = PrimitiveTypeAdapters.class.getSimpleName();
    /**
     * The constant BOOLEAN_ADAPTER.
     */
    public static final TypeAdapter<Boolean> BOOLEAN_ADAPTER = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter jsonWriter, Boolean aBoolean) throws IOException {
            if (aBoolean == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.value(aBoolean);
            }
        }

        @Override
        public Boolean read(JsonReader jsonReader) throws IOException {
            final JsonToken jsonToken = jsonReader.peek();
            switch (jsonToken) {
                case NULL:
                    jsonReader.nextNull();
                    return null;
                case STRING:
                    final String stringValue = jsonReader.nextString();
                    // The check is case-sensitive: only "true" and "1" give true, so "TRUE" or
                    // "yes" read as false rather than failing.
                    return stringValue.equals("true") || stringValue.equals("1");
                case BOOLEAN:
                    return jsonReader.nextBoolean();
                case NUMBER:
                    // Any non-zero int is true, for example 2 or -1. nextInt throws
                    // NumberFormatException for a value such as 1.5 that is not an int.
                    return jsonReader.nextInt() != 0;
                default:
                    throw new IllegalStateException(
                            "Expected BOOLEAN or NUMBER but was " + jsonToken
                    );
            }
        }
    };

    /**
     * The constant INTEGER_ADAPTER.
     */
    public static final TypeAdapter<Integer> INTEGER_ADAPTER = new TypeAdapter<Integer>() {
        @Override
        public void write(JsonWriter jsonWriter, Integer integer) throws IOException {
            if (integer == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.value(integer);
            }
        }

        @Override
        public Integer read(JsonReader jsonReader) throws IOException {
            final JsonToken jsonToken = jsonReader.peek();
            switch (jsonToken) {
                case NULL:
                    jsonReader.nextNull();
                    return null;
                case NUMBER:
                    return jsonReader.nextInt();
                case STRING:
                    final String stringValue = jsonReader.nextString();
                    // An empty string reads as null, the same as JSON null.
                    if (stringValue.equals("")) {
                        return null;
                    } else {
                        // Other strings must parse as a decimal int: "42" gives 42, while "4.2" or
                        // " 42" throws NumberFormatException.
                        return Integer.valueOf(stringValue);
                    }
                default:
                    // Booleans, arrays and objects end up here.
                    throw new IllegalStateException(
                            "Expected BOOLEAN or NUMBER but was " + jsonToken
                    );
            }
        }
    };
}
