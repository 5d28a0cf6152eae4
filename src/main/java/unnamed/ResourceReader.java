/*
 * Reads big-endian integers, bytes and length-prefixed UTF-8 strings from a classpath resource.
 * The constructor opens the stream and consumes the first four bytes as the header, so every later
 * read starts after them. When the resource is absent the stream is null, and the reads return -1,
 * null or a zero Point instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
    private int header = 0;
    private InputStream stream;

    public ResourceReader(String name) {
        this.stream = this.getClass().getResourceAsStream(name);
        this.header = this.readInt();
    }

    public final void close() {
        try {
            this.stream.close();
        } catch (IOException e) {
        }

    }

    public final int getHeader() {
        return this.header;
    }

    public final int readByte() {
        if (this.stream != null) {
            try {
                return this.stream.read();
            } catch (IOException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final int readInt() {
        if (this.stream != null) {
            try {
                // Bytes come most significant first, so 0x00 0x00 0x10 0x00 gives 4096; an
                // IOException returns -1.
                return (this.stream.read() << 24) + (this.stream.read() << 16) + (this.stream.read() << 8) + this.stream.read();
            } catch (IOException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Decodes exactly like readInt.
     */
    public final int readOffsetInt() {
        if (this.stream != null) {
            try {
                return (this.stream.read() << 24) + (this.stream.read() << 16) + (this.stream.read() << 8) + this.stream.read();
            } catch (IOException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final int readCountInt() {
        if (this.stream != null) {
            try {
                return (this.stream.read() << 24) + (this.stream.read() << 16) + (this.stream.read() << 8) + this.stream.read();
            } catch (IOException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final String readString() {
        if (this.stream != null) {
            try {
                // A four-byte length precedes the bytes, which are decoded as UTF-8.
                int len = this.readInt();
                byte[] buf = new byte[len];
                this.stream.readNBytes(buf, 0, len);
                return new String(buf, "UTF-8");
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public final Point readPoint() {
        // Java evaluates arguments left to right, so x is read before y.
        return this.stream != null ? new Point(this.readCountInt(), this.readCountInt()) : new Point();
    }
}
