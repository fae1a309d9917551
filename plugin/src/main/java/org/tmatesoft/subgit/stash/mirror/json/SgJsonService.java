/*
 * Builds two Gson instances and keeps one SgJsonSecureStorage per scope, which the read and write
 * methods use. Sessions are counted: openSession or getStorage creates the storage for a scope,
 * releaseSession lowers the count and records a release time, and cleanup drops scopes that have
 * been idle past SESSION_TTL. writeDiff serializes an object to a tree with the scope's storage
 * and writes only what changed against an earlier tree. It then returns a fresh full tree to
 * compare against next time. The three session maps are read and changed only inside synchronized
 * methods, so the instance lock guards them.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.JsonTreeWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.output.NullWriter;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.util.ISgCleanable;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

public class SgJsonService implements ISgCleanable {

  /**
   * Idle time in milliseconds after which cleanup may drop a scope whose user count is zero.
   */
  private static final long SESSION_TTL = 10 * 1000L; // 10 seconds

  // marks a property that exists in the old tree but not in the new one
  private static final JsonPrimitive DELETE_NODE_MARKER = new JsonPrimitive (new BigDecimal ("2E+2048"));

  private final Gson gson;
  private final Gson encryptedGson;

  /**
   * Per-scope state, keyed by the same scope object: the storage, the number of open users, and
   * the last release time in milliseconds.
   */
  private final Map<Object, SgJsonSecureStorage> sessions;
  private final Map<Object, Integer> users;
  private final Map<Object, Long> releaseTime;

  private final Logger log;

  public SgJsonService(SgLoggerFactory loggerFactory, ISgJsonAdapterFactoryService factoryService) {
    // The logger may be null, so every use of log in this class is null-checked.
    this.log = loggerFactory != null ? loggerFactory.getLogger("json") : null;

    Set<TypeAdapterFactory> factories = factoryService.getTypeAdapterFactories();
    // The two instances differ only in their default factory; both serialize nulls and get the
    // same extra factories registered after the default one.
    this.gson = createGson (new SgJsonAdapterFactory(), factories);
    this.encryptedGson = createGson (new SgJsonEncryptionAdapterFactory(), factories);

    this.sessions = new HashMap<Object, SgJsonSecureStorage>();
    this.users = new HashMap<Object, Integer>();
    this.releaseTime = new HashMap<Object, Long>();
  }

  public Gson getGson() {
    return gson;
  }

  public Gson getEncryptedGson() {
    return encryptedGson;
  }

  private static Gson createGson(TypeAdapterFactory defaultFactory, Set<TypeAdapterFactory> userFactories) {
    GsonBuilder builder = new GsonBuilder()
      .serializeNulls()
      .registerTypeAdapterFactory(defaultFactory);

    for (TypeAdapterFactory factory : userFactories) {
      builder.registerTypeAdapterFactory(factory);
    }

    return builder.create();
  }

  public synchronized SgJsonSecureStorage openSession(Object scope) {
    if (!sessions.containsKey(scope)) {
      sessions.put(scope, new SgJsonSecureStorage());
    }

    // Counts one more user each time, including the first open. For example, two opens followed by
    // one release leave a count of 1, and cleanup keeps that scope.
    users.put(scope, users.containsKey(scope) ? (users.get(scope) + 1) : 1);

    return sessions.get(scope);
  }

  /**
   * Returns an existing storage without counting a new user; only a missing scope goes through
   * openSession, which sets its count to 1.
   */
  public synchronized SgJsonSecureStorage getStorage(Object scope) {
    SgJsonSecureStorage storage = sessions.get(scope);
    if (storage != null) {
      return storage;
    }

    return openSession(scope);
  }

  public synchronized void releaseSession(Object scope) {
    // The count never drops below zero: releasing a scope that was never opened, or is already at
    // 0, stores 0.
    if (users.containsKey(scope) && users.get(scope) > 0) {
      users.put(scope, users.get(scope) - 1);
    } else {
      users.put(scope, 0);
    }

    releaseTime.put(scope, System.currentTimeMillis());
  }

  @Override
  public synchronized void cleanup() {
    // Works on a copy of the keys because entries are removed from releaseTime inside the loop.
    // Only scopes released at least once are candidates.
    Set<Object> scopes = new HashSet<Object>(releaseTime.keySet());
    long now = System.currentTimeMillis();

    for (Object scope : scopes) {
      // For example, a scope released at t=0 with no users left is kept by a cleanup at 8000 ms
      // and removed by one at 10001 ms.
      if ((!users.containsKey(scope) || users.get(scope) == 0) &&
        now - releaseTime.get(scope) > SESSION_TTL) {

        users.remove(scope);
        sessions.remove(scope);
        releaseTime.remove(scope);

        if (log != null) {
          log.info("session data removed for [" + scope + "]");
        }
      }
    }
  }

  public void write(Object object, Object scope, Writer out) throws IOException {
    // A null object becomes the literal text null, and no session storage is created for the
    // scope.
    if (object == null) {
      out.write("null");
      return;
    }

    SgJsonSecureStorage storage = getStorage(scope);
    SgJsonSecureWriter writer = new SgJsonSecureWriter(out, storage);
    gson.toJson(object, object.getClass(), writer);
    // Flushes the secure writer so its buffered output reaches out before the method returns.
    writer.flush();
  }

  public <T> T read(Reader reader, Object scope, Class<T> clazz) {
    SgJsonSecureStorage storage = getStorage(scope);
    return gson.fromJson(new SgJsonSecureReader(reader, storage), clazz);
  }

  public JsonElement writeDiff(JsonElement oldJson, Object newObject, Object scope, Writer out) throws IOException {
    JsonElement newJson = writeToTree (newObject, scope);

    // With no earlier tree the full new tree is written; a null diff means nothing changed, and
    // then nothing is written.
    JsonElement diff = oldJson != null ? computeDiff (newJson, oldJson) : newJson;
    if (diff != null) {
      gson.toJson (diff, out);
    }

    // computeDiff changes newJson in place (adds markers, drops equal properties), so a second,
    // untouched tree is built for the caller's next comparison.
    return writeToTree(newObject, scope);
  }

  /**
   * Returns what to send for newJson compared with oldJson, or null when they are equal. It may
   * modify newJson. Two JsonNull values match none of the branches and count as equal.
   */
  private JsonElement computeDiff(JsonElement newJson, JsonElement oldJson) {
    if (newJson.getClass() != oldJson.getClass()) {
      return newJson;
    }

    if (newJson.isJsonPrimitive()) {
      JsonPrimitive newPrimitive = newJson.getAsJsonPrimitive();
      JsonPrimitive oldPrimitive = oldJson.getAsJsonPrimitive();
      // Different kinds are a change even when the text matches. For example, true against "true"
      // returns the new value.
      if (newPrimitive.isBoolean() != oldPrimitive.isBoolean() ||
        newPrimitive.isNumber() != oldPrimitive.isNumber() ||
        newPrimitive.isString() != oldPrimitive.isString()) {

        return newJson;
      }

      return !newJson.getAsString().equals(oldJson.getAsString()) ? newJson : null;
    }

    if (newJson.isJsonObject()) {
      JsonObject newObject = newJson.getAsJsonObject();
      JsonObject oldObject = oldJson.getAsJsonObject();

      // Copies the new entries before markers are added and before properties are removed in the
      // loop below. Marker entries are therefore never compared, and the loop does not iterate
      // over a map it is changing.
      Set<Map.Entry<String, JsonElement>> newElements = new HashSet<Map.Entry<String, JsonElement>> (newObject.entrySet());
      Set<Map.Entry<String, JsonElement>> oldElements = oldObject.entrySet();

      // For example, old {a:1,b:2} against new {a:1,c:3} results in c:3 plus b set to the delete
      // marker, and a is dropped as unchanged.
      for (Map.Entry<String, JsonElement> oldElement : oldElements) {
        String name = oldElement.getKey();
        if (!newObject.has(name)) {
          newObject.add(name, DELETE_NODE_MARKER);
        }
      }

      for (Map.Entry<String, JsonElement> newElement : newElements) {
        String name = newElement.getKey();
        JsonElement value = newElement.getValue();

        if (!oldObject.has(name)) {
          // name was added, nothing to remove
          continue;
        }

        JsonElement diff = computeDiff (value, oldObject.get(name));
        // compute removal for the node
        if (diff == null) {
          newObject.remove(name);
        } else {
          newObject.add(name, diff);
        }
      }

      // An object left with no properties means no change, and the parent then removes this key.
      return !newObject.entrySet().isEmpty() ? newObject : null;
    }

    if (newJson.isJsonArray()) {
      JsonArray newArray = newJson.getAsJsonArray();
      JsonArray oldArray = oldJson.getAsJsonArray();

      // Arrays are never diffed element by element. Any difference in size or in any element sends
      // the whole new array.
      if (newArray.size() != oldArray.size()) {
        return newArray;
      }

      for (int i  = 0; i < newArray.size(); i++) {
        // computeDiff modifies its first argument, so each element is compared as a copy
        // and the array keeps whole elements.
        JsonElement newCopy = new JsonParser().parse(newArray.get(i).toString());
        if (computeDiff (newCopy, oldArray.get(i)) != null) {
          return newArray;
        }
      }
    }

    return null;
  }

  /**
   * object must not be null because its runtime class is used. The text output goes to a
   * NullWriter, and the result is the tree built by JsonTreeWriter.
   */
  private JsonElement writeToTree(Object object, Object scope) {
    SgJsonSecureStorage storage = getStorage (scope);

    SgJsonSecureWriter writer = new SgJsonSecureWriter(new NullWriter(), storage, new JsonTreeWriter());
    gson.toJson(object, object.getClass(), writer);

    return writer.getTree();
  }

}
