// Stand-in for the SSH library's agent type (only the maker's own build of that library has it, so it is not used); see README, stubs/svn.
package com.trilead.ssh2.auth;

/** A connection to an SSH agent, handed to the svn+ssh credentials. No member of it is called. */
public interface AgentProxy {
}
