/*
 * Variant of the import button panel for a welcome area: a heading and explanatory paragraph
 * followed by a primary-styled "SVN Mirror" link. The link is resolved through the inherited
 * getSettingsPageLink.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.nav.NavBuilder;

import java.util.Map;

public class SgWelcomeImportButton extends SgImportButton {

	public SgWelcomeImportButton(NavBuilder navBuilder) {
		super(navBuilder);
	}
	
	@Override
	public String getHtml(Map<String, Object> context) {
		
		String targeLink = getSettingsPageLink(context);
		
		StringBuffer sb = new StringBuffer();
		sb.append("<h4>Mirror or import existing Subversion Repository</h4>");
		sb.append("<p>Use installed SVN Mirror add-on to import data and history from Subversion Repository and to keep Git repository in sync with Subversion project. Click on the button below to start.</p>");

		// This calls the private two-argument overload, not the inherited one, so there is no
		// aui-buttons wrapper and the margin is fixed at 10px.
		writeImportButton(targeLink, sb);
		
		return sb.toString();
	}

	/**
	 * Follows the parent's null rule: a null targeLink gives an empty href, the " disabled" class
	 * and a disabled attribute.
	 */
	private void writeImportButton(String targeLink, StringBuffer sb) {
		sb.append("<a href=\"");
		sb.append(targeLink == null ? "" : targeLink);
		sb.append("\"");
		sb.append(" class=\"aui-button aui-primary-button" + (targeLink == null ? " disabled" : "") + "\" title=\"Import from Subversion Repository\"");
		if (targeLink == null) {
			sb.append(" disabled=\"disabled\"");
		}
		sb.append(" style=\"margin-top:10px; margin-left:0px; \"");
		sb.append(">");
		sb.append("SVN Mirror");
		sb.append("</a>");
	}

}
