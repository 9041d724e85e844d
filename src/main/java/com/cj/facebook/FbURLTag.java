/*
 * Turns the trimmed tag body, whether a numeric ID, a profile URL or a user name, into a Facebook
 * ID. getFacebookId reduces the body to a candidate, then doEndTag sends it to the graph service
 * through getUrl and cuts the value of the "id" field out of the raw response text. The result
 * goes into a page attribute named by id, or is written escaped to the page. An empty candidate, a
 * failed request or a missing field each give an empty string, and dropData clears state after
 * each use.
 */
package com.cj.facebook;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FbURLTag extends BodyTagSupport {
	private String id = null;
	private String sBody = null;

	public void setId( String v ) { this.id = v; }
	public String getId() { return id; }

	/**
	 * Same capture as the image tag: read the body once, clear the buffer, skip re-evaluation.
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

		// An empty candidate skips the network request and yields empty output.
		String outStr = getFacebookId(sBody);

		if ( outStr.length() > 0 ) {
			// Null proxy values make setProxy a no-op.
			String dataStr = this.getUrl("http://graph.facebook.com/?id="+outStr, null, null);

			// Pull the value of the "id" field out of the graph response
			int idx = dataStr.indexOf("\"id\":");

			if ( idx <= 0 ) {
				outStr = "";
			} else {
				// 5 is the length of "id": including the quotes and colon. For example,
				// {"id":"42","x":1} gives "42" up to the comma (or up to the closing brace
				// when id is the last field), then 42 once the quotes are stripped.
				dataStr = dataStr.substring(idx+5);

				idx = dataStr.indexOf(",");
				if ( idx < 0 ) { idx = dataStr.indexOf("}"); }

				dataStr = dataStr.substring(0,idx).trim();

				// Stripping surrounding quotes lets both quoted and bare ids come out plain.
				if ( dataStr.charAt(0) == '"' ) { 
					dataStr = dataStr.substring(1);
				}

				if ( dataStr.charAt(dataStr.length()-1) == '"' ) { 
					dataStr = dataStr.substring(0, dataStr.length()-1);
				}

				outStr = dataStr;
			}
		}

		// The page-scoped attribute matches the String variable that strVariable declares for the
		// same id.
		if ( this.id != null ) {
			this.pageContext.setAttribute(this.id, outStr, PageContext.PAGE_SCOPE);
		} else {
			try {
				this.pageContext.getOut().write(escapeHtml(outStr));
			}
			catch( Exception e ) {
				throw new JspException("Could not write data "+e.toString() );
			}
		}

		dropData();

		return EVAL_PAGE;
	}

	private String getFacebookId(String sBody) {
		if ( sBody.length() == 0 ) { return ""; }

		if ( !this.isNaN(sBody) ) { return sBody; }

		if ( sBody.indexOf("profile.php?id=") > 0 ) { 
			if ( sBody.length() <= 16 ) { return ""; }

			sBody = sBody.substring(sBody.indexOf("profile.php?id=") + 15);

			int idx = sBody.indexOf("&");

			if ( idx > 0 ) { sBody = sBody.substring(0, idx); }

			return this.getValidId(sBody);
		} 

		if ( sBody.indexOf("facebook.com") > 0 && sBody.indexOf("#!/") > 0 ) {
			sBody = sBody.substring(sBody.indexOf("#!/")+3);
			return this.getValidId(this.extractData(sBody));
		} 

		if ( sBody.indexOf("&id=") > 0 ) {
			int idx = sBody.indexOf("&id=");

			if ( idx > 0 ) { sBody = sBody.substring(idx + 4); }

			return this.getValidId(this.extractData(sBody));
		} 

		return this.getValidId(sBody);
	}

	/**
	 * Accepts only ASCII letters, digits and dots; a single other character empties the whole
	 * result rather than being dropped.
	 */
	private String getValidId( String sId ) {
		String sOut = "";

		for (int i=0; i<sId.length(); i++) {
			char ch = sId.charAt(i);

			if ( ch >= '0' && ch <= '9' ) { sOut = sOut+ch; }
			else if ( ch >= 'a' && ch <= 'z' ) { sOut = sOut+ch; }
			else if ( ch >= 'A' && ch <= 'Z' ) { sOut = sOut+ch; }
			else if ( ch == '.' ) { sOut = sOut+ch; }
			else { return ""; }
		}
	
		return sOut;
	}

	/**
	 * Cuts at the first &, then ?, then /, each only when found after index 0.
	 */
	private String extractData( String sStr ) {
		int idx = sStr.indexOf("&");
		if ( idx > 0 ) { sStr = sStr.substring(0, idx); }

		idx = sStr.indexOf("?");
		if ( idx > 0 ) { sStr = sStr.substring(0, idx); }

		idx = sStr.indexOf("/");
		if ( idx > 0 ) { sStr = sStr.substring(0, idx); }

		return sStr;
	}

	/**
	 * Returns false only when Long.parseLong accepts the text and the value is above zero; zero,
	 * negatives, overflow and non-numbers give true.
	 */
	private boolean isNaN( String sBody ) {
		try {
			long l = Long.parseLong(sBody);
			if ( l > 0 ) { return false; }
		} catch (Exception e) { return true; }

		return true;
	}

	public void release() {
		dropData();
	}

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
		id = null;
		sBody = null;
	}

	//------------------------------------------------------------
	//-getUrl(urlStr, proxyHost, proxyPort)
	//------------------------------------------------------------
	private String getUrl( String urlStr, String proxyHost, String proxyPort ) {
		URLConnection uc          = null;
		BufferedInputStream bis = null;
		URL url = null;
		StringBuffer sb = new StringBuffer("");
		
		try {
			//-Check for proxy 
			setProxy(proxyHost, proxyPort);

			url = new URL(urlStr);
			uc = url.openConnection();

			uc.setDoInput(true);
			uc.setUseCaches(false);
		}

		catch( Exception e ) { return ""; }

		try {
			String type = uc.getContentType();

			boolean validType = ( type == null || type.indexOf( "text") >= 0 ||
			          type.indexOf("xml" ) >= 0 ) ;

			if (!validType) { return ""; }

			//-Get the Data back from the remote site and return it
			try {
				int k;
				bis = new BufferedInputStream( uc.getInputStream() );

				while ( (k=bis.read() ) >= 0) { sb.append((char) k); }
                  }
			catch( Exception e ) { return ""; }
			finally { if ( bis != null ) { bis.close(); } }
		}
		catch( Exception e ) { return ""; }

		return sb.toString();
	}

	/**
	 * Does nothing unless both values are given; otherwise it changes process-wide system
	 * properties rather than this connection alone.
	 */
	private void setProxy( String proxyHost, String proxyPort ) {
		if ( proxyHost == null || proxyPort == null ) { return; }

		Properties systemProperties = System.getProperties();

		systemProperties.put("proxySet","true");
		systemProperties.put("proxyHost", proxyHost);
		systemProperties.put("proxyPort", proxyPort);

		System.setProperties(systemProperties);
	}
}
