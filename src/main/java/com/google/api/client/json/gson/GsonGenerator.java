/*
 * Maps each JsonGenerator call onto a single call on a Gson JsonWriter, so the caller drives the
 * document's structure one token at a time. The JsonWriter keeps the nesting state and throws
 * IllegalStateException on calls out of order, such as a value where a field name is required.
 * Output is buffered in the writer until flush or close.
 */
package com.google.api.client.json.gson;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import java.math.BigDecimal;
import java.math.BigInteger;

class GsonGenerator extends JsonGenerator {

    /** JSON writer. */
    private final JsonWriter writer;

    /** Factory from which this generator was created. */
    private final GsonFactory factory;

    /**
     * The writer is put into lenient mode before any output, so every later call uses the relaxed
     * rules.
     */
    GsonGenerator(GsonFactory factory, JsonWriter writer) {
        this.factory = factory;
        this.writer = writer;
        // Lenient mode lets numbers be NaN or infinite, which the strict writer rejects.
        this.writer.setLenient(true);
    }

    @Override
    public JsonFactory getFactory() {
        return factory;
    }

    @Override
    public void close() throws IOException {
        // Closing the JsonWriter also closes the Writer it wraps, and so the underlying stream.
        writer.close();
    }

    @Override
    public void writeNumber(String encodedValue) throws IOException {
        // jsonValue writes the string raw, without quotes or escaping, so encodedValue must
        // already be a valid JSON number literal; "1.50" is written as 1.50, keeping the trailing
        // zero.
        writer.jsonValue(encodedValue);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#flush()
     */
    @Override
    public void flush() throws IOException {
        // Pushes buffered text down to the wrapped Writer and flushes it.
        writer.flush();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeBoolean(boolean)
     */
    @Override
    public void writeBoolean(boolean state) throws IOException {
        writer.value(state);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeEndArray()
     */
    @Override
    public void writeEndArray() throws IOException {
        writer.endArray();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeEndObject()
     */
    @Override
    public void writeEndObject() throws IOException {
        writer.endObject();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeFieldName(java.lang.String)
     */
    @Override
    public void writeFieldName(String name) throws IOException {
        // A name is only accepted inside an object and must be followed by a value; two names in a
        // row make the writer throw IllegalStateException.
        writer.name(name);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNull()
     */
    @Override
    public void writeNull() throws IOException {
        writer.nullValue();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(int)
     */
    @Override
    public void writeNumber(int v) throws IOException {
        writer.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(long)
     */
    @Override
    public void writeNumber(long v) throws IOException {
        writer.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(java.math.BigInteger
     * )
     */
    @Override
    public void writeNumber(BigInteger v) throws IOException {
        writer.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(double)
     */
    @Override
    public void writeNumber(double v) throws IOException {
        // Because the writer is lenient, NaN and infinities are written as they are instead of
        // raising an exception.
        writer.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(float)
     */
    @Override
    public void writeNumber(float v) throws IOException {
        writer.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(java.math.BigDecimal
     * )
     */
    @Override
    public void writeNumber(BigDecimal v) throws IOException {
        // BigDecimal and BigInteger are written in their toString form, so new BigDecimal("1E+3")
        // comes out as 1E+3.
        writer.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeStartArray()
     */
    @Override
    public void writeStartArray() throws IOException {
        writer.beginArray();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeStartObject()
     */
    @Override
    public void writeStartObject() throws IOException {
        writer.beginObject();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeString(java.lang.String)
     */
    @Override
    public void writeString(String text) throws IOException {
        // A null text is written as JSON null, not as a quoted string.
        writer.value(text);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#enablePrettyPrint()
     */
    @Override
    public void enablePrettyPrint() {
        // Two-space indent puts each array element and object member on its own line; it applies
        // only to output written after this call.
        writer.setIndent("  ");
    }

}
