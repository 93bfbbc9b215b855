/*
 * Encodes and decodes one message in the header-plus-payload format. A message built with the byte
 * constructor collects payload fields through out and turns them into data with encode; a message
 * read from a stream has data filled and is read field by field with a cursor, pos, that the read
 * methods advance. Read and write sides do not mix: out exists only for built messages, and pos is
 * only meaningful once data is set.
 */
package com.melmelix.crown.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One message, built and written by the client or read off a response stream. Both directions
 * use the same bytes, big-endian:
 *
 * <pre>
 * u8 major, u8 minor, u8 status (0 = ok, otherwise an error reply), i32 payloadLength, payload
 * </pre>
 *
 * The 7-byte header is fixed, so the payload always starts at byte 7. Payload fields have no
 * tags: byte and boolean 1 byte, short 2, int 4, string = writeUTF (u16 length + modified UTF-8),
 * byte[] = i32 length + bytes, int[]/short[]/String[] = i32 count + elements. An error reply
 * carries i32 code + string text.
 */
public class DataReader {

    private static final int HEADER = 7;

    public byte major;
    public byte minor;
    public int status;
    public int sequenceId;
    public boolean expectsReply;
    /** Set by a page that took the message, so later pages and PacketHandler skip it. */
    public boolean handled;
    /** The whole encoded message: header + payload. */
    public byte[] data;
    public String errorText;

    private ByteArrayOutputStream payload;
    private DataOutputStream out;
    /**
     * Cursor into data; starts at the payload.
     */
    private int pos = HEADER;

    public DataReader(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
        this.payload = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.payload);
    }

    /** Reads exactly one message off the stream. */
    public DataReader(DataInputStream in) throws IOException {
        this.data = new byte[HEADER];
        in.readFully(this.data);
        // The length int sits at bytes 3 to 6, so the cursor is placed there to reuse readInt;
        // e.g. header bytes 20 2 0 0 0 0 10 give length 10 and a 17-byte array.
        this.pos = 3;
        int length = readInt();
        // The header is kept and the array grown to hold the payload read next.
        this.data = Arrays.copyOf(this.data, HEADER + length);
        in.readFully(this.data, HEADER, length);
        // Sets the fields from the header and leaves pos at byte 7.
        readHeader();
    }

    /** The proxy flag (CMWAP gateway) does not apply on Android: the URL is opened directly. */
    public static HttpConnection open(String url, boolean proxy) throws IOException {
        return (HttpConnection) Connector.open(url);
    }

    /** Parses the header from byte 0 again and moves to the first payload byte. */
    public void readHeader() {
        this.major = this.data[0];
        this.minor = this.data[1];
        // Status is a signed byte, e.g. 0xFF reads as -1 and still counts as an error.
        this.status = this.data[2];
        this.pos = HEADER;
        if (isError()) {
            // Skips the 4-byte error code to reach the text, then rewinds so a caller can read the
            // code itself.
            this.pos += 4;
            this.errorText = readString();
            this.pos = HEADER;
        }
    }

    public boolean isError() {
        return this.status != 0;
    }

    /** Back to the first payload byte. */
    public void reset() {
        this.pos = HEADER;
    }

    public byte readByte() {
        return this.data[this.pos++];
    }

    public boolean readBoolean() {
        return this.data[this.pos++] != 0;
    }

    public short readShort() {
        this.pos += 2;
        // The high byte keeps its sign and the low one is masked, e.g. bytes 0xFF 0x38 give -200.
        return (short) ((this.data[this.pos - 2] << 8) | (this.data[this.pos - 1] & 0xFF));
    }

    public int readInt() {
        this.pos += 4;
        // Big-endian; the top byte is left unmasked, so it sets the sign.
        return (this.data[this.pos - 4] << 24) | ((this.data[this.pos - 3] & 0xFF) << 16)
                | ((this.data[this.pos - 2] & 0xFF) << 8) | (this.data[this.pos - 1] & 0xFF);
    }

    /** Modified UTF-8, as DataOutputStream.writeUTF writes it. */
    public String readString() {
        // The u16 length counts bytes, not chars, so the array is sized by bytes and n tells how
        // many chars were made.
        int end = (readShort() & 0xFFFF) + this.pos;
        char[] chars = new char[end - this.pos];
        int n = 0;
        while (this.pos < end) {
            int c = this.data[this.pos++] & 0xFF;
            // The lead byte decides the width: 0xE0 and up takes two more bytes, 0xC0 and up one;
            // e.g. 0xC3 0xA9 gives 0xE9. Continuation bytes are not checked.
            if (c >= 0xE0) {
                c = ((c & 0x0F) << 12) | ((this.data[this.pos++] & 0x3F) << 6) | (this.data[this.pos++] & 0x3F);
            } else if (c >= 0xC0) {
                c = ((c & 0x1F) << 6) | (this.data[this.pos++] & 0x3F);
            }
            chars[n++] = (char) c;
        }
        return new String(chars, 0, n);
    }

    public byte[] readBytes() {
        byte[] bytes = new byte[readInt()];
        System.arraycopy(this.data, this.pos, bytes, 0, bytes.length);
        this.pos += bytes.length;
        return bytes;
    }

    public int[] readInts() {
        int[] values = new int[readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt();
        }
        return values;
    }

    public short[] readShorts() {
        short[] values = new short[readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort();
        }
        return values;
    }

    public String[] readStrings() {
        String[] values = new String[readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readString();
        }
        return values;
    }

    /** Skips one byte[] field (i32 length + bytes) without keeping it. */
    public void skip() {
        int length = readInt();
        this.pos += length;
    }

    /** Skips one int[] field (i32 count + ints). */
    public void skipBlock() {
        int count = readInt();
        // Assumes 4-byte elements, so it fits int[] only, not short[] or String[].
        this.pos += count * 4;
    }

    public void writeByte(byte value) throws IOException {
        this.out.writeByte(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        this.out.writeBoolean(value);
    }

    public void writeInt(int value) throws IOException {
        this.out.writeInt(value);
    }

    public void writeString(String value) throws IOException {
        this.out.writeUTF(value);
    }

    /** Error reply: the int code, written before the text. */
    public void setCode(int code) throws IOException {
        writeInt(code);
    }

    /** Error reply: the text, written after the code. */
    public void setMessage(String text) throws IOException {
        // Also stored in errorText, as readHeader does on the reading side.
        this.errorText = text;
        writeString(text);
    }

    /** Marks the request as one that waits for a reply (HttpChannel tracks its timeout). */
    public void finish() throws IOException {
        // Sets a flag only; nothing is written to the payload.
        this.expectsReply = true;
    }

    /** Builds data = header + payload written so far. */
    public void encode() throws IOException {
        // The payload is taken as written so far; fields written after encode are not in data
        // until encode runs again.
        byte[] body = this.payload.toByteArray();
        ByteArrayOutputStream whole = new ByteArrayOutputStream(HEADER + body.length);
        DataOutputStream dos = new DataOutputStream(whole);
        dos.writeByte(this.major);
        dos.writeByte(this.minor);
        // Status is written as one byte, so only its low 8 bits survive.
        dos.writeByte(this.status);
        dos.writeInt(body.length);
        dos.write(body);
        // Replaces any earlier data, e.g. a 5-byte payload gives 12 bytes.
        this.data = whole.toByteArray();
    }
}
