/*
 * Renders a JSP body tag as an img element whose source is the Facebook graph picture URL for the
 * trimmed body text, with optional alt, class and style attributes. doAfterBody captures the body,
 * doEndTag builds, escapes and writes the markup, and dropData then resets every field to its
 * default so the instance starts clean for its next use.
 */
package com.cj.facebook;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FbProfileImageTag extends BodyTagSupport {
	private String size = "large";
	private String alt = null;
	private String className = null;
	private String style = null;
	private String sBody = null;

	public void setSize( String v ) { this.size = v; }
	public String getSize() { return size; }

	public void setAlt( String v ) { this.alt = v; }
	public String getAlt() { return alt; }

	public void setStyle( String v ) { this.style = v; }
	public String getStyle() { return style; }

	public void setClassName( String v ) { this.className = v; }
	public String getClassName() { return className; }

	/**
	 * Reads the evaluated body once and clears the buffer so it is not echoed to the page;
	 * doEndTag still copes if sBody stays null.
	 */
	public int doAfterBody() throws JspException {
		BodyContent bc = getBodyContent();

		if ( bc == null ) {
			sBody = "";
		} else {
			sBody = bc.getString();

			if ( sBody == null ) {
				sBody="";
			}

			bc.clearBody();
		}

		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		if ( sBody == null ) {
			sBody = "";
		} else {
			sBody = sBody.trim();
		}

		String outStr = "<img src='"+escapeHtml("http://graph.facebook.com/"+sBody+"/picture?type="+size)+"'";

		if ( alt != null ) {
			// Apostrophes are stripped, not escaped, so alt text never carries &#39;.
			outStr = outStr+" alt='"+escapeHtml(alt.replaceAll("'", ""))+"'";
		}
	
		if ( className != null ) {
			outStr = outStr+" class='"+escapeHtml(className)+"'";
		}

		if ( style != null ) {
			outStr = outStr+" style='"+escapeHtml(style)+"'";
		}

		outStr = outStr + "/>";

		try {
			pageContext.getOut().write(  outStr);
		}
		catch( Exception e ) {
			throw new JspException("Could not write data "+e.toString() );
		}

		dropData();
		return EVAL_PAGE;
	}

	public void release() {
		dropData();
	}

	/**
	 * Null gives an empty string; the five HTML-special characters become entities so a value
	 * cannot close the single-quoted attribute.
	 */
	private static String escapeHtml( String s ) {
		if ( s == null ) { return ""; }
		StringBuilder sb = new StringBuilder(s.length());
		for ( int i = 0; i < s.length(); i++ ) {
			char ch = s.charAt(i);
			switch ( ch ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	private void dropData() {
		size = "large";
		alt = null;
		className = null;
		style = null;
		sBody = null;
	}
}
