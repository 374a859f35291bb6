package com.talvilin.middleware.struct;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Filter stream that base64-encodes or decodes bytes as they are written; output appears only once
 * a full group is buffered.
 */
public class Base64OutputStream extends FilterOutputStream
{
    private final boolean encode;            // Encoding or decoding
    private int bufferPosition;            // Current position in the buffer
    private final int bufferLength;        // Length of buffer (3 or 4)
    private int lineLength;
    private final boolean breakLines;        // Break lines at less than 80 characters
    private final int options;               // Record options
    private final byte[] decodabet;          // Local copies to avoid extra method calls
    private byte[] buffer;                // Buffered data for output
    private final byte[] tmpBuffer;            // Temporary holder for input data
    private boolean suspended;         // Currently suspended?

    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        breakLines = (options & 8) != 0;   // break-lines option flag
        encode = (options & 1) != 0;       // encode option flag
        // Sizes are the reverse of the input stream: encoding collects 3 bytes, decoding collects
        // 4 characters.
        bufferLength = encode ? 3 : 4;
        buffer = new byte[bufferLength];
        bufferPosition = 0;
        lineLength = 0;
        suspended = false;
        tmpBuffer = new byte[4];
        this.options = options;
        decodabet = Base64.getDecodabet(options);
    }

    public void write(int theByte) throws IOException {
        // Encoding suspended?
        if (suspended) {
            out.write(theByte);
            return;
        }

        // Encode?
        if (encode) {
            buffer[bufferPosition++] = (byte) theByte;
            if (bufferPosition >= bufferLength)   // Enough to encode.
            {
                out.write(Base64.encode3to4(tmpBuffer, buffer, bufferLength, options));

                lineLength += 4;
                // Length grows in steps of 4, so a line breaks after 76 characters, which is 19
                // groups.
                if (breakLines && lineLength >= 76) {
                    out.write('\n');
                    lineLength = 0;
                }   // end if: end of line

                bufferPosition = 0;
            }   // end if: enough to output
        } else {
            // Else, Decoding

            // Meaningful Base64 character? (-5 marks white space)
            if (decodabet[theByte & 0x7f] > -5) {
                buffer[bufferPosition++] = (byte) theByte;
                if (bufferPosition >= bufferLength)   // Enough to output.
                {
                    int len = Base64.decode4to3(buffer, 0, tmpBuffer, 0, options);
                    out.write(tmpBuffer, 0, len);
                    bufferPosition = 0;
                }   // end if: enough to output
            } // end if: meaningful base64 character
            else if (decodabet[theByte & 0x7f] != -5) {
                throw new IOException("Invalid character in Base64 data.");
            }
        }   // end else: decoding
    } // end write

    public void write( byte[] theBytes, int off, int len ) throws IOException {
        // Encoding suspended?
        if( suspended ) {
            out.write( theBytes, off, len );
            return;
        }

        for( int i = 0; i < len; i++ )
            write( theBytes[ off + i ] );

    } // end write

    /**
     * When encoding, a partial 1- or 2-byte group is written as one encoded block; a partial group
     * when decoding cannot be completed and throws.
     */
    public void flushBuffer() throws IOException {
        if( bufferPosition > 0 ) {
            if( encode )
            {
                out.write( Base64.encode3to4( tmpBuffer, buffer, bufferPosition, options ) );
                bufferPosition = 0;
            }
            else {
                throw new IOException( "Base64 input not properly padded." );
            }
        }
    } // end flush

    /**
     * Flushing must come before super.close() or the last partial group is lost; the stream cannot
     * be used after close.
     */
    public void close() throws IOException {
        // 1. Ensure that pending characters are written
        flushBuffer();

        // 2. Actually close the stream
        // Base class both flushes and closes.
        super.close();

        buffer = null;
        out = null;
    } // end close
}
