/*
 * Holds a boolean that can be read and replaced after creation.
 */
package be.belvino.util;

public class MutableBoolean {
	private boolean value;

	public MutableBoolean(boolean initial){
		set(initial);
	}

	public boolean get(){
		return value;
	}

	public void set(boolean value){
		this.value = value; 
	}
}
