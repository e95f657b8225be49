package engine.instant.router.core.impl.callback;

/**
 * onResult runs once per start, on the thread that called request or preload.
 */
public interface ResultCallback {

    void onResult(Result result);

    /** The engine's outcome: code 0 when the engine was started, -1 when it was not. */
    class Result {
        private final int code;
        private final String message;

        public Result(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
