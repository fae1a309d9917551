/*
 * Collects commits in insertion order and renders their names as a comma-separated string, or "<no
 * commits>" when none were added.
 */
package com.miratra.svngitkit.core.internal.push;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

public class GsAlienCommitsCollector {

    private final List<RevCommit> alienCommits;

    public GsAlienCommitsCollector() {
        alienCommits = new ArrayList<RevCommit>();
    }

    @Override
    public String toString() {
        if (getAlienCommits().size() == 0) {
            return "<no commits>";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < alienCommits.size(); i++) {
            RevCommit alienCommit = alienCommits.get(i);
            stringBuilder.append(alienCommit.getName());
            // The separator goes only between entries, so two commits give "a, b" with no trailing
            // comma.
            if (i != alienCommits.size() - 1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();
    }

    @NotNull
    public List<RevCommit> getAlienCommits() {
        return alienCommits;
    }

    public void addAlienCommit(@NotNull RevCommit revCommit) {
        alienCommits.add(revCommit);
    }
}
