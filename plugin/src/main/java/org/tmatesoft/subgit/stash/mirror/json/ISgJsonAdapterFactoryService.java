/*
 * Exposes a set of Gson type adapter factories for other components to register.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.TypeAdapterFactory;

import java.util.Set;

public interface ISgJsonAdapterFactoryService {

	Set<TypeAdapterFactory> getTypeAdapterFactories();
}
