package unnamed;

/**
 * Reads text from a string.
 */
public final class StringCursor {

   private String text;
   private int position;
   private StringBuffer buffer;

   /**
    * Cursor over text; next() returns '\0' past the end.
    */
   public StringCursor(String text) {
      this.text = text;
      position = 0;
      buffer = new StringBuffer();
   }

   /**
    * Skips whitespace and gets the next character in the string without reading it.
    */
   public final char peekNonWhitespace() {
      while (true) {
         // '\0' marks end of text; a literal NUL in the text looks the same as the end.
         char c = position < text.length() ? text.charAt(position) : '\0';
         switch (c) {
            case ' ':
            case '\n':
            case '\r': 
            case '\t':
               // Advances past the whitespace; the loop then checks the following char.
               next();
               break;
            default:
               return c;
         }
      }
   }

   /**
    * Reads the json value representation from the string.
    */
   public final JsonValue readValue() throws JsonException {
      JsonValue value = new JsonValue(this);
      // Only whitespace may follow the parsed value; any other trailing char throws JsonException.
      if (peekNonWhitespace() != '\0') {
         throw new JsonException();
      }
      return value;
   }

   /**
    * Reads the next character from the string.
    */
   public final char next() {
      return position < text.length() ? text.charAt(position++) : '\0';
   }

   /**
    * Removes the last character read.
    */
   public final void unread() {
      // At the start this does nothing. After next() returned '\0' at the end it still moves back
      // one char.
      if (position > 0) {
         --position;
      }
   }

   /**
    * Clear the internal string buffer.
    */
   public final StringBuffer clearBuffer() {
      // Returns the one shared buffer, emptied; earlier content is lost on each call.
      buffer.delete(0, buffer.length());
      return buffer;
   }
}
