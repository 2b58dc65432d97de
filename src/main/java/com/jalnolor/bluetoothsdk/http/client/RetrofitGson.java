/*
 * Builds the Gson that Retrofit uses to decode responses; its adapters turn placeholder text into
 * default values instead of failing. Integer, Double and Long, boxed or primitive, map "", "null"
 * and "(null)" to zero. String maps "null" and "(null)" to "0" and keeps "" as it is. Each adapter
 * writes values back as plain JSON primitives, and their private constructors mean only this class
 * creates them.
 */
package com.jalnolor.bluetoothsdk.http.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class RetrofitGson {
    /**
     * Both the boxed and the primitive class are registered because Gson looks adapters up by
     * exact type. Without the primitive entries, int, long and double fields would bypass these
     * adapters.
     */
    public static Gson buildGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Integer.class, new IntegerDefault0Adapter())
                .registerTypeAdapter(int.class, new IntegerDefault0Adapter())
                .registerTypeAdapter(Double.class, new DoubleDefault0Adapter())
                .registerTypeAdapter(double.class, new DoubleDefault0Adapter())
                .registerTypeAdapter(Long.class, new LongDefault0Adapter())
                .registerTypeAdapter(long.class, new LongDefault0Adapter())
                .registerTypeAdapter(String.class, new StringDefault0Adapter())
                .create();
    }

    // Integer类型null转换问题
    public static class IntegerDefault0Adapter implements JsonSerializer<Integer>, JsonDeserializer<Integer> {
        private IntegerDefault0Adapter() {
        }

        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // getAsString is tried first because it works for both number and string
                // primitives. For objects and arrays it throws, and the check is skipped. So ""
                // gives 0, "17" gives 17 and "abc" raises JsonSyntaxException.
                if (json.getAsString().equals("") || json.getAsString().equals("null") || json.getAsString().equals("(null)")) {//定义为Int类型,如果后台返回""或者null,则返回0
                    return 0;
                }
            } catch (Exception ignore) {
            }
            try {
                return json.getAsInt();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }

        @Override
        public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the value as a JSON number, so a zero produced from a placeholder is written
            // back as 0 and not as the original text.
            return new JsonPrimitive(src);
        }
    }

    // Double类型null转换问题
    public static class DoubleDefault0Adapter implements JsonSerializer<Double>, JsonDeserializer<Double> {
        private DoubleDefault0Adapter() {
        }

        @Override
        public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // Placeholders give 0.0, "2.5" gives 2.5, and any other non-numeric string ends as
                // JsonSyntaxException.
                if (json.getAsString().equals("") || json.getAsString().equals("null") || json.getAsString().equals("(null)")) {//定义为Double类型,如果后台返回""或者null,则返回0
                    return 0.0;
                }
            } catch (Exception ignore) {
            }
            try {
                return json.getAsDouble();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }

        @Override
        public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src);
        }
    }

    // long类型null转换问题
    public static class LongDefault0Adapter implements JsonSerializer<Long>, JsonDeserializer<Long> {
        private LongDefault0Adapter() {
        }

        @Override
        public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // The same placeholder rule as the Integer adapter, so "(null)" gives 0L and
                // "9000000000" gives 9000000000.
                if (json.getAsString().equals("") || json.getAsString().equals("null") || json.getAsString().equals("(null)")) {//定义为long类型,如果后台返回""或者null,则返回0
                    return 0L;
                }
            } catch (Exception ignore) {
            }
            try {
                return json.getAsLong();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }

        @Override
        public JsonElement serialize(Long src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src);
        }
    }

    // String类型null转换问题
    public static class StringDefault0Adapter implements JsonSerializer<String>, JsonDeserializer<String> {
        private StringDefault0Adapter() {
        }

        @Override
        public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // Unlike the numeric adapters, an empty string is returned as "". Only the words
                // null and (null) become "0", and a number such as 5 comes back as "5".
                if (json.getAsString().equals("null") || json.getAsString().equals("(null)")) {//定义为String类型,如果后台返回null,则返回"0"
                    return "0";
                }
            } catch (Exception ignore) {
            }
            try {
                return json.getAsString();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }

        @Override
        public JsonElement serialize(String src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src);
        }
    }
}
