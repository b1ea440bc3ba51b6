/*
 * Stand-in for the host platform's id generator: unique long ids from the database stand-in's
 * counter.
 */
package kd.bos.id;

import kd.bos.db.DB;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return DB.genGlobalLongId();
    }
}
