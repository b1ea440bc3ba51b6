/* Stand-in for the host platform: how an extension is locked against changing a base property. */
package kd.bos.metadata.extensible;

public enum ExtLockTypeEnum {
    lock,
    speciallock
}
