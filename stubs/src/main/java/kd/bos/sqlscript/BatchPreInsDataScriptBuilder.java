/* Stand-in for the host platform: the pre-insert data script with one DELETE and one INSERT per batch of rows. */
package kd.bos.sqlscript;

public class BatchPreInsDataScriptBuilder extends PreInsDataScriptBuilder {

    public BatchPreInsDataScriptBuilder(int batchSize) {
        this.batchSize = batchSize;
    }
}
