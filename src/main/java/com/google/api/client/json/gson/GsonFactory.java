/*
 * Builds streaming JSON parsers and generators on top of Gson's JsonReader and JsonWriter. Each
 * parser input form (byte stream, byte stream plus charset, string) is turned into a Reader and
 * passed to createJsonParser(Reader), which wraps it in a JsonReader for a GsonParser. Output
 * streams are turned into a Writer the same way and wrapped in a JsonWriter for a GsonGenerator.
 * Each parser and generator keeps a reference to this factory.
 */
package com.google.api.client.json.gson;

import com.google.api.client.util.Charsets;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

public class GsonFactory extends JsonFactory {

    @Override
    public JsonParser createJsonParser(InputStream in) {
        // Bytes are always decoded as UTF-8 here, not with the platform default charset.
        return createJsonParser(new InputStreamReader(in, Charsets.UTF_8));
    }

    @Override
    public JsonParser createJsonParser(InputStream in, Charset charset) {
        // A null charset is not an error here; it falls back to the single-argument overload,
        // which decodes with UTF-8.
        return charset == null ? createJsonParser(in) : createJsonParser(new InputStreamReader(in, charset));
    }

    @Override
    public JsonParser createJsonParser(String value) {
        return createJsonParser(new StringReader(value));
    }

    @Override
    public JsonParser createJsonParser(Reader reader) {
        return new GsonParser(this, new JsonReader(reader));
    }

    @Override
    public JsonGenerator createJsonGenerator(OutputStream out, Charset charset) {
        // No null fallback here, unlike the two-argument parser overload: the charset goes
        // straight to the writer.
        return createJsonGenerator(new OutputStreamWriter(out, charset));
    }

    /**
     * Creates a new JSON generator from the specified writer.
     */
    public JsonGenerator createJsonGenerator(Writer writer) {
        // Closing the returned generator closes this JsonWriter and, through it, the given writer.
        return new GsonGenerator(this, new JsonWriter(writer));
    }

}
