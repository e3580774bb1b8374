/*
 * Abstract launcher typed by its input, whose subclasses start the request while a Callback
 * receives the typed output.
 */
package launcher;

/**
 * Starts the request a fragment registered; its result goes to the registered callback.
 */
public abstract class ResultLauncher<I> {

    public interface Callback<O> {
        void onResult(O result);
    }

    public abstract void launch(I input);
}
