/*
 * Renders a web panel holding one "SVN Mirror" link button that points at the repository's mirror
 * settings page under the plugin servlet path. getHtml resolves the link from the render context,
 * and writeImportButton then writes the markup. writeHtml only streams the result of getHtml. When
 * the context has no Repository under "repository", the link is null and the button is drawn
 * disabled with an empty href.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.repository.Repository;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SgImportButton implements WebPanel {

	/**
	 * Supplies the relative base path of the plugin servlets, which prefixes every settings link.
	 */
	private final NavBuilder navBuilder;
	
	public SgImportButton(NavBuilder navBuilder) {
		this.navBuilder = navBuilder;
	}

	public String getHtml(Map<String, Object> context) {
		
		String targeLink = getSettingsPageLink(context);
		
		StringBuffer sb = new StringBuffer();
		
		// A top margin of 0 means no inline style attribute is written.
		writeImportButton(targeLink, 0, sb);
		
		return sb.toString();
	}
	
	/**
	 * Subclasses share this method. A null targeLink adds the " disabled" class and a disabled
	 * attribute. A non-zero topMargin adds an inline style, so 10 gives style="margin-top:10px; ".
	 */
	protected void writeImportButton(String targeLink, int topMargin, StringBuffer sb) {
		sb.append("<div class=\"aui-buttons\" style=\"margin-right: 5px;\">");
		sb.append("<a href=\"");
		sb.append(targeLink == null ? "" : targeLink);
		sb.append("\"");
		sb.append(" class=\"aui-button button" + (targeLink == null ? " disabled" : "") + "\" role=\"button\" title=\"Mirror existing Subversion Repository\"");
		if (targeLink == null) {
			sb.append(" disabled=\"disabled\"");
		}
		if (topMargin != 0) {
			sb.append(" style=\"margin-top:" + topMargin + "px; \"");
		}
		sb.append(">");
		sb.append("SVN Mirror");
		sb.append("</a>");
		sb.append("</div>");
	}

	protected String getSettingsPageLink(Map<String, Object> context) {
		Logger logger = LoggerFactory.getLogger(this.getClass());
		logger.debug("context is: " + context);
		String targeLink;
		// instanceof is also false when the key is missing, so an absent repository gives null
		// rather than an exception. With project key PRJ and slug repo, the link is the servlet
		// base followed by /subgit_mirror/projects/PRJ/repos/repo/settings.
		if (context.get("repository") instanceof Repository) {
			Repository repository = (Repository) context.get("repository");
			String projectKey = repository.getProject().getKey();
			String repositorySlug = repository.getSlug();
			targeLink = navBuilder.pluginServlets().buildRelative() + "/subgit_mirror/projects/"
					+ projectKey
					+ "/repos/"
					+ repositorySlug
					+ "/settings";
		} else {
			targeLink = null;
		}
		return targeLink;
	}

	public void writeHtml(Writer writer, Map<String, Object> context) throws IOException {
        String html = getHtml(context);
        writer.write(html);
	}

}
