/*
 * Turns a run of template text into Java write statements, escaping quotes, tabs, backslashes and
 * line breaks inside a string literal. The text written runs from starting up to limit, and the
 * trim methods narrow that window past whitespace. generate splits the window into write calls of
 * at most 8192 characters each. Each call targets the writer named at the top of outStack, or out
 * when the stack is absent or empty.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Stack;

public class CharDataGenerator extends Generator implements TrimEnable{
	private static final int ONE_WRITE_LIMIT = 8192;
	private char[] chars;
	private Stack outStack=null;
    private boolean notIncludeQuote;
    private boolean isTextPlain;
    
	/**
	 * The half-open range [starting, limit) of chars that will be written; it begins as 0 and
	 * chars.length.
	 */
	private int starting, limit;
	
	public CharDataGenerator(char[] chars,Mark start, Mark stop) {
		this.start = start;
		this.stop = stop;

		this.chars = chars;

		this.starting = 0;
		this.limit = (chars == null ? 0 : chars.length);
	}
    
    /**
     * notIncludeQuote drops the surrounding quotes and leaves inner double quotes unescaped;
     * isTextPlain writes a line feed as \n instead of \r\n.
     */
    public CharDataGenerator(char[] chars,Mark start, Mark stop, boolean notIncludeQuote, boolean isTextPlain) {
        this(chars,start,stop);
        this.notIncludeQuote=notIncludeQuote;
        this.isTextPlain=isTextPlain;

        this.starting = 0;
        this.limit = (chars == null ? 0 : chars.length);        
    }
	
	public CharDataGenerator(char[] chars,Mark start, Mark stop,Stack outputNameStack) {
		this.start = start;
		this.stop = stop;

		this.chars = chars;
		this.outStack=outputNameStack;

		this.starting = 0;
		this.limit = (chars == null ? 0 : chars.length);
	}

	public void generate(StringBuffer buf) {
		buf.append(chars);
	}

	public void forwardTrim() {
		if ( chars == null || chars.length==0) return;
		// Text made only of whitespace trims to an empty window, and generate then still writes
		// one empty write call.
		for( int i=starting;i<limit;i++) {
			if ( Character.isWhitespace(chars[i]) ) {
				starting++;
			} else
				break;
		}
	}

	public void backwardTrim() {
		if ( chars == null || chars.length==0 ) return;
		for( int i=limit-1;i>=starting;i--) {
			if ( Character.isWhitespace(chars[i]) ) {
				limit--;
			} else
				break;
		}
	}

	/**
	 * Writes the character data as write calls of at most ONE_WRITE_LIMIT characters each.
	 *
	 * @param out The servlet writer
	 * @return always true
	 */

	public boolean generate(ServletWriter out, String phase) {
		int total = limit - starting;

		// For 20000 characters, blocks is 2: the first two calls cover [s, s+8192) and [s+8192,
		// s+16384), and the last covers the 3616 characters left. An exact multiple such as 16384
		// ends with an empty call, and 8192 characters or fewer take a single call.
		if ( total > ONE_WRITE_LIMIT ) {
			int blocks = (total / ONE_WRITE_LIMIT );
			for( int i=0;i<blocks;i++ ) {
				writeOneBlock(out, starting + ( i+1 ) * ONE_WRITE_LIMIT, starting+i*ONE_WRITE_LIMIT);
			}
			writeOneBlock(out, limit, starting+blocks*ONE_WRITE_LIMIT);
		} else 			
			writeOneBlock( out, limit, starting);
		
		return true;
	}
	
	private void writeOneBlock(ServletWriter out, int end, int start) {
		
		String outputName="out";
		if( outStack!=null && outStack.size()!=0 ) {
			outputName=(String)outStack.peek();
		}
		
		out.indent();
		out.print(outputName + ".write(");
		appendDoubleQuote(out);
		
		StringBuffer sb = new StringBuffer();
		
		int ch;
		for (int i = start; i < end; i++) {
			switch (ch = chars[i]) {
				case '\"':					
					appendDoubleQutoeInString(sb);					
					break;				
				case '\t':
					sb.append( "\\t");
					break;
				case 10: //\n
                    if( isTextPlain )
                        sb.append("\\n");
                    else
                        sb.append( "\\r\\n");
					break;					
                // A carriage return followed by a line feed in the same block is dropped, so the
                // line feed writes the break; a lone carriage return becomes \r\n.
                case 13://\r
                    if( i+1 == end || chars[i+1]!='\n' ) 
                        sb.append( "\\r\\n" );
                    break;
                case '\\':
					sb.append("\\\\");
					break;				
				default:
					sb.append((char) ch);
			}
		}		
		out.print(sb.toString());
		
		appendDoubleQuote(out);
		out.print("); //CodeDataGenerator\r\n");
				
	}
    
    private void appendDoubleQuote(ServletWriter out) {
        if( !notIncludeQuote )
            out.print( "\"");
    }
    
    private void appendDoubleQutoeInString(StringBuffer sb) {
        if( notIncludeQuote )
            sb.append("\"");
        else
            sb.append("\\\"");    
    }
    

}
