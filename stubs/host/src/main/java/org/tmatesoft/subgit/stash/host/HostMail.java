// Stand-in host service: a mail host that writes each message as a file into a folder instead of sending it.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.stash.mail.MailMessage;
import com.atlassian.stash.mail.MailService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HostMail implements MailService {
    private final File mailDir;

    public HostMail(File mailDir) {
        this.mailDir = mailDir;
    }

    public boolean isHostConfigured() {
        return true;
    }

    /**
     * Writes a new file mail-*.txt: To, From and Subject lines, a blank line, then the text.
     */
    public void submit(MailMessage message) {
        String mail = "To: " + String.join(", ", message.getTo()) + "\nFrom: " + message.getFrom()
                + "\nSubject: " + message.getSubject() + "\n\n" + message.getText();
        try {
            mailDir.mkdirs();
            Files.write(Files.createTempFile(mailDir.toPath(), "mail-", ".txt"), mail.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
