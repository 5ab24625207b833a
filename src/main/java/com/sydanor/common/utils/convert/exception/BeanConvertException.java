/*
 * A checked exception that carries a message and the underlying cause of a failed conversion.
 */
package com.sydanor.common.utils.convert.exception;

/**
 * BeanConvert 转换失败
 */
public class BeanConvertException extends Exception {

	public BeanConvertException(String message, Throwable cause) {
		super(message, cause);
	}
}
