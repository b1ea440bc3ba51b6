/* Stand-in for the host platform: output options of the KSQL translator (none are read here). */
package kd.bos.ksql.formater;

public class FormatOptions {
}
