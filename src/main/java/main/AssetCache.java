package main;

/** The sprites' hold on their images. */
public final class AssetCache {
    /** The full release: the object table is dropped with every sprite and its image. */
    public static void releaseAll() {
        GameBase.sprites = new Sprite[0];
        GameBase.spriteCount = 0;
    }
}
