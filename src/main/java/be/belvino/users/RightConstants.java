/*
 * Integer right levels from NONE 0 up to MANAGE 3, two negative status markers, and a separate
 * NOT_INHERITED value of 256.
 */
package be.belvino.users;

/**
 * 0 = None, 1 = Read, 2 = Write, 3 = Manage, -4 = Pending, -5 = Undefined
 */
public interface RightConstants {
	final public static int NONE = 0;
	final public static int READ = 1;
	final public static int WRITE = 2;
	final public static int MANAGE = 3;

	final public static int PENDING = -4;
	final public static int UNDEFINED = -5;

	final public static int NOT_INHERITED = 256;
}
