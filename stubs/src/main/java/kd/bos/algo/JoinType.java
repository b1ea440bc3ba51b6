/* Stand-in for the host platform: how DataSet.join pairs rows. */
package kd.bos.algo;

public enum JoinType {
    /** Every left row is kept; right fields are null where no right row matches. */
    LEFT
}
