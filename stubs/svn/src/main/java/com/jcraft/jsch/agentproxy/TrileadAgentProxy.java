// Stand-in for the agent-proxy adapter to the SSH library (its published build names and needs the maker's own SSH fork, which is not used); see README, stubs/svn.
package com.jcraft.jsch.agentproxy;

import com.trilead.ssh2.auth.AgentProxy;

/** Wraps an agent connector as the SSH library's agent type. */
public class TrileadAgentProxy implements AgentProxy {
    private final Connector connector;

    public TrileadAgentProxy(Connector connector) {
        this.connector = connector;
    }
}
