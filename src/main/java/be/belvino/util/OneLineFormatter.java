package be.belvino.util;

import be.belvino.util.data.Pool;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record on a single line; continuation lines of the message and stack traces are indented.
 */
public class OneLineFormatter extends Formatter
{

	private static final String linesep = System.getProperty("line.separator");
	private static final String linesepinc = linesep + "                       \t \t \t \t";

	/**
	 * SimpleDateFormat is not thread-safe, so each call borrows its own instance from this pool
	 * instead of sharing one.
	 */
	private final Pool<DateFormat> formatpool = new Pool<DateFormat>( 4 );

	public OneLineFormatter()
	{
		// Seeds the pool so the first format call finds an instance ready.
		formatpool.release( new SimpleDateFormat( "yyyy-MM-dd_HH:mm:ss.SSS" ));
	}

	@Override
	public String format( final LogRecord record )
	{
		final StringBuilder log = new StringBuilder();

		// The pool may yield null; a new format is then built here and released into the pool
		// afterwards.
		DateFormat format = formatpool.get();
		try
		{
			if (format == null)
				format = new SimpleDateFormat( "yyyy-MM-dd_HH:mm:ss.SSS" );

			log.append( format.format( new Date( record.getMillis() ) ) );
		}
		finally
		{
			// Released in finally so the instance goes back to the pool even if formatting throws.
			formatpool.release( format );
		}

		log.append('\t').append( record.getThreadID() );
		// The record's thread id and the id of the thread running format may differ, so both are
		// logged.
		log.append('/').append( Thread.currentThread().getId() );
		log.append('\t').append( record.getLevel() ).append('\t');

		// shortname
		final String loggerName = record.getLoggerName();
		// Scans the logger name from the end. It keeps the capitals of the last segment, then a
		// dot, then the first letter of each earlier segment. For example,
		// "be.belvino.util.OneLineFormatter" gives "biu.OLF".
		final StringBuilder abbreviated = new StringBuilder();
		char previous = '\0';
		char current = '\0';

		boolean addCapitals = true;
		for ( int i=loggerName.length()-1; i >=0; i-- )
		{
			previous = current;
			current = loggerName.charAt( i );
			if( current == '.' )
			{
				if( addCapitals )
				{
					if( !Character.isUpperCase( previous ) )
						abbreviated.insert( 0, previous );

					abbreviated.insert( 0, current );
					addCapitals = false;
				}
				else if( previous > '\0' )
					abbreviated.insert( 0, previous );
			}
			else if( addCapitals && Character.isUpperCase( current ) )
			{
				abbreviated.insert( 0, current );
			}
		}

		if( current != '.' )
			abbreviated.insert( 0, current );

		log.append( abbreviated.toString() ).append( '\t' );

		// message
		// formatMessage localizes the message and fills in its parameters; a null message shows as "null".
		final String msg = String.valueOf( formatMessage( record ) );

		// Each line separator in the message gets padding after it, so continuation lines stay
		// indented under this record.
		if( msg.indexOf( linesep ) > -1 )
			log.append( msg.replace( linesep, linesepinc ) );
		else
			log.append( msg );

		log.append( linesep );

		final Throwable thrown = record.getThrown();
		if( thrown != null )
		{
			log.append( '\t' );
			// Copies the stack trace into the log. A tab goes before the first character after
			// each line break, so trace lines are indented. A trailing break gets no tab.
			thrown.printStackTrace( new PrintWriter( new Writer() {

				char tab = '\0';

				@Override
				public void close()
				{
					// do nothing
				}

				@Override
				public void flush()
				{
					// do nothing
				}

				@Override
				public void write( final int c )
				{
					if( c == '\r' || c == '\n' )
						tab = '\t';
					else if( tab > '\0' )
					{
						log.append( tab );
						tab = '\0';
					}

					log.append( (char)c );
				}

				@Override
				@SuppressWarnings("hiding")
				public void write( final char[] b, final int off, final int len )
				{
					// llen is the exclusive end index of the slice to write.
					final int llen = len + off;
					for( int i=off; i < llen; i++ )
						write( b[i] );
				}
			} ) );
		}

		return log.toString();
	}
}
