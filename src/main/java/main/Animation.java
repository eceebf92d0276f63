package main;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The animation of one sprite type, read from /anim/<type>.anim. Each action has a motion and a
 * list of frames; a frame is one cell of the type's actor image (/mapActor/mapActor<type>.png),
 * shown for a number of ticks, with a body box and an attack box.
 */
public final class Animation {
    /** Size of one cell of the actor image. Frames are drawn bottom-centred on the position. */
    int cellWidth, cellHeight;
    /**
     * Per action: forward speed, vertical speed and vertical acceleration (8.8 per tick), and 1 if
     * the action loops.
     */
    short[][] motion;
    /**
     * Per action, per frame: cell, ticks, body box (left, top, right, bottom) and attack box (the
     * same order; all 0 when the frame does not attack), in pixels from the position.
     */
    byte[][][] frames;

    /** Reads the animation of type id: cell size, action count, then each action. */
    void load(DataInputStream in, int id) throws IOException {
        cellWidth = in.readUnsignedByte();
        cellHeight = in.readUnsignedByte();
        int actions = in.readUnsignedByte();
        motion = new short[actions][4];
        frames = new byte[actions][][];
        for (int a = 0; a < actions; a++) {
            for (int i = 0; i < 4; i++) {
                motion[a][i] = in.readShort();
            }
            frames[a] = new byte[in.readUnsignedByte()][10];
            for (int f = 0; f < frames[a].length; f++) {
                in.readFully(frames[a][f]);
            }
        }
    }
}
