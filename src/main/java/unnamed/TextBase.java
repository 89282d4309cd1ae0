/*
 * Base of the text helpers such as WhitespaceTrimmer; it holds nothing of its own.
 */
package unnamed;

public abstract class TextBase {
}
