/*
 * Unchecked exception that carries only a message, with a fixed serialVersionUID.
 */
package cn.alnoro.sdk.exception;

/**
 * 权限不足异常,由AuthorizeAspect抛出,GlobalExceptionHandler处理(403)
 */
public class AuthorizeExceptoin extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AuthorizeExceptoin(String message) {
		super(message);
	}
}
