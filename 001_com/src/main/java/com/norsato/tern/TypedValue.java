/*
 * Wraps one value with a DataType tag so it can be read back as other types. Integer kinds (INT16,
 * INT32, INT64) keep their payload in the primitive number field, and every other kind keeps it in
 * the value field. The static of and ofX factories send each Java runtime class to a private fromX
 * converter, which checks the target type, builds a new immutable instance, and throws
 * IllegalArgumentException for pairs it does not handle. Typed getters read the matching field
 * directly and otherwise call convertTo, which dispatches on the stored tag back into the same
 * fromX converters.
 */
package com.norsato.tern;

import com.norsato.tern.cache.CacheUtils;
import java.util.Date;

/**
 * 轻量级类型系统
 */
public class TypedValue {

	/**
	 * 固定值
	 */
	public static final TypedValue NULL = new TypedValue(DataType.NULL),
			NULL_DATE = new TypedValue(DataType.DATE), NULL_STRING = new TypedValue(DataType.STRING),
			NULL_BYTES = new TypedValue(DataType.ARRAY_BYTE), NULL_REFERENCE = new TypedValue(DataType.VARIANT),
			NULL_INT = new TypedValue(DataType.INT32), EMPTY_STRING_ARRAY = new TypedValue(DataType.ARRAY_ID,
					new String[0]),
			ZERO = new TypedValue(DataType.INT32, 0),ONE = new TypedValue(DataType.INT32, 1) ,TRUE=ONE,FALSE=ZERO;

	/**
	 * 按目标类型构造值，null按类型返回对应的固定值
	 */
	public final static TypedValue of(Object value, DataType type) {
		// A null input has nothing to convert, so the target type only picks a shared constant.
		// INT16 and INT32 share NULL_INT, and targets without their own constant, such as INT64 or
		// DOUBLE, get the untyped NULL.
		if (null == value) {
			if (DataType.STRING == type)
				return NULL_STRING;
			if (DataType.INT16 == type || DataType.INT32 == type)
				return NULL_INT;
			if (DataType.DATE == type)
				return NULL_DATE;
			if (DataType.ARRAY_BYTE == type)
				return NULL_BYTES;
			if (DataType.VARIANT == type)
				return NULL_REFERENCE;
			return NULL;
		}
		if (Integer.class.isInstance(value))
			return fromInt((Integer) value, type);
		if (String.class.isInstance(value))
			return fromString((String) value, type);
		if (Date.class.isInstance(value))
			return fromDate((Date) value, type);
		// A Short widens to int, so it goes through the same range checks as an Integer.
		if (Short.class.isInstance(value))
			return fromInt((Short) value, type);
		if (byte[].class.isInstance(value))
			return fromBytes((byte[]) value, type);
		if (Double.class.isInstance(value))
			return fromDouble((Double) value, type);
		if (Long.class.isInstance(value))
			return fromLong((Long) value, type);
		// A TypedValue argument ignores the requested type and is always wrapped as VARIANT.
		if (TypedValue.class.isInstance(value))
			return new TypedValue(DataType.VARIANT, value);
		// Other classes, such as Boolean or Float, are stored unchanged under the requested type,
		// with no check that the tag fits.
		return new TypedValue(type, value);
	}

	public static TypedValue ofShort(short v) {
		return fromInt(v, DataType.INT16);
	}

	public static TypedValue ofInt(int v) {
		return fromInt(v, DataType.INT32);
	}

	private final static TypedValue fromInt(int v, DataType type) {
		// A null type skips every check, and the int is stored in number under a null tag.
		if (null != type) {
			if (DataType.INT32 == type || DataType.INT64 == type) {
				// The int widens to long, so the (DataType, long) constructor stores it in number,
				// for INT64 as well as INT32.
				return new TypedValue(type, v);
			} else if (DataType.INT16 == type) {
				// INT16 accepts only -32767 through 32767, so 40000 throws here.
				if (v > Short.MAX_VALUE || v < -Short.MAX_VALUE) {
					throw new IllegalArgumentException("转为int16数值溢出：" + v);
				}
				// The short argument also widens to long, so the value lands in number, not in
				// value.
				return new TypedValue(type, (short) v);
			} else if (DataType.STRING == type) {
				return new TypedValue(type, String.valueOf(v));
			} else if (DataType.DATE == type) {
				// The int is read as milliseconds since the epoch.
				return new TypedValue(type, new Date(v));
			} else if (DataType.VARIANT == type) {
				return new TypedValue(type, new TypedValue(DataType.INT32, v));
			}
			throw new IllegalArgumentException("不能兼容类型：" + DataType.INT32 + " => " + type.getName());
		}
		return new TypedValue(type, v);
	}

	public final static TypedValue ofString(String v) {
		return fromString(v, DataType.STRING);
	}

	private final static TypedValue fromString(String v, DataType type) {
		if (null != type) {
			if (DataType.STRING == type) {
				return new TypedValue(type, v);
			} else if (DataType.INT16 == type || DataType.INT32 == type) {
				// Both branches of the conditional are int, so the long constructor runs and the
				// value goes in number. A null string gives 0, and non-numeric text makes parseInt
				// throw NumberFormatException.
				return new TypedValue(type, (null == v) ? 0 : Integer.parseInt(v));
			} else if (DataType.INT64 == type) {
				return new TypedValue(type, (null == v) ? 0 : Long.parseLong(v));
			} else if (DataType.DOUBLE == type) {
				// The conditional's type is double, so a null string gives 0.0, which is boxed
				// into value.
				return new TypedValue(type, (null == v) ? 0 : Double.parseDouble(v));
			} else if (DataType.DATE == type) {
				return new TypedValue(type, CacheUtils.parseDate(v));
			} else if (DataType.VARIANT == type) {
				return new TypedValue(type, new TypedValue(DataType.STRING, v));
			} else if (DataType.ARRAY_ID == type) {
				// Null or empty input returns the shared EMPTY_STRING_ARRAY. Otherwise
				// String.split drops trailing empty pieces, so "a;b;" gives {"a","b"}.
				if (null == v || v.length() == 0)
					return EMPTY_STRING_ARRAY;
				// 以分号分隔的列表
				return new TypedValue(type, v.split("\\;"));
			} else if (DataType.ID == type) {
				// ID and OBJECT targets produce a STRING-tagged result, so getType on it reports
				// STRING, not the requested type.
				return new TypedValue(DataType.STRING, v);
			} else if (DataType.OBJECT == type) {
				return new TypedValue(DataType.STRING, v);
			}
			throw new IllegalArgumentException("不能兼容类型：" + DataType.STRING + " => " + type.getName());
		}
		return new TypedValue(type, v);
	}

	private final static TypedValue fromLong(long v, DataType type) {
		if (null != type) {
			if (DataType.INT64 == type) {
				return new TypedValue(type, v);
			} else if (DataType.INT32 == type) {
				// INT32 accepts -2147483647 through 2147483647, so 3000000000L throws.
				if ((v > Integer.MAX_VALUE) || (v < -Integer.MAX_VALUE))
					throw new IllegalArgumentException("int数值溢出：" + v);
				return new TypedValue(type, (int) v);
			} else if (DataType.INT16 == type) {
				if ((v > Short.MAX_VALUE) || (v < -Short.MAX_VALUE))
					throw new IllegalArgumentException("short数值溢出：" + v);
				return new TypedValue(type, (short) v);
			} else if (DataType.STRING == type) {
				return new TypedValue(type, String.valueOf(v));
			} else if (DataType.DOUBLE == type) {
				// Double.valueOf boxes the number into value, because DOUBLE is not an integer
				// kind.
				return new TypedValue(type, Double.valueOf(v));
			} else if (DataType.DATE == type) {
				return new TypedValue(type, new Date(v));
			} else if (DataType.VARIANT == type) {
				return new TypedValue(type, new TypedValue(DataType.INT64, v));
			}
			throw new IllegalArgumentException("不能兼容类型：" + DataType.INT64 + " => " + type.getName());
		}
		return new TypedValue(type, v);
	}

	public static TypedValue ofLong(long v) {
		return fromLong(v, DataType.INT64);
	}

	public final static TypedValue ofDate(Date v) {
		return fromDate(v, DataType.DATE);
	}

	private final static TypedValue fromDate(Date date, DataType type) {
		if (null != type) {
			if (DataType.DATE == type) {
				return new TypedValue(type, date);
			} else if (DataType.STRING == type) {
				// A null date converted to STRING gives NULL_STRING. A DATE target instead keeps
				// the null inside a DATE-tagged value.
				return (null == date) ? NULL_STRING : new TypedValue(type, CacheUtils.formatDate(date));
			} else if (DataType.VARIANT == type) {
				return new TypedValue(type, new TypedValue(DataType.DATE, date));
			}
			throw new IllegalArgumentException("不能兼容类型：" + DataType.DATE + " => " + type.getName());
		}
		return new TypedValue(type, date);
	}

	private final static TypedValue fromDouble(Double value, DataType type) {
		if (null != type) {
			if (DataType.DOUBLE == type) {
				return new TypedValue(type, value);
			} else if (DataType.STRING == type) {
				// Calling toString requires a non-null Double, so ofDouble(null) is accepted but
				// converting it to STRING throws NullPointerException.
				return new TypedValue(type, value.toString());
			} else if (DataType.VARIANT == type) {
				return new TypedValue(type, new TypedValue(DataType.DOUBLE, value));
			}
			throw new IllegalArgumentException("不能兼容类型：" + DataType.DOUBLE + " => " + type.getName());
		}
		return new TypedValue(type, value);
	}

	public static TypedValue ofBytes(byte[] v) {
		return fromBytes(v, DataType.ARRAY_BYTE);
	}

	private final static TypedValue fromBytes(byte[] value, DataType type) {
		if (null != type) {
			if (DataType.ARRAY_BYTE == type) {
				return new TypedValue(type, value);
			} else if (DataType.STRING == type) {
				// The byte-to-text conversion is delegated to CacheUtils.toString.
				return new TypedValue(type, CacheUtils.toString(value));
			} else if (DataType.VARIANT == type) {
				return new TypedValue(type, new TypedValue(DataType.ARRAY_BYTE, value));
			}
			throw new IllegalArgumentException("不能兼容类型：" + DataType.ARRAY_BYTE + " => " + type.getName());
		}
		return new TypedValue(type, value);
	}

	public static TypedValue ofDouble(Double v) {
		return fromDouble(v, DataType.DOUBLE);
	}

	public static TypedValue ofWrapper(SchemaSource ws) {
		// MAPPED has no branch in convertTo, so every typed getter except getObject throws for
		// it.
		return new TypedValue(DataType.MAPPED, ws);
	}

	private final DataType type;
	/**
	 * Holds every non-integer payload. It is null for integer kinds and for the typed NULL
	 * constants.
	 */
	private final Object value;

	/**
	 * 整数类型（int16、int32、int64）的值
	 */
	private final long number;

	/**
	 * Used by the NULL_* constants: the value has a type tag but no payload, and number is 0.
	 */
	private TypedValue(DataType type) {
		this.type = type;
		this.value = null;
		this.number = 0;
	}

	/**
	 * Overload resolution picks the constructor: primitive int, short and long arguments widen to
	 * the long constructor, while boxed or reference arguments use this one.
	 */
	private TypedValue(DataType type, Object value) {
		this.type = type;
		this.value = value;
		this.number = 0;
	}

	private TypedValue(DataType type, long number) {
		this.type = type;
		this.value = null;
		this.number = number;
	}

	/**
	 * 按值的运行时类型推断数据类型
	 */
	public TypedValue(Object value) {
		// Each return path assigns all three final fields exactly once, as Java's
		// definite-assignment rules require.
		if (null == value) {
			this.type = DataType.NULL;
			this.number = 0;
			this.value = null;
			return;
		}
		if (Integer.class.isInstance(value)) {
			this.type = DataType.INT32;
			this.number = ((Integer) value).intValue();
			this.value = null;
			return;
		}
		if (Long.class.isInstance(value)) {
			// number is set first because the tag choice reads it. new TypedValue(5L) is tagged
			// INT32, while new TypedValue(3000000000L) is tagged INT64.
			this.number = (Long) value;
			this.value = null;
			if (number <= Integer.MAX_VALUE && number >= -Integer.MAX_VALUE)
				this.type = DataType.INT32;
			else
				this.type = DataType.INT64;
			return;
		}
		if (String.class.isInstance(value)) {
			this.type = DataType.STRING;
			this.value = value;
			this.number = 0;
			return;
		}
		if (Date.class.isInstance(value)) {
			this.type = DataType.DATE;
			this.value = value;
			this.number = 0;
			return;
		}
		if (byte[].class.isInstance(value)) {
			this.type = DataType.ARRAY_BYTE;
			this.value = value;
			this.number = 0;
			return;
		}
		if (Double.class.isInstance(value)) {
			this.type = DataType.DOUBLE;
			this.value = value;
			this.number = 0;
			return;
		}
		if (TypedValue.class.isInstance(value)) {
			this.type = DataType.VARIANT;
			this.value = value;
			this.number = 0;
			return;
		}
		// Anything not matched above, Short included, is tagged OBJECT and stored unchanged.
		this.type = DataType.OBJECT;
		this.value = value;
		this.number = 0;
	}

	public final DataType getType() {
		return this.type;
	}

	/**
	 * 对应int16以及int32类型的值
	 */
	public final short getShort() {
		if (this.type == DataType.INT16)
			return (short) number;
		// Non-integer kinds convert first. For example, STRING "12" goes through fromString and
		// number 12 is read.
		if (this.type != DataType.INT32 && this.type != DataType.INT64)
			return (short) this.convertTo(DataType.INT16).number;
		
		// INT32 and INT64 values outside ±32767 throw instead of being truncated.
		if(number > Short.MAX_VALUE || number < -Short.MAX_VALUE) {
			throw new IllegalArgumentException("short数值溢出："+number);
		}
		
		return (short) number ;
	}

	/**
	 * 对应int16以及int32类型的值
	 */
	public final int getInt() {
		if (this.type == DataType.INT16 || this.type == DataType.INT32)
			return (int) this.number;
		if (this.type == DataType.INT64) {
			// For INT64, 3000000000 throws, while 5 is narrowed to 5.
			if (number > Integer.MAX_VALUE || number < -Integer.MAX_VALUE) {
				throw new IllegalArgumentException("int数值溢出：" + number);
			}
			return (int) number;
		}
		return (int) this.convertTo(DataType.INT32).number;
	}

	/**
	 * 对应int16、int32以及int64类型的值
	 */
	public final long getLong() {
		if (this.type == DataType.INT16 || this.type == DataType.INT32 || this.type == DataType.INT64)
			return this.number;
		return this.convertTo(DataType.INT64).number;
	}

	public final double getDouble() {
		// Integer kinds widen number to double directly.
		if (this.type == DataType.INT16 || this.type == DataType.INT32 || this.type == DataType.INT64)
			return this.number;
		if (null == this.value)
			return -1;
		// Other kinds go through convertTo(DOUBLE): STRING is parsed, and DATE or byte arrays
		// throw because their converters have no DOUBLE branch.
		return (this.type == DataType.DOUBLE) ? (Double) this.value
				: (Double) this.convertTo(DataType.DOUBLE).value;
	}

	public final Date getDate() {
		// Integer kinds convert as epoch milliseconds and STRING parses through CacheUtils. DOUBLE
		// throws because fromDouble has no DATE branch.
		return (this.type == DataType.DATE) ? (Date) this.value : (Date) this.convertTo(DataType.DATE).value;
	}

	public final String getString() {
		// NULL converts through of(null, STRING) to NULL_STRING, so the result is null. Id and
		// string arrays are joined with ';'.
		return (this.type == DataType.STRING) ? (String) this.value
				: (String) this.convertTo(DataType.STRING).value;
	}

	public final boolean isNull() {
		return DataType.NULL == this.type;
	}

	public final byte[] getBytes() {
		return (this.type == DataType.ARRAY_BYTE) ? (byte[]) this.value
				: (byte[]) this.convertTo(DataType.ARRAY_BYTE).value;
	}

	public final Object getObject() {
		// Integer kinds are boxed back to Integer, Short or Long to match the tag. Every other
		// kind returns the value field, which is null for NULL.
		if (DataType.INT32 == this.type)
			return (int) this.number;
		if (DataType.INT16 == this.type)
			return (short) this.number;
		if (DataType.STRING == this.type)
			return this.value;
		if (DataType.DATE == this.type)
			return this.value;
		if (DataType.ARRAY_BYTE == this.type)
			return this.value;
		if (DataType.INT64 == this.type)
			return this.number;
		if (DataType.VARIANT == this.type)
			return this.value;
		if (DataType.NULL == this.type)
			return null;
		return this.value;
	}

	public final Object[] getObjectArray() {
		// These array getters only cast. Any other payload throws ClassCastException, and integer
		// kinds return null because their value field is empty.
		return (Object[]) this.value;
	}

	public final int[] getIntArray() {
		return (int[]) this.value;
	}

	public final short[] getShortArray() {
		return (short[]) this.value;
	}

	public final long[] getLongArray() {
		return (long[]) this.value;
	}

	/**
	 * 强制转为字符串数组
	 */
	public final String[] getStringArray() {
		return (String[]) this.value;
	}

	/**
	 * 容错转换对象到字符串数组，注意性能开销，尽量避免，用在小容量的场景中
	 * 
	 * <pre>
	 * 		包括类型：
	 * 		id列表
	 * 		字符串列表
	 * 		字符串
	 * </pre>
	 */
	public final String[] getStringArrayLenient() {
		if (DataType.ARRAY_STRING == this.type || DataType.ARRAY_ID == this.type)
			return (String[]) this.value;
		// STRING is split on ';', so "x;y" gives {"x","y"}, and an empty string gives the shared
		// empty array. Integer kinds throw because fromInt has no ARRAY_ID branch.
		return (String[]) this.convertTo(DataType.ARRAY_ID).value;
	}

	/**
	 * 强制类型转换
	 */
	public final TypedValue convertTo(DataType newType) {
		// When the type already matches, the same instance is returned and nothing is copied.
		if (newType == this.type)
			return this;

		// INT16 and INT32 both route through fromInt, so an INT16 value is handled as an int.
		if (DataType.INT16 == this.type || DataType.INT32 == this.type)
			return fromInt((int) number, newType);

		if (DataType.INT64 == this.type)
			return fromLong(this.number, newType);
		if (DataType.STRING == this.type)
			return fromString((String) this.value, newType);
		if (DataType.DATE == this.type)
			return fromDate((Date) this.value, newType);
		if (DataType.ARRAY_BYTE == this.type)
			return fromBytes((byte[]) this.value, newType);
		// NULL maps to the per-type constant chosen by of, or to NULL.
		if (DataType.NULL == this.type)
			return of(null, newType);
		if (DataType.DOUBLE == this.type)
			return fromDouble((Double) this.value, newType);
		// Joins with ';', so {"a","b","c"} becomes "a;b;c". A null or empty array gives
		// NULL_STRING, and a single element is returned without a separator.
		if (DataType.ARRAY_ID == this.type && DataType.STRING == newType) {
			final String[] arrays = (String[]) this.value;
			if (null == arrays || arrays.length == 0)
				return NULL_STRING;
			if (1 == arrays.length)
				return fromString(arrays[0], newType);
			// The capacity of 12 characters per element is only an initial size; the StringBuilder
			// grows as needed.
			StringBuilder sb = new StringBuilder(arrays.length * 12);
			sb.append(arrays[0]);
			for (int i = 1; i < arrays.length; i++) {
				sb.append(';').append(arrays[i]);
			}
			return fromString(sb.toString(), newType);
		}
		if (DataType.ARRAY_STRING == this.type && DataType.STRING == newType) {
			final String[] arrays = (String[]) this.value;
			if (null == arrays || arrays.length == 0)
				return NULL_STRING;
			if (1 == arrays.length)
				return fromString(arrays[0], newType);
			StringBuilder sb = new StringBuilder(arrays.length * 12);
			sb.append(arrays[0]);
			for (int i = 1; i < arrays.length; i++) {
				sb.append(';').append(arrays[i]);
			}
			return fromString(sb.toString(), newType);
		}
		if (DataType.ARRAY_INT32 == this.type && DataType.STRING == newType) {
			final int[] arrays = (int[]) this.value;
			if (null == arrays || arrays.length == 0)
				return NULL_STRING;
			// A single int goes through fromInt, which gives String.valueOf of that element.
			if (1 == arrays.length)
				return fromInt(arrays[0], newType);
			StringBuilder sb = new StringBuilder(arrays.length * 12);
			sb.append(arrays[0]);
			for (int i = 1; i < arrays.length; i++) {
				sb.append(';').append(arrays[i]);
			}
			return fromString(sb.toString(), newType);
		}
		if (DataType.STRING == this.type && DataType.ARRAY_STRING == newType) {
			return fromString((String) this.value, newType);
		}
		if (DataType.ARRAY_STRING == this.type && DataType.ARRAY_ID == newType) {
			// The ARRAY_ID result shares the same String array as the source rather than a copy.
			return new TypedValue(newType, this.value);
		}
		throw new IllegalArgumentException(
				"未能支持的类型转换：" + this.type.getName() + " => " + newType.getName());
	}

	public final boolean isElementArray() {
		return this.type.isElementArray();
	}
	
	public final boolean isBaseType() {
		return this.type.isBaseType();
	}

	public String toString() {
		// Uses getObject, so integer kinds print their number rather than the empty value field.
		return new StringBuilder().append(this.type.toString()).append(' ').append(this.getObject()).toString();
	}

}
