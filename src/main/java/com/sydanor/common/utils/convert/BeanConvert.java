/*
 * Copies property values from a source object to a target object by reflection, matching them by
 * annotation keys. assign first fills an export map from the source's ExportValues and ExportValue
 * annotations, then an import map from the target's ImportValues and ImportValue annotations,
 * searching superclasses for import fields. Each key found in both maps is read from the source by
 * field or getter and written to the target by the annotated method, a setter derived from the
 * key, or a direct field write. Both maps are instance state that each assign clears and refills,
 * and one key's failure goes to the callback without stopping the others.
 */
package com.sydanor.common.utils.convert;

import com.sydanor.common.utils.Lg;
import com.sydanor.common.utils.convert.exception.BeanConvertException;
import com.sydanor.common.utils.convert.exp.ExportValue;
import com.sydanor.common.utils.convert.exp.ExportValues;
import com.sydanor.common.utils.convert.imp.ImportValue;
import com.sydanor.common.utils.convert.imp.ImportValues;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 属性转换器
 */
public class BeanConvert {
	// 所有输出/输入属性的集合<属性名,属性对象>
	private HashMap<String, Object> mExportData = new HashMap<String, Object>();
	/**
	 * Both maps are keyed by property key and hold either a Field or a Method; this one describes
	 * the target (example).
	 */
	private HashMap<String, Object> mImportData = new HashMap<String, Object>();
	
	
	public BeanConvert() {}
	
	/**
	 * 
	 * @param example 想要被赋值的bean实例
	 * @param sources 与自己有属性交集的多个实例
	 */
	public void assign(Object example, Object[] sources, ConvertFailCallback callback) {
		// Sources are applied in turn, so for a key several sources share, the last one with a
		// non-null value decides the target's value.
		for (int i = 0; i < sources.length; i++) {
			assign(example, sources[i], callback);
		}
	}
	
	/**
	 * 将source实例指定属性值赋给example指定属性
	 * @param example 被赋值使用的bean实例
	 * @param source  为example属性进行赋值使用的bean实例
	 */
	public void assign(Object example, Object source) {
		assign(example, source, null);
	}
	
	/**
	 * 比较过程中如果出现失败,则进行回调,传递error
	 */
	public void assign(Object example, Object source, ConvertFailCallback callback) {
		// The maps live on the instance, so without clearing, keys from an earlier call would
		// survive and be used with the wrong objects.
		mExportData.clear();
		mImportData.clear();
		// parseExportClassAnno raises here when a name in ExportValues is not a public field; the
		// catch then skips the remaining parsing, so the import map stays empty and nothing is
		// copied.
		try {
			// 先解析source对象的属性
			parseExportClassAnno(source);
			// Runs after the class annotation so a renamed ExportValue can drop the entry
			// ExportValues added under the field's own name.
			parseExportValueAnno(source);
			
			// 再解析example对象属性
			parseImportClassAnno(example);
			parseImportValueAnno(example);
		} catch (BeanConvertException e) {
			Lg.INSTANCE.e("属性转换错误:" + e.getMessage());
		}
		
		// Keys present on only one side are skipped silently; a key is copied only when both
		// objects declare it.
		for (String key : mExportData.keySet()) {
			if (!mImportData.containsKey(key))
				continue;
				
				
			Object impt = mImportData.get(key);
			Object expt = mExportData.get(key);
			Object value = null;
			try {
				if (mImportData.containsKey(key)) {
					if (expt instanceof Method) {
						value = getExportValueByMethod(source, (Method)expt);
					} else if (expt instanceof Field) {
						value = getExportValueByField(source, (Field)expt);
					}
					// A null read is reported as a failure and never written, so a null source
					// value leaves the target untouched.
					if (value != null) {
						if (impt instanceof Method) {
							setImportValueByMethod(example, (Method)impt, value);
						} else if (impt instanceof Field) {
							// 首先进行get/set的选择赋值，如果问题，再进行直接赋值
							try {
								// A setter is tried only when the field keeps its own name as key,
								// e.g. field isOpen gives setOpen. Any BeanConvertException from
								// that attempt, such as a missing setter or a key of three
								// characters or fewer, falls back to a direct field write, and so
								// does a field imported under a different key.
								if (((Field)impt).getName().equals(key)) {
									setImportValueByMethodOfField(example, key, value);
								} else {
									throw new BeanConvertException("key和value属性名应该一致:" + "key->" + key + ",value->" + ((Field)impt).getName(), new Throwable());
								}
								
							} catch (BeanConvertException e) {
								setImportValueByNameOfField(example, (Field)impt, value);
							}
						}
					} else {
						throw new BeanConvertException("值为空:" + key, new Throwable());
					}
				}
			} catch (BeanConvertException e) {
				// The failure stays with this key; the loop goes on to the next one, and logging
				// happens only in debug mode.
				if (callback != null) {
					callback.failture(key, value, e);
				}
				if(Lg.INSTANCE.isDebug())
				Lg.INSTANCE.e("属性转换失败:" + key + " " + value + " " + e.getMessage());
			}
		}
	}
	
	/**
	 * 通过最原始的属性名称来访问属性获取属性值
	 */
	private Object getExportValueByField(Object example, Field field) throws BeanConvertException {
		// setAccessible lets private fields be read; an access failure becomes a
		// BeanConvertException so assign can report it per key.
		Object value = null;
		try {
			field.setAccessible(true);
			value = field.get(example);
			
		} catch (IllegalAccessException e) {
			throw new BeanConvertException("属性权限错误:" + field.getName(), e.getCause());
		}
		return value;
	}
	
	/**
	 * 通过方法获取值,方法可以是is/get方法
	 */
	private Object getExportValueByMethod(Object example, Method method) throws BeanConvertException {
		// invoke passes no arguments, so an export method must take none and return the value to
		// copy.
		Object value = null;
		try {
			value = method.invoke(example);
		} catch (IllegalAccessException e) {
			throw new BeanConvertException("方法权限错误:" + method.getName(), e.getCause());
		} catch (InvocationTargetException e) {
			throw new BeanConvertException("方法调用者错误,调用者没有该方法:" + method.getName(), e.getCause());
		}
		return value;
		
	}
	
	/**
	 * 该方法通过属性名名称来访问是否有set方法,
	 * 通过set方法赋值，按照javabean规范，必须有set方法
	 * @throws BeanConvertException
	 */
	private void setImportValueByMethodOfField(Object impt, String key, Object value) throws BeanConvertException {
		// A null setter name (key of three characters or fewer) and a missing setter both end as
		// BeanConvertException, which assign answers with a direct field write.
		String setMethod = getSetMethodOfProperty(key);
		if (setMethod == null) {
			throw new BeanConvertException("属性名长度错误:" + key, null);
		}
		try {
			if (value.getClass().isPrimitive()) {//如果是基本类型
				try {
					invokeMethod(impt, setMethod, value);
				} catch (NoSuchMethodException e) {
					invokeMethod(impt, setMethod, PrimitiveUtils.getWrapClassByPrimitive(value));
				}
			} else if (PrimitiveUtils.isPrimitiveWrap(value)) {//如果是包装类
				// Setters are looked up by exact parameter type: an Integer 5 for key age first
				// tries setAge(Integer), then setAge(int), where reflection unboxes the value.
				try {
					invokeMethod(impt, setMethod, value);
				} catch (NoSuchMethodException e) {
					invokeMethodByType(impt, setMethod, PrimitiveUtils.getPrimitiveClassByWrap(value), value);
				}
			} else {
				// Other values need a setter whose parameter type is exactly their runtime class;
				// one declared with a supertype is not found.
				invokeMethod(impt, setMethod, value);
			}
			
		} catch (NoSuchMethodException e) {
			throw new BeanConvertException("没有找到bean对应的方法:" + e.getMessage(), e.getCause());
		}
		
	}
	
	/**
	 * getMethod finds only public methods, including inherited ones, whose single parameter is
	 * exactly the value's runtime class.
	 */
	private void invokeMethod(Object example, String setMethod, Object value) throws NoSuchMethodException, BeanConvertException {
		
		Method setMethodIm = example.getClass().getMethod(setMethod, value.getClass());
		setMethodIm.setAccessible(true);
		if (setMethodIm.isAccessible()) {
			try {
				setMethodIm.invoke(example, value);
			} catch (IllegalAccessException e) {
				throw new BeanConvertException("方法异常没有权限:" + e.getMessage(), e.getCause());
			} catch (InvocationTargetException e) {
				throw new BeanConvertException("方法异常没有在指定对象找到方法:" + example.getClass().getName(), e.getCause());
			}
		}
	}
	
	private void invokeMethodByType(Object example, String setMethod, Class<?> type, Object value) throws NoSuchMethodException, BeanConvertException {
		// Looks the setter up by the given type instead of the value's class, which lets an
		// Integer reach a setter declared with int.
		Method setMethodIm = example.getClass().getMethod(setMethod, type);
		try {
			setMethodIm.invoke(example, value);
		} catch (IllegalAccessException e) {
			throw new BeanConvertException("方法异常没有权限:" + e.getMessage(), e.getCause());
		} catch (InvocationTargetException e) {
			throw new BeanConvertException("方法异常没有在指定对象找到方法:" + example.getClass().getName(), e.getCause());
		}
	}
	
	/**
	 * 通过原始的属性名称来赋值
	 * @throws BeanConvertException
	 */
	private void setImportValueByNameOfField(Object example, Field impt, Object value) throws BeanConvertException {
		if (value != null) {
			try {
				impt.setAccessible(true);
				if (impt.isAccessible()) {
					// 进行类型判断
					if (impt.getType() == value.getClass()) {
						impt.set(example, value);
					} else if (impt.getType().isPrimitive()) {// 为基本类型,从Oject中获取值
						// Primitive fields are filled by parsing value.toString(): a Long 42 lands
						// in an int field as 42, while a Double 3.7 makes Integer.valueOf throw
						// NumberFormatException.
						if (impt.getType() == int.class) {
							impt.setInt(example, Integer.valueOf(value.toString()));
						} else if (impt.getType() == short.class) {
							impt.setShort(example, Short.valueOf(value.toString()));
						} else if (impt.getType() == long.class) {
							impt.setLong(example, Long.valueOf(value.toString()));
						} else if (impt.getType() == float.class) {
							impt.setFloat(example, Float.valueOf(value.toString()));
						} else if (impt.getType() == double.class) {
							impt.setDouble(example, Double.valueOf(value.toString()));
						} else if (impt.getType() == byte.class) {
							impt.setByte(example, Byte.valueOf(value.toString()));
						} else if (impt.getType() == boolean.class) {
							// Boolean.valueOf never throws: "true" in any case gives true, and
							// every other text gives false.
							impt.setBoolean(example, Boolean.valueOf(value.toString()));
						} else if (impt.getType() == char.class) {
							// Only the first character of the text is kept, so "abc" stores 'a'.
							impt.setChar(example, Character.valueOf(value.toString().charAt(0)));
						}
						
					} else {// 为引用类型
						impt.set(example, value);
					}
					
				} else {
					throw new BeanConvertException("属性没有访问权限:" + impt.getName(), new Throwable());
				}
				
			} catch (IllegalAccessException e) {
				throw new BeanConvertException("属性权限错误:" + impt.getName(), e.getCause());
			} catch (IllegalArgumentException e) {
				// NumberFormatException from the parses above is an IllegalArgumentException, so
				// text like "abc" for an int field is reported here as a type error.
				throw new BeanConvertException("属性类型错误:" + impt.getName(), e);
			}
		} else {
			throw new BeanConvertException("value为空:" + impt.getName(), new Throwable());
		}
	}
	
	/**
	 * The annotated import method receives the value as its only argument, so it must take exactly
	 * one parameter that accepts the value's type.
	 */
	private void setImportValueByMethod(Object example, Method impt, Object value) throws BeanConvertException {
		if (value != null) {
			try {
				impt.invoke(example, value);
			} catch (IllegalAccessException e) {
				throw new BeanConvertException("方法权限错误:" + impt.getName(), e.getCause());
			} catch (InvocationTargetException e) {
				throw new BeanConvertException(example.getClass().getName() + "没有该方法:" + impt.getName(), e.getCause());
			}
		} else {
			throw new BeanConvertException("value为空:" + impt.getName(), null);
		}
	}
	
	/**
	 * 通过ExportValues解析类属性,如果属性和ExportValues不匹配导致获取属性失败,则抛出异常
	 */
	private void parseExportClassAnno(Object example) throws BeanConvertException {
		// getField sees only public fields, including inherited ones; the first listed name not
		// found aborts the rest of the parsing through assign's catch.
		ExportValues values = example.getClass().getAnnotation(ExportValues.class);
		if (values == null) {
			// 如果没有对类进行声明,就不对所有属性进行后续的遍历
			return;
		}
		String[] names = values.names();
		for (int j = 0; j < names.length; j++) {
			try {
				Field field = example.getClass().getField(names[j]);
				mExportData.put(names[j], field);
			} catch (NoSuchFieldException e) {
				throw new BeanConvertException("属性没有找到:" + names[j], e.getCause());
				
			}
		}
	}
	
	/**
	 * 通过ExportValue解析类属性和方法
	 */
	private void parseExportValueAnno(Object example) {
		// getDeclaredFields covers only the source class's own fields, while getMethods covers
		// public methods, inherited ones included.
		Field[] fields = example.getClass().getDeclaredFields();
		
		for (int i = 0; i < fields.length; i++) {
			ExportValue value = fields[i].getAnnotation(ExportValue.class);
			if (value != null) {
				if ("".equals(value.name())) {
					mExportData.put(fields[i].getName(), fields[i]);
				} else {
					// 防止被ExportValues重复添加
					mExportData.remove(fields[i].getName());
					mExportData.put(value.name(), fields[i]);
				}
				
			}
		}
		
		Method[] methods = example.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			ExportValue value = methods[i].getAnnotation(ExportValue.class);
			if (value != null) {
				if ("".equals(value.name())) {
					mExportData.put(getSetOrGetOrIsPropertyOfMethod(methods[i].getName()), methods[i]);
				} else {
					mExportData.put(value.name(), methods[i]);
				}
				
			}
		}
	}
	
	/**
	 * Unlike the export side, a name that is not found is only logged and skipped.
	 */
	private void parseImportClassAnno(Object example) {
		ImportValues values = example.getClass().getAnnotation(ImportValues.class);
		if (values == null) {
			// 如果没有对类进行声明,就不对所有属性进行后续的遍历
			return;
		}
		String[] names = values.names();
		for (int i = 0; i < names.length; i++) {
			try {
				// 在本身以及父类中寻找
				mImportData.put(names[i], findSelfOrSuperField(example.getClass(), names[i]));
			} catch (NoSuchFieldException e) {
				Lg.INSTANCE.e("属性没有找到:" + names[i] + "," + e.getCause());
			}
		}
	}
	
	/**
	 * 查找自身以及父类中的所有属性
	 */
	private List<Field> findSelfOrSuperFields(Class<?> impt) {
		List<Field> fList = new ArrayList<Field>();
		while (true) {
			fList.addAll(Arrays.asList(impt.getDeclaredFields()));
			if (impt == Object.class) {
				break;
			} else {
				impt = impt.getSuperclass();
			}
		}
		return fList;
	}
	
	/**
	 * 在本身以及父类中查找对应的属性
	 */
	private Field findSelfOrSuperField(Class<?> impt, String key) throws NoSuchFieldException {
		// 首先在本类按照key寻找相应的字段
		// 如果没找到,在父类中寻找
		while (true) {
			// For B extends A with x declared in A, B.getDeclaredField fails, the search moves to
			// A and returns x; it stops on reaching Object, whose fields are never searched.
			try {
				return impt.getDeclaredField(key);
			} catch (NoSuchFieldException e) {
				impt = impt.getSuperclass();
				// 当前key值不属于本类中,接着遍历父类属性,
				// 接着往下走
			} catch (Exception e) {
				impt = impt.getSuperclass();
			}
			// 寻找到最顶的父类,没有找到
			if (impt == Object.class) {
				break;
			}
		}
		// 在本身和父类中都没有找到属性,就抛出异常
		throw new NoSuchFieldException("在本身和父类中没有找到属性:" + key);
		
	}
	
	/**
	 * 通过ImportValue声明，解析类内部属性和方法
	 */
	private void parseImportValueAnno(Object example) {
		// Import fields come from the whole class chain and are all made accessible here, so
		// private and inherited fields can later be written directly.
		List<Field> fields = findSelfOrSuperFields(example.getClass());
		
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			field.setAccessible(true);
			ImportValue value = field.getAnnotation(ImportValue.class);
			if (value != null) {
				if ("".equals(value.name())) {
					mImportData.put(field.getName(), field);
				} else {
					// 防止被ImportValues重复添加
					mImportData.remove(field.getName());
					mImportData.put(value.name(), field);
				}
				
			}
		}
		
		Method[] methods = example.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			ImportValue value = methods[i].getAnnotation(ImportValue.class);
			if (value != null) {
				if ("".equals(value.name())) {
					mImportData.put(getSetOrGetOrIsPropertyOfMethod(methods[i].getName()), methods[i]);
				} else {
					mImportData.put(value.name(), methods[i]);
				}
				
			}
		}
	}
	
	/**
	 * 通过属性得到set方法的名字,属性名不超过3个字符时返回null
	 */
	private String getSetMethodOfProperty(String property) {
		// Examples: isOpen gives setOpen, name gives setName, and age gives null because its
		// length is 3.
		if (property.length() <= 3) {
			return null;
		}
		if ("is".equals(property.substring(0, 2))) {
			return "set" + property.substring(2, 3).toUpperCase() + property.substring(3);
		} else {
			return "set" + property.substring(0, 1).toUpperCase() + property.substring(1);
		}
	}
	
	/**
	 * 通过set或get方法获取属性的名称
	 */
	private String getSetOrGetOrIsPropertyOfMethod(String method) {
		// Examples: getName and setName give name, isOpen gives open, and get, run or reset come
		// back unchanged.
		if (method.length() <= 3) {
			return method;
		}
		String headPrefix = method.substring(0, 3);
		if ("set".equals(headPrefix) || "get".equals(headPrefix)) {
			return method.substring(3, 4).toLowerCase() + method.substring(4);
		} else if ("is".equals(method.substring(0, 2))) {
			return method.substring(2, 3).toLowerCase() + method.substring(3);
			
		} else {
			return method;
		}
	}
	
	/**
	 * 基本类型和包装类转换工具类
	 */
	private static class PrimitiveUtils {
		
		/**
		 * True only for the eight wrapper classes, matched by exact runtime class.
		 */
		public static boolean isPrimitiveWrap(Object value) {
			return value.getClass() == Integer.class ||
					value.getClass() == Short.class ||
					value.getClass() == Long.class ||
					value.getClass() == Float.class ||
					value.getClass() == Double.class ||
					value.getClass() == Byte.class ||
					value.getClass() == Boolean.class ||
					value.getClass() == Character.class;
		}
		
		public static Class getWrapClassByPrimitive(Object value) {
			Class type = value.getClass();
			if (type == int.class) return Integer.class;
			else if (type == short.class) return Short.class;
			else if (type == long.class) return Long.class;
			else if (type == float.class) return Float.class;
			else if (type == double.class) return Double.class;
			else if (type == byte.class) return Byte.class;
			else if (type == boolean.class) return Boolean.class;
			else if (type == char.class) return Character.class;
			else return null;
		}
		
		
		/**
		 * Maps a wrapper value to its primitive class, e.g. an Integer gives int.class; any other
		 * class gives null.
		 */
		public static Class getPrimitiveClassByWrap(Object value) {
			Class type = value.getClass();
			if (type == Integer.class) return int.class;
			else if (type == Short.class) return short.class;
			else if (type == Long.class) return long.class;
			else if (type == Float.class) return float.class;
			else if (type == Double.class) return double.class;
			else if (type == Byte.class) return byte.class;
			else if (type == Boolean.class) return boolean.class;
			else if (type == Character.class) return char.class;
			else return null;
		}
	}
}
