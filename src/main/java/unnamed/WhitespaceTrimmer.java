/*
 * Strips characters that are whitespace or Unicode space characters from both ends of a
 * CharSequence and returns the subsequence between them.
 */
package unnamed;

public abstract class WhitespaceTrimmer extends TextBase {
  public static CharSequence trim(CharSequence value) {
    int startIndex = 0;
    boolean startDone = false;
    int endIndex = value.length() - 1;
    while (startIndex <= endIndex) {
      // Example: " a " stops with start 1 and end 1 and gives "a"; input that is all spaces pushes
      // start past end and gives an empty result.
      char ch = value.charAt(startDone ? endIndex : startIndex);
      boolean match = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
      if (startDone) {
        if (!match) {
          break;
        }
        endIndex--;
      } else if (match) {
        startIndex++;
      } else {
        startDone = true;
      }
    }
    return value.subSequence(startIndex, endIndex + 1);
  }
}
