package jeus.servlet.jsp.compiler.oldparser;

/**
 * Represent a single point in the reader. It serves as a bookmarker. 
 *
 */
public final class Mark {
  int cursor;		/* Number of characters read in the input buffer. */ 
  int line;			/* The current line */
  int col;			/* The current column on the current line */
  int fileid;		/* The id of the current file */

  private JspReader reader;  /* The only driving class */
  
  /**
   * Constructor of a Mark
   *
   * @param reader The only driving class
   * @param fileid The initial fileid
   */
  Mark(JspReader reader, int fileid) {
    this.reader = reader;
  	col = 0;
    line = 0; 
    cursor = 0; 
    this.fileid = fileid;
  }

  
  /**
   * Constructor
   *
   * @param random The mark to be copied from
   */
  Mark(Mark random) {
  	// The copy shares the reader but holds its own position fields, so later moves of the source
  	// mark do not change it.
  	this.reader = random.reader;
  	this.fileid = random.fileid;
  	this.cursor = random.cursor;
  	this.line = random.line;
  	this.col = random.col;
  }
  
  
  /**
   * Return a detailed string representation of a mark.
   * @return String Returns a detailed string representation of a mark.
   */
  public String toString() {
  	return getFile()+"("+(line+1)+","+(col+1)+")";
  }

  
  String getFile() {
  	return reader.getFile(fileid);
  }
  
  
  /**
   * Return a short string representation of a mark.
   * @return String Returns a short string representation of a mark.
   */
  public String toShortString() {
  	return "("+(line+1)+","+(col+1)+")";	
  }
  
  /**
   * Marks are equal only if they come from the same reader instance and every position field
   * matches.
   */
  public boolean equals(Object other) {
  	boolean ret = false;
  	if (other instanceof Mark) {
      Mark m = (Mark) other;
      ret = (reader == m.reader) && (fileid == m.fileid) &&
           (cursor == m.cursor) && (line == m.line) && (col == m.col);
  	} 
  	
  	return ret;
  }
}
