package palio.connectors.schema;

/**
 * <p>
 * Description of a table column's data type.
 * </p>
 * <hr>
 */
public class TableColumnDataType {
	/**
	 * Referenced data type.
	 */
	public enum DataType {
		/**
		 * Variable-length text field.
		 */
		TEXT_VARIABLE,

		/**
		 * Fixed-length text field.
		 */
		TEXT_FIXED,

		/**
		 * Text field of unspecified length.
		 */
		TEXT_LARGE,

		/**
		 * Number field.
		 */
		NUMBER,

		/**
		 * Date field.
		 */
		DATE,

		/**
		 * Boolean field.
		 */
		BOOLEAN,

		/**
		 * Variable-length binary data (binary large objects).
		 */
		BINARY_LARGE,

		/**
		 * Variable-length binary data.
		 */
		BINARY_VARIABLE,

		/**
		 * Time field with time zone.
		 */
		TIMETZ
	}

	/**
	 * Datatype attribute.
	 */
	private final DataType dataType;
	/**
	 * Size attribute.
	 */
	private final int size;
	/**
	 * Scale attribute.
	 */
	private final int scale;

	/**
	 * Private constructor.
	 * @param dataType Datatype attribute.
	 * @param size Size attribute.
	 * @param scale Scale attribute.
	 */
	private TableColumnDataType(DataType dataType, int size, int scale) {
		this.dataType = dataType;
		this.size = size;
		this.scale = scale;
	}

	/**
	 * Datatype attribute.
	 * @return Datatype attribute.
	 */
	public DataType getDataType() {
		return dataType;
	}

	/**
	 * Size attribute. For text and binary type represents length. For number type represents precision.
	 * @return Size attribute.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Scale attribute. Is set only for number type column.
	 * @return Scale attribute.
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * Returns data type representing time + time zone.
	 * @return Data type representing time + time zone.
	 */
	public static TableColumnDataType ttz() {
		// Returns the shared TIMETZ instance rather than a new one, so comparing two results of
		// this method stops at the identity check in isCompatibleWith.
		return TableColumnDataType.TIMETZ;
	}

	/**
	 * Returns data type representing variable-length string.
	 * @param size Maximal length of string in characters.
	 * @return Data type representing variable-length string.
	 */
	public static TableColumnDataType v(int size) {
		// Non-numeric types keep scale 0, so the scale comparison in isCompatibleWith never blocks
		// them.
		return new TableColumnDataType(DataType.TEXT_VARIABLE, size, 0);
	}

	/**
	 * Returns data type representing fixed-length string.
	 * @param size Fixed length of string in characters.
	 * @return Data type representing fixed-length string.
	 */
	public static TableColumnDataType c(int size) {
		return new TableColumnDataType(DataType.TEXT_FIXED, size, 0);
	}

	/**
	 * Returns data type representing integer with specified number of digits.
	 * @param size Number of digits.
	 * @return Data type representing integer with specified number of digits.
	 */
	public static TableColumnDataType n(int size) {
		// Same as n(size, 0), so n(6) equals n(6, 0).
		return n(size, 0);
	}

	/**
	 * Returns data type representing float number.
	 * @param size Number of digits.
	 * @param precision Precision (number of decimal places).
	 * @return Data type representing float number.
	 */
	public static TableColumnDataType n(int size, int precision) {
		return new TableColumnDataType(DataType.NUMBER, size, precision);
	}

	/**
	 * Returns data type representing variable-length binary data.
	 * @param size Maximal size of binary data in bytes.
	 * @return Data type representing variable-length binary data.
	 */
	public static TableColumnDataType r(int size) {
		return new TableColumnDataType(DataType.BINARY_VARIABLE, size, 0);
	}

	/**
	 * Data type representing date.
	 */
	private static final TableColumnDataType DATE = new TableColumnDataType(DataType.DATE, 0, 0);

	/**
	 * Returns data type representing date.
	 * @return Data type representing date.
	 */
	public static TableColumnDataType d() {
		return DATE;
	}

	/**
	 * Data type representing boolean.
	 */
	public static final TableColumnDataType BOOLEAN = new TableColumnDataType(DataType.BOOLEAN, 0, 0);

	/**
	 * Returns data type representing boolean.
	 * @return Data type representing boolean.
	 */
	public static TableColumnDataType b() {
		return BOOLEAN;
	}

	/**
	 * Data type representing large objects.
	 */
	private static final TableColumnDataType BLOB = new TableColumnDataType(DataType.BINARY_LARGE, 0, 0);

	/**
	 * Returns data type representing large objects.
	 * @return Data type representing large objects.
	 */
	public static TableColumnDataType blob() {
		return BLOB;
	}

	/**
	 * Data type representing large strings.
	 */
	private static final TableColumnDataType CLOB = new TableColumnDataType(DataType.TEXT_LARGE, 0, 0);

	/**
	 * Returns data type representing large strings.
	 * @return Data type representing large strings.
	 */
	public static TableColumnDataType clob() {
		return CLOB;
	}

	/**
	 * Data type representing time and time zone.
	 */
	public static final TableColumnDataType TIMETZ = new TableColumnDataType(DataType.TIMETZ, 0, 0);


	@Override
	public boolean equals(Object o) {
		// All three attributes take part: n(6) and n(8) are not equal, and neither are v(30) and
		// c(30).
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TableColumnDataType that = (TableColumnDataType) o;
		return scale == that.scale &&
			   size == that.size &&
			   dataType.equals(that.dataType);
	}

	@Override
	public int hashCode() {
		int result = dataType.hashCode();
		result = 31 * result + size;
		result = 31 * result + scale;
		return result;
	}

	/**
	 * Returns true if data type is compatible with another data type.
	 * @param other Another data type.
	 * @return True if data type is compatible with another data type.
	 */
	public boolean isCompatibleWith(TableColumnDataType other) {
		// The relation is one-directional. Same type with at least the other's size and scale
		// passes: n(8) accepts n(6), v(256) accepts v(75), but n(6) rejects n(8). n(8, 2) rejects
		// n(10, 0) because its size is smaller.
		if (this == other) return true;
		if (other == null) return false;
		// blob() accepts any r(size) and clob() accepts any v(size) whatever the size, since their
		// own size is 0. The reverse direction is rejected.
		return (this.scale >= other.scale
			     && this.size >= other.size
			     && dataType.equals(other.dataType))
			  || (dataType == DataType.BINARY_LARGE && other.dataType == DataType.BINARY_VARIABLE)
			  || (dataType == DataType.TEXT_LARGE && other.dataType == DataType.TEXT_VARIABLE);
	}
}
