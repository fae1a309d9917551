// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MailMessage {
    private final List<String> to;
    private final String from;
    private final String subject;
    private final String text;

    private MailMessage(Builder builder) {
        this.to = builder.to;
        this.from = builder.from;
        this.subject = builder.subject;
        this.text = builder.text;
    }

    public List<String> getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public static class Builder {
        private final List<String> to = new ArrayList<String>();
        private String from;
        private String subject;
        private String text;

        public Builder to(String... addresses) {
            to.addAll(Arrays.asList(addresses));
            return this;
        }

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public MailMessage build() {
            return new MailMessage(this);
        }
    }
}
