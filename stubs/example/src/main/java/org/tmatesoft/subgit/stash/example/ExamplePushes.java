// Example host (stand-in): serves the repositories over Git's smart HTTP and passes pushes to the pre-receive hook.
package org.tmatesoft.subgit.stash.example;

import com.atlassian.stash.hook.HookResponse;
import com.atlassian.stash.hook.PreReceiveHook;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.RefChangeType;
import com.atlassian.stash.repository.Repository;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.resolver.ReceivePackFactory;
import org.eclipse.jgit.transport.resolver.RepositoryResolver;
import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;
import org.tmatesoft.subgit.stash.host.HostRepositories;
import org.tmatesoft.subgit.stash.host.HostSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Repository KEY/slug is at /scm/KEY/slug.git. Anyone may fetch; a push needs a logged-in user and is
 * refused when the hook returns false.
 */
class ExamplePushes {
    private static final String REPOSITORY = ExamplePushes.class.getName() + ".repository";

    static GitServlet createServlet(final HostRepositories repositories, final HostSecurity security, final PreReceiveHook hook) {
        GitServlet servlet = new GitServlet();
        servlet.setRepositoryResolver(new RepositoryResolver<HttpServletRequest>() {
            // Resolving a repository checks no permission, so anyone may fetch, while Bitbucket
            // Server asks for read permission on the repository unless it is public.
            public org.eclipse.jgit.lib.Repository open(HttpServletRequest request, String name) throws RepositoryNotFoundException {
                String[] parts = name.replaceAll("\\.git$", "").split("/");
                Repository repository = parts.length == 2 ? repositories.getBySlug(parts[0], parts[1]) : null;
                if (repository == null) {
                    throw new RepositoryNotFoundException(name);
                }
                request.setAttribute(REPOSITORY, repository);
                try {
                    return new FileRepositoryBuilder().setGitDir(repositories.getRepositoryDir(repository)).setMustExist(true).build();
                } catch (IOException e) {
                    throw new RepositoryNotFoundException(name, e);
                }
            }
        });
        servlet.setReceivePackFactory(new ReceivePackFactory<HttpServletRequest>() {
            public ReceivePack create(HttpServletRequest request, org.eclipse.jgit.lib.Repository db) throws ServiceNotAuthorizedException {
                // A push here needs only a logged-in user, while Bitbucket Server also requires
                // write permission on the repository; this stub never looks at the user's
                // permissions on it.
                if (security.getCurrentUser() == null) {
                    throw new ServiceNotAuthorizedException();
                }
                final Repository repository = (Repository) request.getAttribute(REPOSITORY);
                ReceivePack pack = new ReceivePack(db);
                pack.setPreReceiveHook(new org.eclipse.jgit.transport.PreReceiveHook() {
                    public void onPreReceive(ReceivePack pack, Collection<ReceiveCommand> commands) {
                        boolean accepted;
                        try (PrintWriter out = new PrintWriter(new LineWriter(pack, false), true);
                             PrintWriter err = new PrintWriter(new LineWriter(pack, true), true)) {
                            accepted = hook.onReceive(repository, toRefChanges(commands), new Response(out, err));
                        } catch (RuntimeException e) {
                            pack.sendError(String.valueOf(e.getMessage()));
                            accepted = false;
                        }
                        if (!accepted) {
                            for (ReceiveCommand command : commands) {
                                if (command.getResult() == ReceiveCommand.Result.NOT_ATTEMPTED) {
                                    command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, "pre-receive hook declined");
                                }
                            }
                        }
                    }
                });
                return pack;
            }
        });
        return servlet;
    }

    private static List<RefChange> toRefChanges(Collection<ReceiveCommand> commands) {
        List<RefChange> changes = new ArrayList<RefChange>();
        for (final ReceiveCommand command : commands) {
            changes.add(new RefChange() {
                public String getRefId() {
                    return command.getRefName();
                }

                public String getFromHash() {
                    return command.getOldId().name();
                }

                public String getToHash() {
                    return command.getNewId().name();
                }

                public RefChangeType getType() {
                    switch (command.getType()) {
                        case CREATE: return RefChangeType.ADD;
                        case DELETE: return RefChangeType.DELETE;
                        default: return RefChangeType.UPDATE;
                    }
                }
            });
        }
        return changes;
    }

    private static class Response implements HookResponse {
        private final PrintWriter out;
        private final PrintWriter err;

        Response(PrintWriter out, PrintWriter err) {
            this.out = out;
            this.err = err;
        }

        public PrintWriter out() {
            return out;
        }

        public PrintWriter err() {
            return err;
        }
    }

    /**
     * Sends what the hook writes to the pushing client, line by line.
     */
    private static class LineWriter extends Writer {
        private final ReceivePack pack;
        private final boolean error;
        private final StringBuilder line = new StringBuilder();

        LineWriter(ReceivePack pack, boolean error) {
            this.pack = pack;
            this.error = error;
        }

        @Override
        public synchronized void write(char[] chars, int offset, int length) {
            for (int i = offset; i < offset + length; i++) {
                if (chars[i] == '\n') {
                    send();
                } else if (chars[i] != '\r') {
                    line.append(chars[i]);
                }
            }
        }

        @Override
        public synchronized void flush() {
            if (line.length() > 0) {
                send();
            }
        }

        @Override
        public void close() {
            flush();
        }

        private void send() {
            if (error) {
                pack.sendError(line.toString());
            } else {
                pack.sendMessage(line.toString());
            }
            line.setLength(0);
        }
    }
}
