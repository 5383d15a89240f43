// Stand-in for the maker's org.braledex.util library: a promise already completed when made.
package org.braledex.util.promise;

import org.braledex.util.Function;

public final class Promise<V, E extends Exception> {

    private final V result;
    private final E exception;

    private Promise(final V result, final E exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <V, E extends Exception> Promise<V, E> resolved(final V result) {
        return new Promise<>(result, null);
    }

    public static <V, E extends Exception> Promise<V, E> rejected(final E exception) {
        return new Promise<>(null, exception);
    }

    public <VOUT> Promise<VOUT, E> then(final Function<? super V, VOUT, E> onResult) {
        return then(onResult, e -> {
            throw e;
        });
    }

    @SuppressWarnings("unchecked")
    public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(
            final Function<? super V, VOUT, EOUT> onResult,
            final Function<? super E, VOUT, EOUT> onException) {
        // The callback runs at once, as each promise here is already complete; a RuntimeException
        // it throws reaches the caller rather than the returned promise.
        try {
            return resolved(exception == null
                    ? onResult.apply(result) : onException.apply(exception));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return rejected((EOUT) e);
        }
    }

    public Promise<V, E> thenAlways(final Runnable always) {
        always.run();
        return this;
    }

    public V getOrThrow() throws E {
        if (exception != null) {
            throw exception;
        }
        return result;
    }
}
