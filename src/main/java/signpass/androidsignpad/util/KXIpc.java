/*
 * Turns a table into a kdb+ IPC message through c's serialize, optionally compressed. Before
 * serializing, each object column of a Flip is copied and its Date values are replaced, so the
 * caller's Flip keeps its Dates. Anything that is not a Flip passes to c unchanged.
 */
package signpass.androidsignpad.util;

import com.kx.c;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * kdb+ IPC serialization of the app's tables, through the kdb+ library's c.
 */
public class KXIpc extends c {

    /**
     * Fixed per instance, so every message from one serializer is either eligible for compression
     * or not.
     */
    private final boolean _zip;

    public KXIpc(boolean zip_) {
        this._zip = zip_;
    }

    /**
     * Returns the kdb+ message bytes of x. kdb+ has no java.util.Date, so a Flip's Date values
     * go out as datetimes (LocalDateTime at UTC).
     */
    public byte[] serialize(Object x) throws IOException {
        if (x instanceof Flip) {
            Flip f = (Flip) x;
            Object[] cols = new Object[f.y.length];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = f.y[i];
                if (f.y[i] instanceof Object[]) {
                    // The clone keeps the conversion off the caller's table; UtilTest checks that
                    // the recorded sample still holds a Date afterwards.
                    Object[] col = ((Object[]) f.y[i]).clone();
                    for (int j = 0; j < col.length; j++) {
                        if (col[j] instanceof Date) {
                            col[j] = LocalDateTime.ofInstant(((Date) col[j]).toInstant(), ZoneOffset.UTC);
                        }
                    }
                    cols[i] = col;
                }
            }
            x = new Flip(f.x, cols);
        }
        // The 1 is the message type c writes into the header. With _zip set, c may compress the
        // message and mark it in header byte 2, which UtilTest asserts.
        return serialize(1, x, _zip);
    }
}
