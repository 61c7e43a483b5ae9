package com.google.api.client.json.a;

import com.google.a.b.f;
import com.google.api.client.json.JsonGenerator;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Each method forwards one call straight to the writer and keeps no state of its own. The caller
 * must therefore issue calls in valid JSON order: a field name before its value, and matching
 * begin/end pairs.
 */
class b extends JsonGenerator {

    /** JSON writer. */
    private final f a;

    /** Factory from which this generator was created. */
    private final a b;

    b(a factory, f writer) {
        this.b = factory;
        this.a = writer;
        this.a.setLenient(true);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#flush()
     */
    @Override
    public void flush() {
        // The factory wraps the stream in an OutputStreamWriter, so output may stay buffered until
        // this is called.
        a.flush();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeBoolean(boolean)
     */
    @Override
    public void writeBoolean(boolean state) {
        a.value(state);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeEndArray()
     */
    @Override
    public void writeEndArray() {
        a.endArray();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeEndObject()
     */
    @Override
    public void writeEndObject() {
        a.endObject();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeFieldName(java.lang.String)
     */
    @Override
    public void writeFieldName(String name) {
        a.name(name);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNull()
     */
    @Override
    public void writeNull() {
        a.nullValue();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(int)
     */
    @Override
    public void writeNumber(int v) {
        a.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(long)
     */
    @Override
    public void writeNumber(long v) {
        a.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(java.math.BigInteger
     * )
     */
    @Override
    public void writeNumber(BigInteger v) {
        a.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(double)
     */
    @Override
    public void writeNumber(double v) {
        a.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(float)
     */
    @Override
    public void writeNumber(float v) {
        a.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeNumber(java.math.BigDecimal
     * )
     */
    @Override
    public void writeNumber(BigDecimal v) {
        a.value(v);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeStartArray()
     */
    @Override
    public void writeStartArray() {
        a.beginArray();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeStartObject()
     */
    @Override
    public void writeStartObject() {
        a.beginObject();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#writeString(java.lang.String)
     */
    @Override
    public void writeString(String text) {
        a.value(text);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonGenerator#enablePrettyPrint()
     */
    @Override
    public void enablePrettyPrint() {
        // Only output written after this call is affected, since the indent is set on the writer
        // as it goes.
        a.setIndent("  ");
    }

}
