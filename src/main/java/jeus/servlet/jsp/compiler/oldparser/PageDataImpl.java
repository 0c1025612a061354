/*
 * Exposes a page's text as JSP PageData, handing out its contents as UTF-8 bytes.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.jsp.tagext.PageData;

import jeus.servlet.property.WebProperties;

/**
 * PageData 클래스의 구현
 *
 */
public class PageDataImpl extends PageData {

  private InputStream is;
  private String buf;

  public PageDataImpl(String buf) {
    this.buf = buf;
  }
  
  /**
   * Each call builds a new stream over a fresh UTF-8 encoding of buf, so the text can be read more
   * than once; the J2EE_COMPATIBLE property selects which stream class is used.
   */
  public InputStream getInputStream() {
    try {
      if (WebProperties.J2EE_COMPATIBLE.value.booleanValue()) {
        return new JspXmlViewer.ByteArrayInputStreamImpl(buf.toString().getBytes("UTF-8"));
      } else {
        return new ByteArrayInputStream(buf.toString().getBytes("UTF-8"));
      }
    }
    catch (UnsupportedEncodingException uee) {
      // Every Java platform must support UTF-8, so this path is not expected to run.
      throw new RuntimeException(uee.toString());
    }
  }
}
