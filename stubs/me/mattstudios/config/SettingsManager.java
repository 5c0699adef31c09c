// Stand-in for the config library's SettingsManager (me.mattstudios.config, which no registry serves):
// reads the properties of a YAML resource through snakeyaml.
package me.mattstudios.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class SettingsManager {
    private final PropertyResource resource;
    private Map<String, Object> values = Map.of();

    private SettingsManager(PropertyResource resource) {
        this.resource = resource;
    }

    public static SettingsManager from(PropertyResource resource) {
        return new SettingsManager(resource);
    }

    /** The class that holds the properties: each property names its own path, so nothing more is kept. */
    public SettingsManager configurationData(Class<?> holder) {
        return this;
    }

    public SettingsManager create() {
        reload();
        return this;
    }

    public void reload() {
        try (Reader reader = resource.createReader()) {
            Map<String, Object> loaded = new Yaml().load(reader);
            values = loaded == null ? Map.of() : loaded;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T> T get(Property<T> property) {
        return property.convert(values.get(property.getPath()));
    }
}
