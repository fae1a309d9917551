// Stand-in for the host API: only the members the plug-in calls.
package org.springframework.osgi.service.importer;

public class ServiceProxyDestroyedException extends RuntimeException {
}
