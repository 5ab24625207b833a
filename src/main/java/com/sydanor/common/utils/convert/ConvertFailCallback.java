/*
 * Receives each key that assign fails to copy, with its value and error.
 */
package com.sydanor.common.utils.convert;

import com.sydanor.common.utils.convert.exception.BeanConvertException;

/**
 * bean转换出错接口
 *
 */
public interface ConvertFailCallback {
	void failture(String field, Object value, BeanConvertException e);
}
