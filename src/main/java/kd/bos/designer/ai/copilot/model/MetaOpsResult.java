/*
 * Groups the result objects returned by the find, preview, apply, verify and lock steps of
 * metadata editing. Each nested class is built only through its static factories, which set a
 * boolean outcome flag and the fields for that outcome and leave the rest at their defaults (null,
 * false or 0). Callers must therefore check the flag before reading the getters that belong to one
 * outcome. The outer class only holds these types and is never instantiated.
 */
package kd.bos.designer.ai.copilot.model;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 各种操作结果的 DTO
 */
public final class MetaOpsResult {

    /**
     * Private, so only the nested result types are ever created.
     */
    private MetaOpsResult() {
    }

    // ==================== find 结果 ====================

    public static class FindResult {
        /**
         * False only for results from notFound. In that case elementId, elementKey and parentId
         * stay null and only message is set.
         */
        private boolean found;
        private String elementId;
        private String elementKey;
        private String parentId;
        private String message;

        /**
         * The message is whatever the caller passes; this factory supplies no text of its own.
         */
        public static FindResult notFound(String msg) {
            FindResult r = new FindResult();
            r.found = false;
            r.message = msg;
            return r;
        }

        /**
         * message stays null here, so getMessage only carries text when isFound is false.
         */
        public static FindResult ok(String elementId, String elementKey, String parentId) {
            FindResult r = new FindResult();
            r.found = true;
            r.elementId = elementId;
            r.elementKey = elementKey;
            r.parentId = parentId;
            return r;
        }

        public boolean isFound() { return found; }
        public String getElementId() { return elementId; }
        public String getElementKey() { return elementKey; }
        public String getParentId() { return parentId; }
        public String getMessage() { return message; }
    }

    // ==================== preview 结果 ====================

    public static class PreviewResult {
        /**
         * True only from success. failure sets an empty groups list and both factories set empty
         * warnings, so no list is null unless a null argument is passed in.
         */
        private boolean valid;
        private List<PreviewGroup> groups;
        private List<String> errors;
        private List<String> warnings;

        public static PreviewResult success(List<PreviewGroup> groups) {
            PreviewResult r = new PreviewResult();
            r.valid = true;
            r.groups = groups;
            // Collections.emptyList is immutable, so a caller that wants warnings must replace the
            // list through setWarnings rather than adding to it.
            r.errors = Collections.emptyList();
            r.warnings = Collections.emptyList();
            return r;
        }

        public static PreviewResult failure(List<String> errors) {
            PreviewResult r = new PreviewResult();
            r.valid = false;
            r.groups = Collections.emptyList();
            r.errors = errors;
            r.warnings = Collections.emptyList();
            return r;
        }

        public boolean isValid() { return valid; }
        public List<PreviewGroup> getGroups() { return groups; }
        public List<String> getErrors() { return errors; }
        public List<String> getWarnings() { return warnings; }
        /**
         * The only mutator in these result types; it lets a caller attach warnings after the
         * result has been built.
         */
        public void setWarnings(List<String> warnings) { this.warnings = warnings; }
    }

    // ==================== apply 结果 ====================

    public static class ApplyResult {
        /**
         * On failure only error is set, and the snapshots and reverseOps stay null.
         */
        private boolean success;
        private String beforeSnapshot;
        private String afterSnapshot;
        /**
         * The list passed to success is stored as given.
         */
        private List<MetaOp> reverseOps;
        private String error;

        public static ApplyResult success(String beforeSnapshot, String afterSnapshot,
                                          List<MetaOp> reverseOps) {
            ApplyResult r = new ApplyResult();
            r.success = true;
            r.beforeSnapshot = beforeSnapshot;
            r.afterSnapshot = afterSnapshot;
            r.reverseOps = reverseOps;
            return r;
        }

        public static ApplyResult failure(String error) {
            ApplyResult r = new ApplyResult();
            r.success = false;
            r.error = error;
            return r;
        }

        public boolean isSuccess() { return success; }
        public String getBeforeSnapshot() { return beforeSnapshot; }
        public String getAfterSnapshot() { return afterSnapshot; }
        public List<MetaOp> getReverseOps() { return reverseOps; }
        public String getError() { return error; }
    }

    // ==================== verify 结果 ====================

    public static class VerifyResult {
        private boolean verified;
        private String message;

        public static VerifyResult ok() {
            VerifyResult r = new VerifyResult();
            r.verified = true;
            // A fixed English text, unlike the localized lock message below.
            r.message = "Verification passed";
            return r;
        }

        public static VerifyResult fail(String message) {
            VerifyResult r = new VerifyResult();
            r.verified = false;
            r.message = message;
            return r;
        }

        public boolean isVerified() { return verified; }
        public String getMessage() { return message; }
    }

    // ==================== lock 结果 ====================

    public static class LockResult {
        private boolean acquired;
        private String lockedBy;
        /**
         * As LockManager fills it, a millisecond timestamp. Denied results carry the current
         * holder's expiry, or 0 when no lock row existed.
         */
        private long expireAt;
        private String message;

        /**
         * lockedBy and message stay null for an acquired lock.
         */
        public static LockResult acquired(long expireAt) {
            LockResult r = new LockResult();
            r.acquired = true;
            r.expireAt = expireAt;
            return r;
        }

        public static LockResult denied(String lockedBy, long expireAt) {
            LockResult r = new LockResult();
            r.acquired = false;
            r.lockedBy = lockedBy;
            r.expireAt = expireAt;
            // Loads the localized resource string with key MetaOpsResult_0 and puts lockedBy in
            // place of %1$s. For example, a holder "u1" appears in the text where the placeholder
            // was.
            r.message = String.format(
                    ResManager.loadKDString("该模型正在被 %1$s 编辑中。", "MetaOpsResult_0", "bos-designer-ai"), lockedBy);
            return r;
        }

        public boolean isAcquired() { return acquired; }
        public String getLockedBy() { return lockedBy; }
        public long getExpireAt() { return expireAt; }
        public String getMessage() { return message; }
    }
}
