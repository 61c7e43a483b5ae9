/*
 * Adapts Gson's pull-based JsonReader into the JsonParser token stream, one token for each
 * nextToken call. A START_OBJECT or START_ARRAY is only peeked when it is reported; its opening
 * bracket is consumed at the start of the next nextToken call, unless skipChildren first skips the
 * whole container. currentNameStack holds one slot per open container, overwritten by each field
 * name, so getCurrentName reports the name of the innermost field. Scalar values are kept as text
 * in currentText and converted only when a numeric getter asks for them.
 */
package com.google.api.client.json.gson;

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

class GsonParser extends JsonParser {

    /** JSON reader. */
    private final JsonReader reader;

    /** Factory from which this parser was created. */
    private final GsonFactory factory;

    /** Current token. */
    private JsonToken currentToken;

    /** Current text value. */
    private String currentText;

    /** Current field name for each open array or object. */
    private List<String> currentNameStack = new ArrayList<String>();

    GsonParser(GsonFactory factory, JsonReader reader) {
        this.factory = factory;
        this.reader = reader;
        // Lenient reading accepts input that strict mode rejects, such as unquoted or
        // single-quoted names and strings.
        this.reader.setLenient(true);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#close()
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getCurrentName()
     */
    @Override
    public String getCurrentName() {
        // Example for {"a":[1]}: after FIELD_NAME and START_ARRAY the name is "a"; while on the
        // number 1 it is null, because the array pushed its own empty slot; outside any container
        // it is null.
        return currentNameStack.isEmpty() ? null : currentNameStack.get(currentNameStack.size() - 1);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getCurrentToken()
     */
    @Override
    public JsonToken getCurrentToken() {
        return currentToken;
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getFactory()
     */
    @Override
    public JsonFactory getFactory() {
        return factory;
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getByteValue()
     */
    @Override
    public byte getByteValue() {
        checkNumber();
        // Byte.valueOf throws NumberFormatException for text such as "1.5", or "300", which is
        // outside the byte range.
        return Byte.valueOf(currentText);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getShortValue()
     */
    @Override
    public short getShortValue() {
        checkNumber();
        return Short.valueOf(currentText);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getIntValue()
     */
    @Override
    public int getIntValue() {
        checkNumber();
        // Integer.valueOf throws NumberFormatException for an exponent literal like "1e3", even
        // though nextToken reports it as VALUE_NUMBER_INT.
        return Integer.valueOf(currentText);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getFloatValue()
     */
    @Override
    public float getFloatValue() {
        checkNumber();
        // Float.valueOf accepts both integer and decimal text, so "2" gives 2.0f.
        return Float.valueOf(currentText);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getBigIntegerValue()
     */
    @Override
    public BigInteger getBigIntegerValue() {
        checkNumber();
        // new BigInteger("1.0") throws NumberFormatException, so this works only for integer text.
        return new BigInteger(currentText);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getDecimalValue()
     */
    @Override
    public BigDecimal getDecimalValue() {
        checkNumber();
        return new BigDecimal(currentText);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getDoubleValue()
     */
    @Override
    public double getDoubleValue() {
        checkNumber();
        return Double.valueOf(currentText);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getLongValue()
     */
    @Override
    public long getLongValue() {
        checkNumber();
        return Long.valueOf(currentText);
    }

    /**
     * Ensures the current token is a number.
     */
    private void checkNumber() {
        // Throws IllegalArgumentException before any conversion when the current token is not a
        // number.
        Preconditions.checkArgument(currentToken == JsonToken.VALUE_NUMBER_INT || currentToken == JsonToken.VALUE_NUMBER_FLOAT);
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#getText()
     */
    @Override
    public String getText() {
        // Holds the bracket for structural tokens, the name for FIELD_NAME, the literal for
        // values, and null once the document has ended.
        return currentText;
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#nextToken()
     */
    @Override
    public JsonToken nextToken() throws IOException {
        // Consume beginObject/beginArray if necessary...
        if (currentToken != null) {
            // The bracket reported by the previous call is consumed only now; the null pushed
            // becomes that container's name slot until its first field name arrives.
            switch (currentToken) {
                case START_OBJECT:
                    reader.beginObject();
                    currentNameStack.add(null);
                    break;
                case START_ARRAY:
                    reader.beginArray();
                    currentNameStack.add(null);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
        // Peek the next token is enough to know how to proceed...
        com.google.gson.stream.JsonToken token;
        try {
            // An EOFException from peek is treated as the end of the document rather than as an
            // error.
            token = reader.peek();
        } catch (EOFException eof) {
            token = com.google.gson.stream.JsonToken.END_DOCUMENT;
        }
        // Map the stream token to a JSON token...
        switch (token) {
            // Only peeked, not consumed, so skipChildren can still skip the whole array in one
            // call.
            case BEGIN_ARRAY:
                currentText = "[";
                currentToken = JsonToken.START_ARRAY;
                break;
            case END_ARRAY:
                currentText = "]";
                currentToken = JsonToken.END_ARRAY;
                // Removing the array's slot makes getCurrentName report the enclosing field again,
                // e.g. "a" after the ] in {"a":[1]}.
                currentNameStack.remove(currentNameStack.size() - 1);
                reader.endArray();
                break;
            case BEGIN_OBJECT:
                currentText = "{";
                currentToken = JsonToken.START_OBJECT;
                break;
            case END_OBJECT:
                currentText = "}";
                currentToken = JsonToken.END_OBJECT;
                currentNameStack.remove(currentNameStack.size() - 1);
                reader.endObject();
                break;
            case BOOLEAN:
                // nextBoolean consumes the value and reports which literal it was.
                if (reader.nextBoolean()) {
                    currentText = "true";
                    currentToken = JsonToken.VALUE_TRUE;
                } else {
                    currentText = "false";
                    currentToken = JsonToken.VALUE_FALSE;
                }
                break;
            case NULL:
                currentText = "null";
                currentToken = JsonToken.VALUE_NULL;
                reader.nextNull();
                break;
            case STRING:
                currentText = reader.nextString();
                currentToken = JsonToken.VALUE_STRING;
                break;
            case NUMBER:
                // nextString returns the number literal exactly as written, so no precision is
                // lost until a getter converts it.
                currentText = reader.nextString();
                // Check if we have a floating point number.
                currentToken = currentText.indexOf('.') == -1 ? JsonToken.VALUE_NUMBER_INT
                        : JsonToken.VALUE_NUMBER_FLOAT;
                break;
            case NAME:
                currentText = reader.nextName();
                currentToken = JsonToken.FIELD_NAME;
                // A name only appears inside an object, whose slot was pushed when it was entered,
                // so the stack is never empty here.
                currentNameStack.set(currentNameStack.size() - 1, currentText);
                break;
            default:
                // END_DOCUMENT falls here, so nextToken then returns null and getCurrentToken
                // reports null.
                currentText = null;
                currentToken = null;
                break;
        }
        return currentToken;
    }

    /*
     * (non-Javadoc)
     * @see com.google.api.client.json.JsonParser#skipChildren()
     */
    @Override
    public JsonParser skipChildren() throws IOException {
        // Skip the value/object/array...
        if (currentToken != null) {
            // skipValue consumes the peeked container through its closing bracket; nothing was
            // pushed for it, so the name stack needs no pop, and the next nextToken reads whatever
            // follows.
            switch (currentToken) {
                case START_OBJECT:
                    reader.skipValue();
                    currentText = "}";
                    currentToken = JsonToken.END_OBJECT;
                    break;
                case START_ARRAY:
                    reader.skipValue();
                    currentText = "]";
                    currentToken = JsonToken.END_ARRAY;
                    break;
                // Scalar values were already consumed by nextToken, so there is nothing to skip.
                default:
                    // Do nothing.
                    break;
            }
        }
        return this;
    }

}
