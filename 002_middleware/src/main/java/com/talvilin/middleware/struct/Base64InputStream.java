package com.talvilin.middleware.struct;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter stream that base64-encodes or decodes bytes as they are read, chosen by the options
 * passed in.
 */
public class Base64InputStream extends FilterInputStream
{

    private final boolean encode;            // Encoding or decoding
    private int bufferPosition;            // Current position in the buffer
    private final byte[] buffer;                // Small buffer holding converted data
    private final int bufferLength;            // Length of buffer (3 or 4)
    private int numSigBytes;            // Number of meaningful bytes in the buffer
    private int lineLength;
    private final boolean breakLines;        // Break lines at less than 80 characters
    private final int options;               // Record options used to create the stream.
    private final byte[] decodabet;          // Local copies to avoid extra method calls

    public Base64InputStream(InputStream in, int options) {
        super(in);
        this.options = options;
        // Option bit 1 selects encoding and bit 8 line breaks; without bit 1 the stream decodes.
        breakLines = (options & 8) > 0;   // break-lines option flag
        encode = (options & 1) > 0;       // encode option flag
        // Encoding emits 4 characters per 3 bytes read; decoding emits up to 3 bytes per 4
        // characters.
        bufferLength = encode ? 4 : 3;
        buffer = new byte[bufferLength];
        bufferPosition = -1;
        lineLength = 0;
        decodabet = Base64.getDecodabet(options);
    }

    public int read() throws IOException {
        // Do we need to get data?
        if (bufferPosition < 0) {
            if (encode) {
                byte[] b3 = new byte[3];
                int numBinaryBytes = 0;
                for (int i = 0; i < 3; i++) {
                    int b = in.read();
                    // If end of stream, b is -1.
                    if (b >= 0) {
                        b3[i] = (byte) b;
                        numBinaryBytes++;
                    } else {
                        break; // out of for loop
                    }   // end else: end of stream
                }   // end for: each needed input byte
                if (numBinaryBytes > 0) {
                    // A final group of only 1 or 2 bytes still yields 4 characters, since
                    // numSigBytes is set to 4.
                    Base64.encode3to4(b3, 0, numBinaryBytes, buffer, 0, options);
                    bufferPosition = 0;
                    numSigBytes = 4;
                } else {
                    return -1;
                }   // end else
            } else {
                // Else decoding
                byte[] b4 = new byte[4];
                int i = 0;
                for (i = 0; i < 4; i++) {
                    // Read four "meaningful" bytes, skipping white space (decodabet value -5 or below):
                    int b = 0;
                    do {
                        b = in.read();
                    }
                    while (b >= 0 && decodabet[b & 0x7f] <= -5);
                    if (b < 0) {
                        break; // Reads a -1 if end of stream
                    }
                    b4[i] = (byte) b;
                }   // end for: each needed input byte
                // Only a full group of 4 decodes; input ending mid-group throws, and ending before
                // any character is end of stream.
                if (i == 4) {
                    numSigBytes = Base64.decode4to3(b4, 0, buffer, 0, options);
                    bufferPosition = 0;
                } else if (i == 0) {
                    return -1;
                } else {
                    // Must have broken out from above.
                    throw new IOException("Improperly padded Base64 input.");
                }
            }
        }

        // Got data?
        if (bufferPosition >= 0) {
            // End of Base64 block?
            if (bufferPosition >= numSigBytes) {
                // A padded final group decodes to fewer than 3 bytes; bufferPosition is not reset
                // here, so later reads also return -1.
                return -1;
            }

            // Need to break lines? (maximum line length 76)
            if (encode && breakLines && lineLength >= 76) {
                lineLength = 0;
                return '\n';
            } else {
                lineLength++;   // This isn't important when decoding
                // but throwing an extra "if" seems
                // just as wasteful.
            }

            int b = buffer[bufferPosition++];

            if (bufferPosition >= bufferLength) {
                bufferPosition = -1;
            }

            return b & 0xFF; // This is how you "cast" a byte that's
            // intended to be unsigned.
        }
        else
        {
            throw new IOException("Error in Base64 code reading stream.");
        }
    } // end read

    /**
     * Returns -1 only when nothing was read; a stream ending partway gives a short count.
     */
    public int read( byte[] dest, int off, int len ) throws IOException {
        int i;
        int b;
        for( i = 0; i < len; i++ )
        {
            b = read();
            if( b >= 0 )
                dest[off + i] = (byte) b;
            else if( i == 0 )
                return -1;
            else
                break; // Out of 'for' loop
        }	// end for: each byte read
        return i;
    } // end read


} // end class Base64InputStream
