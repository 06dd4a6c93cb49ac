/*
 * Maps a data type to a shared formatter that turns a value into text, with null always becoming
 * an empty string. Booleans become "true" or "false", date-times and days use the fixed patterns
 * below through a thread-safe date format, and floats go through a decimal formatter. All other
 * types use toString. getFormatter checks the type predicates in a fixed order and returns the
 * first match.
 */
package com.garnolor.dqd.commons.io;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.NumberUtil;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.dqc.commons.util.parse.DecimalFormatter;

import java.math.BigDecimal;

/**
 * Formatter factory
 *
 *
 */
public class DqdFormatterFactory {

	private static final IDqdFormatter TO_STRING_FORMATTER = new IDqdFormatter() {
		@Override
		public String format(Object value) {
			if (value == null) {
				return "";
			}
			return value.toString();
		}
	};

	private static final IDqdFormatter BOOLEAN_FORMATTER = new IDqdFormatter() {
		@Override
		public String format(Object value) {
			if (value == null) {
				return "";
			}
			// The value must be a Boolean, otherwise the cast throws ClassCastException.
			if ((Boolean) value) {
				return "true";
			} else {
				return "false";
			}
		}
	};

	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DAY_FORMAT = "yyyy-MM-dd";

	private static class DqdDateFormatter implements IDqdFormatter {

		private final ThreadSafeSimpleDateFormat df;

		public DqdDateFormatter(String format) {
			df = new ThreadSafeSimpleDateFormat(format);
		}

		@Override
		public String format(Object value) {
			if (value == null) {
				return "";
			}
			// One shared instance is used per pattern, which relies on the thread-safe date format
			// wrapper.
			return df.format(value);
		}

	}

	private static final IDqdFormatter DATETIME_FORMATTER = new DqdDateFormatter(
			DATETIME_FORMAT);

	private static final IDqdFormatter DAY_FORMATTER = new DqdDateFormatter(
			DAY_FORMAT);

	public interface IDqdFormatter {

		/**
		 * Converts to string representation.
		 *
		 * @param value
		 *            input value
		 * @return string representation of value
		 */
		public String format(Object value);

	}

	private static final DecimalFormatter DECIMAL_FORMAT = new DecimalFormatter(
			".", "", NumberUtil.getDoubleScale());
	private static final IDqdFormatter FLOAT_FORMATTER = new IDqdFormatter() {
		@Override
		public String format(Object value) {
			if (value == null) {
				return "";
			}
			// Float values must arrive as BigDecimal, otherwise the cast throws
			// ClassCastException.
			return DECIMAL_FORMAT.format((BigDecimal) value);
		}
	};

	public static IDqdFormatter getFormatter(DataTypeEnum type) {
		// Converts the enum to its runtime type and then applies the same selection rules.
		return getFormatter(RuntimeDataType.valueOf(type));
	}

	public static IDqdFormatter getFormatter(RuntimeDataType type) {
		// The first matching predicate wins, so a type reporting several properties takes the
		// earlier branch; for example, date-time is checked before day.
		if (type.isBoolean()) {
			return BOOLEAN_FORMATTER;
		}
		if (type.isDateTime()) {
			return DATETIME_FORMATTER;
		}
		if (type.isDay()) {
			return DAY_FORMATTER;
		}
		if (type.isFloat()) {
			return FLOAT_FORMATTER;
		}
		return TO_STRING_FORMATTER;
	}

}
