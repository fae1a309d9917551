// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.event;

import com.atlassian.stash.project.Project;

public class ProjectDeletionRequestedEvent extends CancelableEvent {
    private final Project project;

    public ProjectDeletionRequestedEvent(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
