/*
 * Serializable marker telling MultipleSendIterator that gzipped XML or file bytes follow in the
 * stream.
 */
package be.belvino.remote;

import java.io.Serializable;

final class StreamingSpecial implements Serializable {
	private static final long serialVersionUID=1L;

	final Type type;

	StreamingSpecial(Type type) {
		this.type=type;
	}

	enum Type { XML, FILE }
}
