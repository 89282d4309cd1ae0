/*
 * A RuntimeException whose only content is the message passed to it.
 */
package unnamed;

public final class CommandException extends RuntimeException {
  public CommandException(String message) {
    super(message);
  }
}
