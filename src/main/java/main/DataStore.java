package main;

/** The store every GameCanvas shares; nothing is kept in it yet. */
public final class DataStore {
    /** Prepares the store when the canvas is built. */
    public static void init() {
    }
}
