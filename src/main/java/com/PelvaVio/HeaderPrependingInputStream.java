/*
 * Hands back the bytes of a fixed header in place of the wrapped stream's first bytes, so the
 * stream keeps its length while its start is replaced. The constructor picks the header from
 * headerMode. position counts the bytes consumed, so each read method knows how much of the header
 * is still due. loadBitmap in AnimatedSprite passes 1 for its background ids and 0 otherwise, then
 * decodes the result with BitmapFactory.
 */
package com.PelvaVio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that replaces the first bytes of the wrapped stream
 * with a fixed PNG or JPEG header.
 */
public class HeaderPrependingInputStream extends InputStream {
    InputStream source;
    int headerMode;
    /**
     * Source bytes consumed so far, advanced by every read and skip. The header is substituted
     * only while this is below activeHeader.length.
     */
    int position;
    byte pngHeader[] = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 'I', 'H', 'D', 'R', 0x00, 0x00};
    byte jpegHeader[] = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0x00, 0x10, 0x4A, 0x46, 0x49, 0x46, 0x00};
    byte activeHeader[] = null;
    /**
     * Constructor that selects header based on mode.
     * @param source Input stream to wrap
     * @param headerMode 0 for PNG header, any other value for JPEG header
     */
    public HeaderPrependingInputStream(InputStream source, int headerMode) {
        this.source = source;
        this.position = 0;
        this.headerMode = headerMode;
        this.activeHeader = headerMode == 0 ? pngHeader : jpegHeader;
    }
    @Override
    public int available() throws IOException {
        return source.available();
    }
    @Override
    public void close() throws IOException {
        source.close();
    }
    @Override
    public int read() throws IOException {
        int retVal;
        if (position < activeHeader.length) {
            retVal = activeHeader[position] & 0xFF;
            // The source byte is read and dropped so that header byte k replaces source byte k
            // rather than being inserted before it.
            source.read();
        } else
            retVal = source.read();
        ++position;
        return retVal;
    }
    @Override
    public int read(byte[] b) throws IOException {
        int oldPosition = this.position;
        // The source is read first, then any header bytes still due are written over the start of
        // the buffer. With position 5 before the call, b[0] gets activeHeader[5], b[1] gets
        // activeHeader[6], and so on to the end of the header or of b.
        int ret = source.read(b);
        this.position += ret;
        if (oldPosition < activeHeader.length) {
            for (int i = 0; i < activeHeader.length - oldPosition && i < b.length; ++i) {
                b[i] = activeHeader[oldPosition + i];
            }
            return ret;
        } else
            return ret;
    }
    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        int oldPosition = this.position;
        int ret = source.read(b, offset, length);
        this.position += ret;
        if (oldPosition < activeHeader.length) {
            // The same overwrite as read(byte[]), but it starts at offset and is bounded by
            // length.
            for (int i = 0; i < activeHeader.length - oldPosition && i < length; ++i) {
                b[offset + i] = activeHeader[oldPosition + i];
            }
            return ret;
        } else
            return ret;
    }
    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes count toward position, so header bytes inside a skipped range are never
        // delivered.
        long ret = source.skip(n);
        position += ret;
        return ret;
    }


}
