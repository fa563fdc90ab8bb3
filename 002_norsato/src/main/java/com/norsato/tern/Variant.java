/*
 * Wraps one typed value as an immutable pair: a Metatype tag and a payload. The integer kinds
 * INT16, INT32 and INT64 keep their value in a long field, and every other kind keeps it in an
 * object field. Values come in through the valueOf overloads, which pick the stored kind from the
 * requested Metatype (null means auto), through arrayOf for arrays and collections, or through the
 * public constructor, which infers the kind from the runtime class. The typed getters return the
 * payload directly when the tag matches. Otherwise they go through convert, which dispatches on
 * the current tag back into the valueOf overloads. Shared constants stand for the empty value of
 * each kind.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Collection;
import java.util.Date;

/**
 * 变量，用于收集，传递相关的数据，当前值及其对应的属性。
 */
public class Variant {
	/**
	 * Decides which of the two value fields holds the payload; every getter and convert read it
	 * first.
	 */
	final private Metatype m_Type;
	/**
	 * Stays 0 for non-integer kinds and for the nil constants, so _nilInt reads back as 0 through
	 * getInt.
	 */
	final private long m_ValueLong; // 存放64，32，16位整型
	/**
	 * Null for the integer kinds and the nil constants; otherwise holds a boxed Double, String,
	 * Date, byte[], an array, a nested Variant or any other object.
	 */
	final private Object m_ValueObject; // 存放复杂类型

	/**
	 * Nil instances carry a kind tag with a null object value and a zero long value;
	 * valueOf(Object, type) hands out these shared objects for null input instead of building new
	 * ones.
	 */
	public static final Variant _nil = new Variant(Metatype.NULL);
	public static final Variant NULL = _nil;
	public static final Variant _nilDate = new Variant(Metatype.DATE);
	public static final Variant _nilString = new Variant(Metatype.STRING);
	public static final Variant _nilBytes = new Variant(Metatype.BYTES);
	public static final Variant _nilVariant = new Variant(Metatype.VARIANT);
	public static final Variant _nilInt = new Variant(Metatype.INT32);
	/**
	 * Holds a zero-length array; valueOf with a null or empty string and target ARRAY_ID returns
	 * this shared instance.
	 */
	public static final Variant _nilIdArray = new Variant(Metatype.ARRAY_ID, new String[0]);
	public static final Variant INT_0 = new Variant(Metatype.INT32, 0);
	public static final Variant INT_1 = new Variant(Metatype.INT32, 1);
	/**
	 * TRUE and FALSE are the very objects INT_1 and INT_0, so booleans travel as INT32 1 and 0.
	 */
	public static final Variant TRUE = INT_1;
	public static final Variant FALSE = INT_0;

	/* 字符串ID数组分割 */
	public static final char ID_SEPARATOR = ';';
	/**
	 * Regex form of ID_SEPARATOR for String.split. split drops trailing empty strings, so "a;b;"
	 * gives {"a","b"} but "a;;b" gives {"a","","b"}.
	 */
	public static final String ID_SEPARATOR_SPLIT = "\\;";

	/**
	 * 从short转换成variant，参数类型可以在auto,int16,int32,long,string,date,variant间选择
	 * 
	 * @param val
	 *            short值
	 * @param type
	 *            转换目标类型
	 * @return
	 */
	public static Variant valueOf(final short val, final Metatype type) {
		final Variant var;
		// A null type (auto) stores the value as INT16.
		if (type == null || Metatype.INT32 == type || Metatype.INT64 == type) {
			// The short is widened into the long field; INT32 or INT64 keep the requested tag with
			// the same number, e.g. valueOf((short) 7, INT64) stores INT64 7.
			var = new Variant(type == null ? Metatype.INT16 : type, val);
		} else if (Metatype.INT16 == type) {
			if (val > Short.MAX_VALUE || val < -Short.MAX_VALUE)
				throw new IllegalArgumentException("转为int16数值溢出：" + val);
			var = new Variant(type, val);
		} else if (Metatype.STRING == type) {
			var = new Variant(type, String.valueOf(val));
		} else if (Metatype.DATE == type) {
			// The number is taken as a millisecond count since the epoch by java.util.Date.
			var = new Variant(type, new Date(val));
		} else if (Metatype.VARIANT == type) {
			// The outer object value is itself a Variant, an inner INT32 holding the number.
			var = new Variant(type, new Variant(Metatype.INT32, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.INT32 + " => " + type.getName());
		}

		return var;
	}

	/**
	 * 从int转换成variant，参数类型可以在auto,int32,long,short,string,date,variant间选择
	 * 
	 * @param val
	 *            int值
	 * @param type
	 *            转换目标类型
	 * @return
	 */
	public static Variant valueOf(final int val, final Metatype type) {
		final Variant var;
		if (type == null || Metatype.INT32 == type || Metatype.INT64 == type) {
			// A null type gives INT32 here, while the short overload gives INT16 for the same
			// case.
			var = new Variant(type == null ? Metatype.INT32 : type, val);
		} else if (Metatype.INT16 == type) {
			if (val > Short.MAX_VALUE || val < -Short.MAX_VALUE)
				throw new IllegalArgumentException("转为int16数值溢出：" + val);
			// The check runs before the cast, so 300 stays 300 as a short, and 40000 throws
			// instead of wrapping.
			var = new Variant(type, (short) val);
		} else if (Metatype.STRING == type) {
			var = new Variant(type, String.valueOf(val));
		} else if (Metatype.DATE == type) {
			var = new Variant(type, new Date(val));
		} else if (Metatype.VARIANT == type) {
			var = new Variant(type, new Variant(Metatype.INT32, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.INT32 + " => " + type.getName());
		}
		return var;
	}

	/**
	 * 从long转换成variant，参数类型可以在auto,int64,int32,int16,double,string,date,variant间选择
	 * 
	 * @param val
	 *            long值
	 * @param type
	 *            转换目标类型
	 * @return
	 */
	public static Variant valueOf(final long val, final Metatype type) {
		final Variant var;
		// A null type and INT64 both store INT64.
		if (type == null || Metatype.INT64 == type) {
			var = new Variant(Metatype.INT64, val);
		} else if (Metatype.INT32 == type) {
			// The check rejects values past ±Integer.MAX_VALUE before narrowing, so 3000000000L
			// throws rather than wrapping.
			if (val > Integer.MAX_VALUE || val < -Integer.MAX_VALUE)
				throw new IllegalArgumentException("int数值溢出：" + val);
			var = new Variant(type, (int) val);
		} else if (Metatype.INT16 == type) {
			if (val > Short.MAX_VALUE || val < -Short.MAX_VALUE)
				throw new IllegalArgumentException("short数值溢出：" + val);
			var = new Variant(type, (short) val);
		} else if (Metatype.STRING == type) {
			var = new Variant(type, String.valueOf(val));
		} else if (Metatype.DOUBLE == type) {
			// DOUBLE goes into the object field as a boxed Double, since only integer kinds use
			// the long field.
			var = new Variant(type, (double) val);
		} else if (Metatype.DATE == type) {
			var = new Variant(type, new Date(val));
		} else if (Metatype.VARIANT == type) {
			var = new Variant(type, new Variant(Metatype.INT64, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.INT64 + " => " + type.getName());
		}

		return var;
	}

	/**
	 * 从double转换成variant，参数类型可以在auto,double,string,variant间选择
	 * 
	 * @param val
	 *            double值
	 * @param type
	 *            转换目标类型
	 * @return
	 */
	public static Variant valueOf(final Double val, final Metatype type) {
		final Variant var;
		if (type == null || Metatype.DOUBLE == type) {
			// The Double object is stored as given; getDouble unboxes it later.
			var = new Variant(Metatype.DOUBLE, val);
		} else if (Metatype.STRING == type) {
			var = new Variant(type, val.toString());
		} else if (Metatype.VARIANT == type) {
			var = new Variant(type, new Variant(Metatype.DOUBLE, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.DOUBLE + " => " + type.getName());
		}
		return var;
	}

	/**
	 * 从String转换成variant，参数类型可以在auto,string,int16,int32,int64,double,date,
	 * variant,id,id数组,object间选择
	 * 
	 * @param val
	 *            String值
	 * @param type
	 *            转换目标类型
	 * @return
	 */
	public static Variant valueOf(final String val, final Metatype type) {
		final Variant var;
		if (type == null || Metatype.STRING == type) {
			var = new Variant(Metatype.STRING, val);
		} else if (Metatype.INT16 == type || Metatype.INT32 == type) {
			// A null string becomes 0. Text that is not a number throws NumberFormatException, and
			// INT16 takes the int16 range check of valueOf(int, type).
			var = valueOf(val == null ? 0 : Integer.parseInt(val), type);
		} else if (Metatype.INT64 == type) {
			// INT64 and DOUBLE parse the text directly; null text gives 0. Unparsable text throws
			// NumberFormatException.
			var = new Variant(type, val == null ? 0L : Long.parseLong(val));
		} else if (Metatype.DOUBLE == type) {
			var = new Variant(type, val == null ? 0.0d : Double.parseDouble(val));
		} else if (Metatype.DATE == type) {
			// Date parsing, including what null text yields, is left to Misc.parseDate.
			var = new Variant(type, Misc.parseDate(val));
		} else if (Metatype.VARIANT == type) {
			var = new Variant(type, new Variant(Metatype.STRING, val));
		} else if (Metatype.ARRAY_ID == type) {
			if (val == null || val.length() == 0)
				var = _nilIdArray;
			else {
				// Splits on ';', so "a;b" gives an ARRAY_ID holding {"a","b"}.
				final String[] ids = val.split(Variant.ID_SEPARATOR_SPLIT);
				var = new Variant(type, ids);
			}
		} else if (Metatype.ID == type) {
			// ID and OBJECT targets both return a STRING Variant, so getType reports STRING
			// afterwards, not the requested kind.
			return new Variant(Metatype.STRING, val);
		} else if (Metatype.OBJECT == type) {
			return new Variant(Metatype.STRING, val);
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.STRING + " => " + type.getName());
		}
		return var;
	}

	/**
	 * 从date转换成variant，参数类型可以在auto,date,string,variant间选择
	 * 
	 * @param val
	 *            date值
	 * @param type
	 *            转换目标类型
	 * @return
	 */
	public static Variant valueOf(final Date val, final Metatype type) {
		final Variant var;
		if (type == null || Metatype.DATE == type) {
			var = new Variant(Metatype.DATE, val);
		} else if (Metatype.STRING == type) {
			// A null date yields the shared _nilString; otherwise Misc.formatCompactGMT renders
			// the text.
			if (val == null)
				var = _nilString;
			else
				var = new Variant(type, Misc.formatCompactGMT(val));
		} else if (Metatype.VARIANT == type) {
			var = new Variant(type, new Variant(Metatype.DATE, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.DATE + " => " + type.getName());
		}

		return var;
	}

	/**
	 * 从byte[]转换成variant，参数类型可以在auto,bytes,string,variant间选择
	 * 
	 * @param val
	 *            byte值
	 * @param type
	 *            转换目标类型
	 * @return
	 */
	public static Variant valueOf(final byte[] val, final Metatype type) {
		final Variant var;
		if (type == null || Metatype.BYTES == type) {
			var = new Variant(Metatype.BYTES, val);
		} else if (Metatype.STRING == type) {
			// Only the text from Misc.toString is kept; the byte array itself is not stored.
			var = new Variant(type, Misc.toString(val));
		} else if (Metatype.VARIANT == type) {
			var = new Variant(type, new Variant(Metatype.BYTES, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.BYTES + " => " + type.getName());
		}

		return var;
	}

	/**
	 * 从Object转换成variant
	 * 
	 * @param val
	 *            Object值
	 * @param type
	 *            转换目标类型
	 * @return
	 */
	public static Variant valueOf(final Object val, final Metatype type) {
		// Null is checked first and mapped to a shared nil of the requested type. INT16 and INT32
		// both map to _nilInt, and unlisted types map to _nil. Boxed values then go to the typed
		// overloads. A Variant is wrapped as VARIANT whatever type is given. Any other object is
		// stored as-is under the given type, or as OBJECT when the type is null (auto).
		final Variant var;
		if (val == null) { // 空对象
			if (Metatype.STRING == type)
				var = _nilString;
			else if (Metatype.INT16 == type || Metatype.INT32 == type)
				var = _nilInt;
			else if (Metatype.DATE == type)
				var = _nilDate;
			else if (Metatype.BYTES == type)
				var = _nilBytes;
			else if (Metatype.VARIANT == type)
				var = _nilVariant;
			else
				var = _nil;
		} else if (Integer.class.isInstance(val))
			var = valueOf(((Integer) val).intValue(), type);
		else if (String.class.isInstance(val))
			var = valueOf((String) val, type);
		else if (Date.class.isInstance(val))
			var = valueOf((Date) val, type);
		else if (Short.class.isInstance(val))
			var = valueOf(((Short) val).shortValue(), type);
		else if (byte[].class.isInstance(val))
			var = valueOf((byte[]) val, type);
		else if (Double.class.isInstance(val))
			var = valueOf((Double) val, type);
		else if (Long.class.isInstance(val))
			var = valueOf(((Long) val).longValue(), type);
		else if (Variant.class.isInstance(val))
			var = new Variant(Metatype.VARIANT, val);
		else
			var = new Variant(type == null ? Metatype.OBJECT : type, val);
		return var;
	}

	/**
	 * These single-argument overloads fix the target to the value's own kind. A null String or
	 * Date still yields a Variant with that tag and a null object value.
	 */
	public static Variant valueOf(final short val) {
		return valueOf(val, Metatype.INT16);
	}

	public static Variant valueOf(final int val) {
		return valueOf(val, Metatype.INT32);
	}

	public static Variant valueOf(final String val) {
		return valueOf(val, Metatype.STRING);
	}

	public static Variant valueOf(final Date val) {
		return valueOf(val, Metatype.DATE);
	}

	public static Variant valueOf(final byte[] val) {
		return valueOf(val, Metatype.BYTES);
	}

	public static Variant valueOf(final long val) {
		return valueOf(val, Metatype.INT64);
	}

	public static Variant valueOf(final Double val) {
		return valueOf(val, Metatype.DOUBLE);
	}

	/**
	 * MAPPED has no typed overload; the value is wrapped directly.
	 */
	public static Variant valueOf(final Mapped val) {
		return new Variant(Metatype.MAPPED, val);
	}

	/**
	 * Picks an array kind from the exact runtime class of the array. A Collection is first turned
	 * into an array by toArray(), and the class of that array decides the kind.
	 */
	public static Variant arrayOf(Object val) {
		if (val == null)
			return _nil;
		Class<?> cla = val.getClass();
		if (val instanceof Collection<?>) {
			val = ((Collection<?>) val).toArray();
			cla = val.getClass();
		}
		if (!cla.isArray()) {
			throw new IllegalArgumentException(cla + " 参数不是数组类型");
		}
		final Metatype type;
		// byte[] yields BYTES rather than an array kind, matching valueOf(byte[]).
		if (byte[].class == cla) {
			return new Variant(Metatype.BYTES, val);
		} else if (short[].class == cla) {
			type = Metatype.ARRAY_INT16;
		} else if (int[].class == cla) {
			type = Metatype.ARRAY_INT32;
		} else if (long[].class == cla) {
			type = Metatype.ARRAY_INT64;
		} else if (String[].class == cla) {
			type = Metatype.ARRAY_STRING;
		} else if (Date[].class == cla) {
			type = Metatype.ARRAY_DATE;
		} else if (Object[].class.isAssignableFrom(cla)) {
			type = Metatype.ARRAY;
		} else {
			throw new IllegalArgumentException("不支持的数组类型：" + val.getClass());
		}
		return new Variant(type, val);
	}

	/**
	 * Used only by the nil constants: a tag with no value.
	 */
	private Variant(final Metatype type) {
		m_Type = type;
		m_ValueObject = null;
		m_ValueLong = 0;
	}

	private Variant(final Metatype type, final Object val) {
		m_Type = type;
		m_ValueObject = val;
		m_ValueLong = 0;
	}

	/**
	 * Ints and shorts passed by the valueOf overloads bind here through widening to long, not to
	 * the Object constructor through boxing.
	 */
	private Variant(final Metatype type, final long val) {
		m_Type = type;
		m_ValueObject = null;
		m_ValueLong = val;
	}

	/**
	 * 创建一个新的Variant
	 * 
	 * @param val
	 *            值
	 * @param isAny
	 *            是否可以接受任意类型
	 */
	public Variant(final Object val, final boolean isAny) {
		if (val == null) {
			m_Type = Metatype.NULL;
			m_ValueLong = 0L;
			m_ValueObject = null;
		} else if (Integer.class.isInstance(val)) {
			m_Type = Metatype.INT32;
			m_ValueLong = ((Integer) val).intValue();
			m_ValueObject = null;
		} else if (Long.class.isInstance(val)) {
			m_ValueLong = ((Long) val).longValue();
			m_ValueObject = null;
			// A Long within ±Integer.MAX_VALUE is tagged INT32, so new Variant(5L, false) reports
			// INT32, while 5000000000L stays INT64.
			if (m_ValueLong <= Integer.MAX_VALUE && m_ValueLong >= -Integer.MAX_VALUE)
				m_Type = Metatype.INT32;
			else
				m_Type = Metatype.INT64;
		} else if (String.class.isInstance(val)) {
			m_Type = Metatype.STRING;
			m_ValueObject = val;
			m_ValueLong = 0L;
		} else if (Date.class.isInstance(val)) {
			m_Type = Metatype.DATE;
			m_ValueObject = val;
			m_ValueLong = 0L;
		} else if (byte[].class.isInstance(val)) {
			m_Type = Metatype.BYTES;
			m_ValueObject = val;
			m_ValueLong = 0L;
		} else if (Double.class.isInstance(val)) {
			m_Type = Metatype.DOUBLE;
			m_ValueObject = val;
			m_ValueLong = 0L;
		} else if (Variant.class.isInstance(val)) {
			m_Type = Metatype.VARIANT;
			m_ValueObject = val;
			m_ValueLong = 0L;
		} else {
			if (isAny) {
				m_Type = Metatype.OBJECT;
				m_ValueObject = val;
				m_ValueLong = 0L;
			} else
				throw new IllegalArgumentException("不能兼容性的类型（只支持基本类型）：" + val.getClass().getName());
		}
	}

	/**
	 * 取得variant的类型
	 * 
	 * @return 类型
	 */
	public Metatype getType() {
		return m_Type;
	}

	/**
	 * 取得short
	 * 
	 * @return
	 */
	public short getShort() {
		if (m_Type == Metatype.INT16)
			return (short) m_ValueLong;
		// Wider integer kinds are checked against ±Short.MAX_VALUE, e.g. INT32 40000 throws
		// instead of wrapping.
		if (m_Type == Metatype.INT32 || m_Type == Metatype.INT64) {
			if (m_ValueLong > Short.MAX_VALUE || m_ValueLong < -Short.MAX_VALUE)
				throw new IllegalArgumentException("short数值溢出：" + m_ValueLong);
			return (short) m_ValueLong;
		}
		// Other kinds go through convert; e.g. STRING "12" parses to an INT16 Variant whose long
		// field is read here.
		return (short) convert(Metatype.INT16).m_ValueLong;
	}

	/**
	 * 取得int
	 * 
	 * @return
	 */
	public int getInt() {
		if (m_Type == Metatype.INT16 || m_Type == Metatype.INT32)
			return (int) m_ValueLong;
		if (m_Type == Metatype.INT64) {
			if (m_ValueLong > Integer.MAX_VALUE || m_ValueLong < -Integer.MAX_VALUE)
				throw new IllegalArgumentException("int数值溢出：" + m_ValueLong);
			return (int) m_ValueLong;
		}
		// Other kinds convert to INT32; e.g. STRING "42" parses, but DOUBLE has no INT32 path in
		// valueOf(Double, type) and throws IllegalArgumentException.
		return (int) convert(Metatype.INT32).m_ValueLong;
	}

	/**
	 * 取得long
	 * 
	 * @return
	 */
	public long getLong() {
		if (m_Type == Metatype.INT16 || m_Type == Metatype.INT32 || m_Type == Metatype.INT64)
			return m_ValueLong;
		// STRING text is parsed by Long.parseLong; kinds that have no INT64 path throw.
		return convert(Metatype.INT64).m_ValueLong;
	}

	/**
	 * 取得double
	 * 
	 * @return
	 */
	public double getDouble() {
		// Integer kinds keep their value in m_ValueLong. Otherwise -1.0 marks an absent object
		// value, for example on NULL or nil Variants.
		if (m_Type == Metatype.INT16 || m_Type == Metatype.INT32 || m_Type == Metatype.INT64)
			return m_ValueLong;
		if (m_ValueObject == null)
			return -1.0d;
		if (m_Type == Metatype.DOUBLE)
			return (Double) m_ValueObject;
		// Other kinds convert to DOUBLE: STRING text parses, while DATE, for example, has no
		// DOUBLE path and throws.
		return (Double) convert(Metatype.DOUBLE).m_ValueObject;
	}

	/**
	 * 取得date
	 * 
	 * @return
	 */
	public Date getDate() {
		if (m_Type == Metatype.DATE)
			return (Date) m_ValueObject;
		// Integer kinds become a Date from milliseconds; STRING goes through Misc.parseDate.
		return (Date) convert(Metatype.DATE).m_ValueObject;
	}

	/**
	 * 取得字符串
	 * 
	 * @return
	 */
	public String getString() {
		if (m_Type == Metatype.STRING)
			return (String) m_ValueObject;
		// Numbers, dates, bytes and ';'-joined arrays convert to text, e.g. INT32 5 gives "5";
		// NULL gives null through _nilString.
		return (String) convert(Metatype.STRING).m_ValueObject;
	}

	/**
	 * 取得字节码
	 * 
	 * @return
	 */
	public byte[] getBytes() {
		if (m_Type == Metatype.BYTES)
			return (byte[]) m_ValueObject;
		// Of the other kinds only NULL converts, to _nilBytes with a null array; the rest throw.
		return (byte[]) convert(Metatype.BYTES).m_ValueObject;
	}

	/**
	 * Integer kinds keep no object value, so a boxed Integer, Short or Long is built from the long
	 * field; every other kind returns the object field.
	 */
	public Object getObject() {
		if (Metatype.INT32 == m_Type)
			return (int) m_ValueLong;
		if (Metatype.INT16 == m_Type)
			return (short) m_ValueLong;
		if (Metatype.STRING == m_Type)
			return m_ValueObject;
		if (Metatype.DATE == m_Type)
			return m_ValueObject;
		if (Metatype.BYTES == m_Type)
			return m_ValueObject;
		if (Metatype.INT64 == m_Type)
			return m_ValueLong;
		if (Metatype.VARIANT == m_Type)
			return m_ValueObject;
		if (Metatype.NULL == m_Type)
			return null;
		return m_ValueObject;
	}

	@SuppressWarnings("unchecked")
	public <E> E[] getArray(final E[] a) {
		// A null argument returns the stored array itself after an unchecked cast. Otherwise
		// a.length elements are copied from index 0 into a, so a longer a makes System.arraycopy
		// throw IndexOutOfBoundsException, and a mismatched element type throws
		// ArrayStoreException.
		if (a == null)
			return (E[]) m_ValueObject;
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	/**
	 * Same contract as the generic form; with a null argument the cast throws ClassCastException
	 * if another array type is stored.
	 */
	public int[] getArray(final int[] a) {
		if (a == null)
			return (int[]) m_ValueObject;
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	public short[] getArray(final short[] a) {
		if (a == null)
			return (short[]) m_ValueObject;
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	public long[] getArray(final long[] a) {
		if (a == null)
			return (long[]) m_ValueObject;
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	public String[] getArray(final String[] a) {
		if (a == null)
			return (String[]) m_ValueObject;
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	public double[] getArray(final double[] a) {
		if (a == null)
			return (double[]) m_ValueObject;
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	public String[] getIdArray() {
		// ARRAY_STRING and ARRAY_ID share String[] storage and return it directly. A STRING
		// converts by splitting, "x;y" giving {"x","y"}, and NULL gives null through _nil.
		if (Metatype.ARRAY_STRING == m_Type || Metatype.ARRAY_ID == m_Type)
			return (String[]) m_ValueObject;
		return (String[]) convert(Metatype.ARRAY_ID).m_ValueObject;
	}

	/**
	 * 将Variant转换为另一种类型的Variant
	 * 
	 * @param type
	 *            目标类型
	 * @return
	 */
	public Variant convert(final Metatype type) {
		// Returns this same instance when the tag already matches.
		if (type == m_Type)
			return this;
		final Variant var;
		// Scalar kinds defer to the valueOf overload for their payload, which decides which
		// targets are allowed and throws for the rest.
		if (Metatype.INT16 == m_Type || Metatype.INT32 == m_Type) {
			// INT16 and INT32 both use the int overload, so an INT16 7 converts to STRING "7".
			var = valueOf((int) m_ValueLong, type);
		} else if (Metatype.INT64 == m_Type) {
			var = valueOf(m_ValueLong, type);
		} else if (Metatype.STRING == m_Type) {
			var = valueOf((String) m_ValueObject, type);
		} else if (Metatype.DATE == m_Type) {
			var = valueOf((Date) m_ValueObject, type);
		} else if (Metatype.BYTES == m_Type) {
			var = valueOf((byte[]) m_ValueObject, type);
		} else if (Metatype.NULL == m_Type) {
			// NULL maps to the shared nil of the target kind, e.g. convert(STRING) gives
			// _nilString.
			var = valueOf((Object) null, type);
		} else if (Metatype.DOUBLE == m_Type) {
			var = valueOf((Double) m_ValueObject, type);
		} else if (Metatype.ARRAY_ID == m_Type && Metatype.STRING == type) {
			// Joins with ID_SEPARATOR: {"a","b","c"} gives "a;b;c". An empty array gives
			// _nilString, and a single element is returned alone with no separator.
			final String[] ss = (String[]) m_ValueObject;
			if (ss == null || ss.length == 0)
				return _nilString;
			if (1 == ss.length) {
				return valueOf(ss[0], type);
			} else {
				// The 12 characters per element only size the builder up front.
				final StringBuilder sb = new StringBuilder(ss.length * 12);
				sb.append(ss[0]);
				for (int i = 1; i < ss.length; ++i) {
					sb.append(Variant.ID_SEPARATOR);
					sb.append(ss[i]);
				}

				var = valueOf(sb.toString(), type);
			}
		} else if (Metatype.ARRAY_STRING == m_Type && Metatype.STRING == type) {
			// Same join as for ARRAY_ID.
			final String[] ss = (String[]) m_ValueObject;
			if (ss == null || ss.length == 0)
				return _nilString;
			if (1 == ss.length) {
				return valueOf(ss[0], type);
			} else {
				final StringBuilder sb = new StringBuilder(ss.length * 12);
				sb.append(ss[0]);
				for (int i = 1; i < ss.length; ++i) {
					sb.append(Variant.ID_SEPARATOR);
					sb.append(ss[i]);
				}

				var = valueOf(sb.toString(), type);
			}
		} else if (Metatype.ARRAY_INT32 == m_Type && Metatype.STRING == type) {
			// Ints join the same way, {1,2} giving "1;2"; a single element goes through
			// valueOf(int, STRING).
			final int[] ss = (int[]) m_ValueObject;
			if (ss == null || ss.length == 0)
				return _nilString;
			if (1 == ss.length) {
				return valueOf(ss[0], type);
			} else {
				final StringBuilder sb = new StringBuilder(ss.length * 12);
				sb.append(ss[0]);
				for (int i = 1; i < ss.length; ++i) {
					sb.append(Variant.ID_SEPARATOR);
					sb.append(ss[i]);
				}

				var = valueOf(sb.toString(), type);
			}
		} else if (Metatype.STRING == m_Type && Metatype.ARRAY_STRING == type) {
			var = valueOf((String) m_ValueObject, type);
			// 字符串数组转为ID数组
		} else if (Metatype.ARRAY_STRING == m_Type && Metatype.ARRAY_ID == type) {
			// Retags the same String[] as ARRAY_ID; no elements are copied.
			var = new Variant(type, m_ValueObject);
		} else {
			// Any other pair, such as ARRAY or OBJECT to STRING, throws IllegalArgumentException.
			throw new IllegalArgumentException("未能支持的类型转换：" + m_Type.getName() + " => " + type.getName());
		}
		return var;
	}

	public boolean isArray() {
		// ARRAY is added on top of the kinds that Metatype reports as base arrays.
		return Metatype.ARRAY == m_Type || isBaseArray();
	}

	public boolean isBaseArray() {
		return m_Type.isBaseArrayType();
	}

	public boolean isBaseType() {
		return m_Type.isBaseType();
	}

	public boolean isNull() {
		return Metatype.NULL == m_Type;
	}

	public String toString() {
		// The tag's text and the getObject value joined by one space, e.g. INT32 5 prints the tag
		// text followed by " 5".
		return new StringBuilder(m_Type.toString()).append(' ').append(getObject()).toString();
	}
}
