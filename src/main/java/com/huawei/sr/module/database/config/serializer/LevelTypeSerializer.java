/*
 * Acts as a fastjson codec for LevelType. write turns a constant into its integer code 1 to 3.
 * deserialze parses the next JSON value and maps a number through convert or any other value
 * through valueOf on its text.
 */
package com.huawei.sr.module.database.config.serializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.huawei.sr.module.database.bean.LevelType;

import java.lang.reflect.Type;

/**
 * fastjson: stores LevelType as its code; reads the code or the constant name.
 */
public class LevelTypeSerializer implements ObjectSerializer, ObjectDeserializer {
    /**
     * A null level is written as JSON null and read back as null.
     */
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        if (object == null) {
            serializer.writeNull();
        } else {
            serializer.write(((LevelType) object).getValue());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object value = parser.parse();
        // Numbers go through convert, so an unknown code such as 0 yields null rather than an
        // exception.
        if (value instanceof Number) {
            return (T) LevelType.convert(((Number) value).intValue());
        }
        // Text must equal a constant name exactly, such as "CRITICAL"; any other text makes
        // valueOf throw IllegalArgumentException.
        return value == null ? null : (T) LevelType.valueOf(value.toString());
    }

    /**
     * Declares an integer literal as the expected token, matching the code that write produces.
     */
    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }
}
