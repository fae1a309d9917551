// Stand-in host service: the host has no mail server.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.stash.mail.MailMessage;
import com.atlassian.stash.mail.MailService;

public class HostMail implements MailService {
    public boolean isHostConfigured() {
        return false;
    }

    public void submit(MailMessage message) {
        throw new IllegalStateException("No mail server is configured; not sent: " + message.getSubject());
    }
}
