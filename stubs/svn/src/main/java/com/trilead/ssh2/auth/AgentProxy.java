// Stand-in for the SSH library's agent type (no published build on the registries here has it); see README, stubs/svn.
package com.trilead.ssh2.auth;

/** A connection to an SSH agent, handed to the svn+ssh credentials. No member of it is called. */
public interface AgentProxy {
}
