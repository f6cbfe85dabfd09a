package be.belvino.util;

/**
 * Transformation function that converts one type of object into another.
 * 
 */

public interface Transform<In, Out>
{
	/**
	 * Transform a single object to another.
	 * 
	 * @param input the input object.
	 * @return an object of a different type.
	 */
	public Out transform(In input);
}
