package com.google.api.client.json.a;

import com.google.api.client.util.Preconditions;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.gson.stream.JsonReader;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapts the pull reader to JsonParser. START_OBJECT and START_ARRAY are only peeked when
 * reported. The reader consumes them on the following nextToken or skipChildren call, which is
 * what lets skipChildren skip a container in one step.
 */
class c extends JsonParser {

    /** JSON reader. */
    private final JsonReader a;

    /** Factory from which this parser was created. */
    private final a b;

    /** Current token. */
    private JsonToken d_2;

    /** Current text value. */
    private String e_2;

    /** Current field name for each open array or object. */
    private List<String> c = new ArrayList<String>();

    c(a factory, JsonReader reader) {
        this.b = factory;
        this.a = reader;
        this.a.setLenient(true);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#close()
     */
    @Override
    public void close() throws IOException {
        a.close();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getCurrentName()
     */
    @Override
    public String getCurrentName() {
        // The stack holds one slot per open container. An array's slot stays null, and so does an
        // object's slot before its first field. Inside an array this therefore returns null, not
        // the enclosing field's name.
        return c.isEmpty() ? null : c.get(c.size() - 1);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getCurrentToken()
     */
    @Override
    public JsonToken getCurrentToken() {
        return d_2;
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getFactory()
     */
    @Override
    public JsonFactory getFactory() {
        return b;
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getByteValue()
     */
    @Override
    public byte getByteValue() {
        // Every numeric getter parses the stored text again on each call. For example, "3.5" works
        // for getDoubleValue, but getIntValue on it throws NumberFormatException.
        a();
        return Byte.valueOf(e_2);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getShortValue()
     */
    @Override
    public short getShortValue() {
        a();
        return Short.valueOf(e_2);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getIntValue()
     */
    @Override
    public int getIntValue() {
        a();
        return Integer.valueOf(e_2);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getFloatValue()
     */
    @Override
    public float getFloatValue() {
        a();
        return Float.valueOf(e_2);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getBigIntegerValue()
     */
    @Override
    public BigInteger getBigIntegerValue() {
        a();
        return new BigInteger(e_2);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getDecimalValue()
     */
    @Override
    public BigDecimal getDecimalValue() {
        a();
        return new BigDecimal(e_2);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getDoubleValue()
     */
    @Override
    public double getDoubleValue() {
        a();
        return Double.valueOf(e_2);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getLongValue()
     */
    @Override
    public long getLongValue() {
        a();
        return Long.valueOf(e_2);
    }

    /**
     * Ensures the current token is a number.
     */
    private void a() {
        Preconditions.checkArgument(d_2 == JsonToken.VALUE_NUMBER_INT || d_2 == JsonToken.VALUE_NUMBER_FLOAT);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getText()
     */
    @Override
    public String getText() {
        return e_2;
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#nextToken()
     */
    @Override
    public JsonToken nextToken() throws IOException {
        // Consume beginObject/beginArray if necessary...
        if (d_2 != null) {
            // This consumes the begin token reported by the previous call and pushes an empty name
            // slot for the new container.
            switch (d_2) {
                case START_OBJECT:
                    a.beginObject();
                    c.add(null);
                    break;
                case START_ARRAY:
                    a.beginArray();
                    c.add(null);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
        // Peek the next token is enough to know how to proceed...
        com.google.gson.stream.JsonToken token;
        try {
            // Running out of input is reported as END_DOCUMENT, which reaches the default branch
            // and returns null.
            token = a.peek();
        } catch (EOFException eof) {
            token = com.google.gson.stream.JsonToken.END_DOCUMENT;
        }
        // Map the stream token to a JSON token...
        switch (token) {
            case BEGIN_ARRAY:
                e_2 = "[";
                d_2 = JsonToken.START_ARRAY;
                break;
            case END_ARRAY:
                e_2 = "]";
                d_2 = JsonToken.END_ARRAY;
                // This pops the slot pushed when the container was entered. Unlike the begin
                // tokens, end tokens are consumed immediately.
                c.remove(c.size() - 1);
                a.endArray();
                break;
            case BEGIN_OBJECT:
                e_2 = "{";
                d_2 = JsonToken.START_OBJECT;
                break;
            case END_OBJECT:
                e_2 = "}";
                d_2 = JsonToken.END_OBJECT;
                c.remove(c.size() - 1);
                a.endObject();
                break;
            case BOOLEAN:
                if (a.nextBoolean()) {
                    e_2 = "true";
                    d_2 = JsonToken.VALUE_TRUE;
                } else {
                    e_2 = "false";
                    d_2 = JsonToken.VALUE_FALSE;
                }
                break;
            case NULL:
                e_2 = "null";
                d_2 = JsonToken.VALUE_NULL;
                a.nextNull();
                break;
            case STRING:
                e_2 = a.nextString();
                d_2 = JsonToken.VALUE_STRING;
                break;
            case NUMBER:
                // Only a '.' marks a float. "42" is INT and "4.2" is FLOAT, but "1e3" has no '.'
                // and is reported as VALUE_NUMBER_INT.
                e_2 = a.nextString();
                // Check if we have a floating point number.
                d_2 = e_2.indexOf('.') == -1 ? JsonToken.VALUE_NUMBER_INT
                        : JsonToken.VALUE_NUMBER_FLOAT;
                break;
            case NAME:
                e_2 = a.nextName();
                d_2 = JsonToken.FIELD_NAME;
                // This overwrites the innermost slot, so each object slot always holds the latest
                // field name seen.
                c.set(c.size() - 1, e_2);
                break;
            default:
                // END_DOCUMENT lands here, and both the token and the text become null.
                e_2 = null;
                d_2 = null;
                break;
        }
        return d_2;
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#skipChildren()
     */
    @Override
    public JsonParser skipChildren() throws IOException {
        // Skip the value/object/array...
        if (d_2 != null) {
            switch (d_2) {
                case START_OBJECT:
                    // The begin token was never consumed, so skipValue drops the whole container.
                    // The token is set to END_* so that the next nextToken does not consume a
                    // begin token and leaves the name stack as it was.
                    a.skipValue();
                    e_2 = "}";
                    d_2 = JsonToken.END_OBJECT;
                    break;
                case START_ARRAY:
                    a.skipValue();
                    e_2 = "]";
                    d_2 = JsonToken.END_ARRAY;
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
        return this;
    }

}
