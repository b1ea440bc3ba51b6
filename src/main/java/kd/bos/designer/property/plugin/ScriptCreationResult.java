/*
 * Models the outcome of a script-creation request: a success flag and message, and on success the
 * new record id (fpk), the script path (className) and a compiled flag. Instances are built
 * through the static factories rather than field by field. The failure factories leave fpk,
 * className and compiled at their defaults.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 脚本创建操作结果
 */
@ApiModel
public class ScriptCreationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	@ApiParam("是否创建成功")
	private boolean success;

	@ApiParam("结果消息")
	private String message;

	@ApiParam("脚本记录ID（后续调用register接口时传入fpk）")
	private String fpk;

	@ApiParam("脚本完整路径（后续调用register接口时作为className传入）")
	private String className;

	@ApiParam("脚本是否编译成功（false不影响创建，仅供调用方参考）")
	private boolean compiled;

	/**
	 * Being transient, this is left out of Java serialization and carries no ApiParam annotation,
	 * so it only reaches callers that read the in-memory object, such as the caller that checks
	 * for a duplicate path.
	 */
	private transient String errorCode;

	/**
	 * The only factory that sets success to true; the message, fpk, className and compiled flag
	 * are copied straight from the arguments.
	 */
	public static ScriptCreationResult success(String message, String fpk, String className, boolean compiled) {
		ScriptCreationResult result = new ScriptCreationResult();
		result.setSuccess(true);
		result.setMessage(message);
		result.setFpk(fpk);
		result.setClassName(className);
		result.setCompiled(compiled);
		return result;
	}

	public static ScriptCreationResult fail(String message) {
		ScriptCreationResult result = new ScriptCreationResult();
		result.setSuccess(false);
		result.setMessage(message);
		return result;
	}

	/**
	 * Used when the caller must tell the failure kind apart by a code instead of by the localized
	 * message; the service passes "SCRIPT_EXISTS" for a duplicate path.
	 */
	public static ScriptCreationResult fail(String errorCode, String message) {
		ScriptCreationResult result = new ScriptCreationResult();
		result.setSuccess(false);
		result.setErrorCode(errorCode);
		result.setMessage(message);
		return result;
	}

	// Getter and Setter
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getFpk() {
		return fpk;
	}

	public void setFpk(String fpk) {
		this.fpk = fpk;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isCompiled() {
		return compiled;
	}

	public void setCompiled(boolean compiled) {
		this.compiled = compiled;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

}
