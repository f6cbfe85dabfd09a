/*
 * Mutable holder for one value of any type, with conversions. A Number is returned as is. Other
 * values are parsed from their string form as a Double, giving 0 when that fails, so null gives 0.
 */
package be.belvino.xml.xsl.extension;

public class Variable {

	private Object value;

	public Variable() {
		this.value = null;
	}

	public Variable(Object value) {
		this.value = value;
	}

	public Object get() {
		return value;
	}

	public void set(Object value) {
		this.value = value;
	}

	public String getAsString() {
		return String.valueOf(value);
	}

	public Number getAsNumber() {
		if (value instanceof Number) {
			return (Number)value;
		}
		String string = String.valueOf(value);
		try {
			return Double.valueOf(string);
		} catch (RuntimeException e) {
			return Double.valueOf(0);
		}
	}

	public Boolean getAsBoolean() {
		if (value instanceof Boolean) {
			return (Boolean)value;
		}
		// Only a string form equal to "true", ignoring case, gives TRUE. Anything else, null
		// included, gives FALSE.
		return Boolean.valueOf(String.valueOf(value));
	}

}
