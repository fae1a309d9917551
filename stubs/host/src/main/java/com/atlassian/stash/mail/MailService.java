// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.mail;

public interface MailService {
    boolean isHostConfigured();

    void submit(MailMessage message);
}
