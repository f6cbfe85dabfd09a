/*
 * Splits a Reader's characters into tokens: a run of non-separator characters is one token, and
 * each separator character is a token of its own. The buffer sb carries state between calls,
 * because a separator that ends a run stays in sb and is returned by the next call. Example:
 * "ab,c" with separator ',' yields "ab", ",", "c", then null.
 */
package be.belvino.util;

import java.io.IOException;
import java.io.Reader;
import java.util.BitSet;

/**
 * Parses InputStream returning tokens read from the stream.
 */
public final class InputStreamParser {
	private Reader reader;
	private BitSet separators = new BitSet();
	private StringBuffer sb = new StringBuffer(16);
	private boolean slashStarRemarks = false;

	public InputStreamParser(Reader reader){
		this.reader = reader;
	}

	/**
	 * Must be called first if you want the parser to ignore slash-star-remarks (example: 'this is the /* remark *&#47; in the middle')
	 */
	public void setSlashStarRemarks(boolean slashStarRemarks){
		this.slashStarRemarks = slashStarRemarks;
	}

	public void setSeparator(char c){
		separators.set(c&0xFFFF);
	}

	public void setSeparators(String s){
		for(int i=s.length()-1;i>=0;i--) setSeparator(s.charAt(i));
	}

	public void close() throws IOException {
		reader.close();
	}

	public String next() throws IOException {
		String s;
		if(sb.length()<=0){
			while(true){
				int c = reader.read();
				if(c<0){
					if(sb.length()==0) return null; // no token left
					s = new String(sb.toString());
					sb.setLength(0);
					return s;
				}
				if(separators.get(c&0xFFFF)){
					s = new String(sb.toString());
					sb.setLength(0);
					sb.append((char)c);
					if(s.length()==0){
						s = new String(sb.toString());
						sb.setLength(0);
					}
					return s;
				}else{
					sb.append((char)c);
				}
				if(slashStarRemarks && sb.length()==2 && sb.charAt(0)=='/' && sb.charAt(1)=='*'){
					sb.setLength(0); // ignore remembered characters
					int state = 0;
					while(true){
						c = reader.read();
						if(c==-1) break;
						if(state==0){
							if(c=='*') state = 1;
						}else{
							if(c=='/') break;
							if(c!='*') state = 0;
						}
					}
				}
			}
		}
		s = new String(sb.toString());
		sb.setLength(0);
		return s;
	}
}
