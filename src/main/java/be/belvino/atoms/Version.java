/*
 * Defines the build identity as constants and derives TEXT, a version string, plus MILLISECOND,
 * the build day's start in local time. The static initialiser checks every constant's range and
 * fails class loading if any is out of range. main prints the full text, or just major.minor with
 * qualifier when the first argument is "base".
 */
package be.belvino.atoms;

import java.util.Calendar;

public final class Version {
	public static final int MAJOR = 2;
	public static final int MINOR = 4;
	public static final int URGENT = -1;
	public static final int YEAR = 2017;
	public static final int MONTH = 4;
	public static final int DATE = 11;
	public static final char SUB = 'a';
	public static final String QUALIFICATOR = "-dev";
	
	public static final long MILLISECOND;
	public static final String TEXT;
	
	/**
	 * Passing constants through a method call stops the expressions from being compile-time
	 * constants, so the checks below are evaluated at run time.
	 */
	private static final int identity(final int c){ return c; }
	
	static{
		// Builds MAJOR.MINOR[.URGENT].YYYYMMDD followed by SUB and the qualifier; URGENT is
		// omitted while it is -1. For example, month 3 appends "0" then "3".
		StringBuffer sb = new StringBuffer(32);
		sb.append(identity(MAJOR));
		sb.append('.');
		sb.append(identity(MINOR));
		
		if(identity(URGENT) > -1){
			sb.append('.');
			sb.append(identity(URGENT));
		}
		sb.append('.');
		sb.append(identity(YEAR));
		// month and date on two digits each
		sb.append(identity(MONTH) / 10);
		sb.append(identity(MONTH) % 10);
		sb.append(identity(DATE) / 10);
		sb.append(identity(DATE) % 10);
		sb.append(SUB);
		
		sb.append(QUALIFICATOR == null ? "" : QUALIFICATOR);
		TEXT = sb.toString();
		
		// The checks run after TEXT is built, and a failure surfaces as an initialisation error
		// for the class.
		if(identity(MAJOR) < 1){
			throw new IllegalArgumentException("invalid major "+MAJOR);
		}
		if(identity(MINOR) < 0){
			throw new IllegalArgumentException("invalid minor "+MINOR);
		}
		if(identity(URGENT) < -1){
			throw new IllegalArgumentException("invalid urgent "+URGENT);
		}
		if((identity(YEAR)) < 2006 || (identity(YEAR)) > 2099){
			throw new IllegalArgumentException("invalid year "+YEAR);
		}
		if((identity(MONTH)) < 1 || (identity(MONTH)) > 12){
			throw new IllegalArgumentException("invalid month "+MONTH);
		}
		if((identity(DATE)) < 1 || (identity(DATE)) > 31){
			throw new IllegalArgumentException("invalid date "+DATE);
		}
		
		if((identity(SUB)) < ((int)'a') || (identity(SUB)) > ((int)'z')){
			throw new IllegalArgumentException("invalid sub "+SUB);
		}
		
		final Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence MONTH-1; the time is set to local midnight.
		c.set(YEAR, MONTH-1, DATE, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		MILLISECOND = c.getTimeInMillis();
		
		// A build day later than the current clock is only reported on stderr.
		if(MILLISECOND > System.currentTimeMillis())
		{
			System.err.println("Warning, version time after current time "+TEXT);
		}
	}
	
	public final static void main(String[] args){
		// With "base" as the first argument (any case) the output is MAJOR.MINOR plus qualifier,
		// such as "2.4-dev"; any other argument, or none, prints TEXT.
		if(args.length > 0){
			if("base".equalsIgnoreCase(args[0])){
				System.out.println(MAJOR+"."+MINOR+(QUALIFICATOR == null ? "" : QUALIFICATOR));
			}
			else{
				System.out.println(TEXT);
			}
		}
		else{
			System.out.println(TEXT);
		}
	}
}
