// Stand-in for me.aflak.bluetooth.reader.SocketReader of the aflak Android Bluetooth library
// (not served here): the base of the classes that split a Bluetooth socket's stream into messages.
package me.aflak.bluetooth.reader;

import java.io.IOException;
import java.io.InputStream;

public abstract class SocketReader {

    protected InputStream inputStream;

    public SocketReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Blocks until the next whole message has arrived; throws when the stream ends.
     */
    public abstract byte[] read() throws IOException;
}
