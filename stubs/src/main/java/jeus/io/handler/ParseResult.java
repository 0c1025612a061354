/* Stand-in for the JEUS server's NIO framework (jeus.io): results of StreamContentReader.parseMessage other than a plain
 * message. */
package jeus.io.handler;

/**
 * What a {@link StreamContentReader} returns when a plain message or null does not say enough.
 */
public final class ParseResult {
    public enum Kind {
        /** the buffer must be able to hold {@link #getRequiredLength()} more bytes; read them and call again */
        UNDERFLOW,
        /** {@link #getMessage()} goes to the receiver and reading pauses until notifyMessageProcessDone() */
        DONE_AND_BUSY
    }

    private final Kind kind;
    private final int requiredLength;
    private final Object message;

    private ParseResult(Kind kind, int requiredLength, Object message) {
        this.kind = kind;
        this.requiredLength = requiredLength;
        this.message = message;
    }

    public static ParseResult underflow(int requiredLength) {
        return new ParseResult(Kind.UNDERFLOW, requiredLength, null);
    }

    public static ParseResult doneAndBusy(Object message) {
        return new ParseResult(Kind.DONE_AND_BUSY, 0, message);
    }

    public Kind getKind() {
        return kind;
    }

    public int getRequiredLength() {
        return requiredLength;
    }

    public Object getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ParseResult[" + kind + (kind == Kind.UNDERFLOW ? " " + requiredLength : "") + "]";
    }
}
