/*
 * Supplies a Gson TypeAdapterFactory that routes settings snapshots, SVN URLs, scheduler snapshots
 * and files to custom adapters. Files and URLs are written as plain JSON strings, and a scheduler
 * snapshot becomes an object with named fields. A settings snapshot is written as its own-type
 * values plus a nested defaults object, and is read back into a fresh layered settings chain. Each
 * adapter keeps the Gson instance it was created with and hands nested values back to it, so the
 * other registered adapters still apply inside them.
 */
package org.tmatesoft.subgit.stash.mirror;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.json.ISgJsonAdapterFactoryService;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskStatus;
import org.tmatesoft.subgit.stash.mirror.settings.SgConfigSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgMapSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsType;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;

public class SgMirrorJsonAdapterFactory implements ISgJsonAdapterFactoryService {

  /**
   * Each call returns a new one-element set wrapping a fresh factory instance.
   */
  @Override
  public Set<TypeAdapterFactory> getTypeAdapterFactories() {
    return Collections.<TypeAdapterFactory>singleton(new AdapterFactory());
  }

  private static class AdapterFactory implements TypeAdapterFactory {

    /**
     * Matches on the raw type with isAssignableFrom, so subtypes get the same adapter, and the
     * checks run in order, so a type assignable to more than one class gets the first match.
     * Returning null tells Gson to ask its other factories, which is how every unlisted type is
     * handled. The casts are unchecked because each adapter is typed to a concrete class while T
     * is only known at runtime.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      if (SgSettingsSnapshot.class.isAssignableFrom(typeToken.getRawType())) {
        return (TypeAdapter<T>) new SgSettingsAdapter(gson);
      } else if (GsSvnUrl.class.isAssignableFrom(typeToken.getRawType())) {
        return (TypeAdapter<T>) new GsUrlAdapter(gson);
      } else if (SgTaskSchedulerSnapshot.class.isAssignableFrom(typeToken.getRawType())) {
        return (TypeAdapter<T>) new SgSnapshotAdapter(gson);
      } else if (File.class.isAssignableFrom(typeToken.getRawType())) {
        return (TypeAdapter<T>) new FileAdapter(gson);
      }
      return null;
    }

  }

  /**
   * Writes a file as its absolute path with the platform separator turned into '/', so C:\repo\x
   * is stored as C:/repo/x; a relative file is resolved against the working directory at write
   * time.
   */
  private static class FileAdapter extends TypeAdapter<File> {

    private final Gson gson;

    public FileAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, File value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      String path = value.getAbsolutePath().replace(File.separatorChar, '/');
      gson.toJson(path, String.class, out);
    }

    @Override
    public File read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      // The text of the string token is then parsed again by Gson as JSON text, and that result
      // becomes the path.
      String encoded = in.nextString();
      String decoded = gson.fromJson(encoded, String.class);
      return new File(decoded);
    }

  }

  /**
   * Stores a URL as its toString form and reads it back through parseURIEncoded.
   */
  private static class GsUrlAdapter extends TypeAdapter<GsSvnUrl> {

    private final Gson gson;

    public GsUrlAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, GsSvnUrl value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      gson.toJson(value.toString(), String.class, out);
    }

    @Override
    public GsSvnUrl read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      String encoded = in.nextString();
      String decoded = gson.fromJson(encoded, String.class);
      if (decoded != null) {
        try {
          return GsSvnUrl.parseURIEncoded(decoded);
        } catch (GsFormatException e) {
          // TypeAdapter.read may only throw IOException, so the format error is rethrown as one
          // carrying just its message, without the original exception as cause.
          throw new IOException(e.getMessage());
        }
      }
      // Reached only when the re-parsed text comes back null.
      return null;
    }

  }

  /**
   * Each field is delegated to Gson with an explicit type, so the data field is written and read
   * by SgSettingsAdapter.
   */
  private static class SgSnapshotAdapter extends TypeAdapter<SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope>> {

    private final Gson gson;

    public SgSnapshotAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      out.beginObject();
      out.name("scope"); gson.toJson(value.getScope(), SgMirrorScope.class, out);
      out.name("data"); gson.toJson(value.getData(), SgSettingsSnapshot.class, out);
      out.name("task"); gson.toJson(value.getTask(), SgTaskStatus.class, out);
      out.name("pending"); gson.toJson(value.getPending(), SgTaskStatus[].class, out);
      out.name("children"); gson.toJson(value.getChildren(), Map.class, out);
      out.endObject();
    }

    @Override
    public SgTaskSchedulerSnapshot<SgSettingsSnapshot, SgMirrorScope> read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      // Fields may arrive in any order; the builder collects them, and build runs once the object
      // closes.
      SgTaskSchedulerSnapshot.Builder<SgSettingsSnapshot, SgMirrorScope> builder = SgTaskSchedulerSnapshot.builder();
      in.beginObject();
      while (in.peek() != JsonToken.END_OBJECT) {
        String name = in.nextName();
        if ("scope".equals(name)) {
          SgMirrorScope scope = gson.fromJson(in, SgMirrorScope.class);
          builder.setScope(scope);
        } else if ("data".equals(name)) {
          SgSettingsSnapshot data = gson.fromJson(in, SgSettingsSnapshot.class);
          builder.setData(data);
        } else if ("task".equals(name)) {
          SgTaskStatus task = gson.fromJson(in, SgTaskStatus.class);
          builder.setTask(task);
        } else {
          // Any name other than scope, data and task, including the pending and children fields
          // written above, is read as a generic value and discarded, so the rebuilt snapshot
          // carries only those three.
          gson.fromJson(in, Object.class); // skip unknown
        }
      }
      in.endObject();
      return builder.build();
    }

  }

  private static class SgSettingsAdapter extends TypeAdapter<SgSettingsSnapshot> {

    private final Gson gson;

    public SgSettingsAdapter(Gson gson) {
      this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, SgSettingsSnapshot value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      out.beginObject();
      // top is the snapshot's own settings type, and negate gives the complementary type used for
      // the defaults block; both passes walk the same key collection, so every non-synthetic key
      // appears in both parts.
      SgSettingsType top = value.getType();
      SgSettingsType defaults = top.negate();
      Collection<SgSetting<?>> keys = value.keys();
      writeSettings(out, value, top, keys, true);
      out.name("defaults");
      out.beginObject();
      writeSettings(out, value, defaults, keys, false);
      out.endObject();
      out.endObject();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void writeSettings(JsonWriter out, SgSettingsSnapshot value, SgSettingsType type, Collection<SgSetting<?>> keys, boolean withSynthetic) throws IOException {
      for (SgSetting key : keys) {
        // Synthetic keys are skipped only inside the defaults block; at top level they are written
        // too.
        if (!withSynthetic && SgMirrorOption.isSynthetic(key)) continue;
        String name = key.getJsonKey();
        Object data = value.get(key, type);
        out.name(name);
        // Non-null values are serialized by their runtime class rather than by the key's declared
        // type.
        if (data != null) {
          gson.toJson(data, data.getClass(), out);
        } else {
          out.nullValue();
        }
      }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public SgSettingsSnapshot read(JsonReader in) throws IOException {
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }
      // Reading builds a fresh three-part chain: a USER_FILE map, a USER map constructed with it,
      // and config settings constructed with the USER map and gson; the result is taken from the
      // config settings at the end.
      SgMapSettings userFileSettings = new SgMapSettings(SgMirrorOption.USER_FILE, null);
      SgMapSettings userSettings = new SgMapSettings(SgMirrorOption.USER, userFileSettings);
      SgConfigSettings configSettings = new SgConfigSettings(SgMirrorOption.USER, userSettings, gson);
      in.beginObject();
      while (in.peek() != JsonToken.END_OBJECT) {
        String name = in.nextName();
        // The nested defaults object from write goes through this lookup too, and when no setting
        // matches its name the whole object is skipped.
        SgSetting key = SgMirrorOption.byJsonName(name);
        if (key == null) {
          gson.fromJson(in, Object.class); // skip unknown
        } else if (SgMirrorOption.CONFIG.equals(key) && in.peek() == JsonToken.STRING) {
          String encoded = in.nextString();
          String configText = gson.fromJson(encoded, String.class);
          userFileSettings.set(key, configText);
          if (configText != null) {
            configSettings.load(configText);
          }
        } else if (SgMirrorOption.AUTHORS.equals(key) && in.peek() == JsonToken.STRING) {
          String encoded = in.nextString();
          String authorsText = gson.fromJson(encoded, String.class);
          userFileSettings.set(key, authorsText);
        } else {
          Type type = key.getType();
          Object data = gson.fromJson(in, type);
          if (!SgMirrorOption.isSynthetic(key)) {
            userSettings.set(key, data);
          }
        }
      }
      in.endObject();
      // Only non-synthetic keys go into the result, so synthetic values written at top level do
      // not come back through this adapter.
      return configSettings.snapshot(SgMirrorOption.nonSynthetic());
    }

  }

}
