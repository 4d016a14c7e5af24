package de.lorsatec.android.fingersample.data;

/**
 * The result of a sign-in: success with its data, or an error.
 */
public class Result<T> {

    /**
     * Only the nested Success and Error can extend Result.
     */
    private Result() {
    }

    public final static class Success<T> extends Result<T> {
        private final T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    /**
     * Extends the raw Result, so an Error fits wherever any Result<T> is expected.
     */
    public final static class Error extends Result {
        private final Exception error;

        public Error(Exception error) {
            this.error = error;
        }
    }
}
