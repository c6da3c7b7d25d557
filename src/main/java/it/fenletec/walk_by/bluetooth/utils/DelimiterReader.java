package it.fenletec.walk_by.bluetooth.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.aflak.bluetooth.reader.SocketReader;

/**
 * Splits the receiver's stream into frames. A frame starts with 0x02 (STX) and ends with 0x03
 * (ETX); inside it these bytes and 0x10 are sent stuffed (0x10 0x82, 0x10 0x83, 0x10 0x90), so a
 * bare 0x03 can only end a frame. read() gives the bytes between the two, still stuffed; bytes
 * outside a frame are dropped.
 */
public class DelimiterReader extends SocketReader {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;

    public DelimiterReader(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public byte[] read() throws IOException {
        int b;
        do {
            b = next();
        } while (b != STX);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while ((b = next()) != ETX) {
            if (b == STX) {
                // a frame cut short: start again from this one
                frame.reset();
            } else {
                frame.write(b);
            }
        }
        return frame.toByteArray();
    }

    private int next() throws IOException {
        int b = inputStream.read();
        if (b < 0) {
            throw new IOException("Stream closed");
        }
        return b;
    }
}
