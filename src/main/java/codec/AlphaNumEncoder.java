/*
 * Turns characters into values three at a time for its own mode. encode() reads from the
 * EncodeReader and adds one value per character. After every third value it writes a triplet and
 * asks Codes.lookAheadTest which mode the rest of the message suits; a different answer signals a
 * change to mode 0 and stops. handleEOD closes the segment in every case.
 */
package codec;

// Alpha = 3
final class AlphaNumEncoder extends Encoder {

    @Override
    public final void encode(EncodeReader encodeReader) {
        StringBuilder buildBuffer = new StringBuilder();
        char currentChar;
        while (encodeReader.hasMoreCharacters()) {
            currentChar = encodeReader.getCurrentChar();
            // pos is advanced before the look-ahead so the test starts at the next unread
            // character.
            encodeReader.pos++;
            encodeChar(currentChar, buildBuffer);
            if (buildBuffer.length() % 3 != 0) {
                continue;
            }
            Encoder.writeNextTriplet(encodeReader, buildBuffer);
            if (Codes.lookAheadTest(encodeReader.getMessage(), encodeReader.pos, getEncodingMode()) != getEncodingMode()) {
                encodeReader.signalEncoderChange(0);
                break;
            }
        }
        handleEOD(encodeReader, buildBuffer);
    }

    @Override
    final int encodeChar(char c, StringBuilder stringBuilder) {
        if (c == '\r') {
            stringBuilder.append((char) 0);
        } else if (c == ' ') {
            stringBuilder.append((char) 3);
        } else if (c == '*') {
            stringBuilder.append((char) 1);
        } else if (c == '>') {
            stringBuilder.append((char) 2);
        } else if (c >= '0' && c <= '9') {
            stringBuilder.append((char) (c - '0' + 4));
        } else if (c >= 'A' && c <= 'Z') {
            stringBuilder.append((char) (c - 'A' + 14));
        } else {
            Codes.illegalCharacter(c);
            throw null;
        }
        return 1;
    }

    @Override
    public final int getEncodingMode() {
        return 3;
    }

    @Override
    final void handleEOD(EncodeReader encodeReader, StringBuilder stringBuilder) {
        encodeReader.updateSymbolInfo(encodeReader.getCodewordCount());
        // Capacity still free in the symbol chosen for the current codeword count.
        int charsAndBytesLeft = encodeReader.getSymbolInfo().getDataCapacity() - encodeReader.getCodewordCount();
        int length = stringBuilder.length();
        // pos moves back by the buffer's current length, before the remaining-character checks
        // below.
        encodeReader.pos -= length;

        // The codeword is skipped only when remaining characters and free capacity are equal and
        // at most 1, e.g. 0 and 0 or 1 and 1; 1 and 3 writes it.
        if (encodeReader.getRemainingCharacters() > 1 || charsAndBytesLeft > 1 || encodeReader.getRemainingCharacters() != charsAndBytesLeft) {
            encodeReader.writeCodeword('\u00fe');
        }
        // A negative value means no new encoding was signalled, so mode 0 is chosen.
        if (encodeReader.getNewEncoding() < 0) {
            encodeReader.signalEncoderChange(0);
        }
    }
}
