/*
 * Peeks at the first two bytes of a stream. If they are 35 then 64, both are consumed and reading
 * goes through a CryptedInputStream built with the key. Otherwise the peeked bytes are pushed back
 * and the stream is read as is.
 */
package be.belvino.remote;

import be.belvino.crypto.CryptedInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

final class SpecialInputStream extends FilterInputStream {
	SpecialInputStream(InputStream is, int key[]) throws IOException {
		super(is);
		PushbackInputStream in=new PushbackInputStream(is, 2);
		int i=in.read();
		if(i==-1)
			return;

		if(i!=35){
			in.unread(i);
			this.in=in;
			return;
		}

		i=in.read();
		if(i==-1){
			in.unread(35);
			this.in=in;
			return;
		}

		if(i!=64){
			in.unread(i);
			in.unread(35);
			this.in=in;
			return;
		}

		this.in=new CryptedInputStream(is, key);
	}
}
