/*
 * Maps one character to one or two values for its mode and returns how many values it appended.
 * Characters above 127 get a two-value prefix and are then encoded again as c minus 128.
 */
package codec;

// Symbol = 2
final class SymbolEncoder extends Encoder {

    @Override
    final int encodeChar(char c, StringBuilder stringBuilder) {
        int w;
        // Space, digits and lowercase letters take one value: 3, 4 to 13 and 14 to 39; e.g. 'c'
        // gives 16.
        if (c == ' ')
            stringBuilder.append((char) 3);
        else if (c >= '0' && c <= '9')
            stringBuilder.append((char) (c - '0' + 4));
        else if (c >= 'a' && c <= 'z')
            stringBuilder.append((char) (c - 'a' + 14));
        else if (c < ' ') {
            stringBuilder.append((char) 0);
            stringBuilder.append(c);
            w = 2;
            return w;
        } else if (c >= '!' && c <= '/') {
            stringBuilder.append((char) 1);
            stringBuilder.append((char) (c - '!'));
            w = 2;
            return w;
        } else if (c >= ':' && c <= '@') {
            stringBuilder.append((char) 1);
            stringBuilder.append((char) (c - ':' + 15));
            w = 2;
            return w;
        } else if (c >= '[' && c <= '_') {
            stringBuilder.append((char) 1);
            stringBuilder.append((char) (c - '[' + 22));
            w = 2;
            return w;
        } else if (c == '`') {
            stringBuilder.append((char) 2);
            stringBuilder.append((char) (c - '`'));
            w = 2;
            return w;
        } else if (c >= 'A' && c <= 'Z') {
            stringBuilder.append((char) 2);
            stringBuilder.append((char) (c - 'A' + 1));
            w = 2;
            return w;
        } else if (c >= '{' && c <= 127) {
            stringBuilder.append((char) 2);
            stringBuilder.append((char) (c - '{' + 27));
            w = 2;
            return w;
        } else {
            stringBuilder.append((char) 1);
            stringBuilder.append((char) 30);
            w = 2;
            return w + encodeChar((char) (c - 128), stringBuilder);
        }

        w = 1;
        return w;
    }

    @Override
    public final int getEncodingMode() {
        return 2;
    }
}
