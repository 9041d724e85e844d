/*
 * Tells the JSP container that a tag given an id attribute declares a new String scripting
 * variable of that name, visible after the end tag; without id, none is declared.
 */
package com.cj.facebook;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo {
	public VariableInfo[] getVariableInfo( TagData tagData ) {
		String thisId = tagData.getAttributeString("id");
		if (thisId == null) { return null; }

		VariableInfo vi = new VariableInfo(thisId,"java.lang.String", true, VariableInfo.AT_END );

		return new VariableInfo[] { vi };
	}
}
