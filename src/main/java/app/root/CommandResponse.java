package app.root;

/**
 * The outcome of a script run, exposing only a success flag.
 */
interface CommandResponse {
    boolean isSuccess();
}
