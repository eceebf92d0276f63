package main;

/** The marker shown over an object, and the type of the object that owns it. */
public final class Marker {
    boolean visible;
    int ownerType;
}
