/*
 * Decrypts an encrypted command message and hands the plaintext to the plain command parser.
 * isValid decodes the text after its two-character prefix, takes the first 8 bytes as the nonce
 * and XORs the rest with keystream blocks. It then rewrites text with an "&0" prefix so that
 * CommandParser.isValid parses it, and getText swaps the reply's first two characters for "&1".
 */
package unnamed;

public final class EncryptedCommandParser extends CommandParser {
    public EncryptedCommandParser(String text, String sender) {
        super(text, sender);
    }

    public final boolean isValid() {
        logParser("cipherText = " + text);
        byte[] data = PayloadDecoder.decode(text.substring(2));
        if (data == null) {
            return false;
        }
        if (data.length < 8 + 1) {
            return false;
        }

        byte[] ivs = new byte[8];

        System.arraycopy(data, 0, ivs, 0, 8);

        byte[] encText = new byte[data.length - ivs.length];
        System.arraycopy(data, ivs.length, encText, 0, data.length - ivs.length);

        ChaCha20 cipher = new ChaCha20();

        byte[] ks = new byte[64];
        byte[] plainText = new byte[encText.length];

        // XOR with a new 64-byte keystream block for every 64 bytes of input
        for (int i = 0; i < encText.length; i++) {
            if ((i & 63) == 0) {
                // The block index is i / 64, so a 70-byte body uses block 0 for bytes 0-63 and
                // block 1 for bytes 64-69.
                ks = cipher.keystreamBlock(ivs, i / 64);
            }
            plainText[i] = (byte)(encText[i] ^ ks[i & 63]);
        }

        // new String decodes with the platform default charset; the added prefix is what the
        // parent's position += 2 skips.
        text = "&0" + new String(plainText);

        logParser("openText = " + text);

        return super.isValid();
    }

    public final String getText() {
        return "&1" + super.getText().substring(2);
    }
}
