// Stand-in for the config library's Property: a path in the YAML and the value given when it is absent.
package me.mattstudios.config;

public final class Property<T> {
    private final String path;
    private final T defaultValue;

    public Property(String path, T defaultValue) {
        this.path = path;
        this.defaultValue = defaultValue;
    }

    public String getPath() {
        return path;
    }

    @SuppressWarnings("unchecked")
    T convert(Object value) {
        if (value == null) {
            return defaultValue;
        }
        // YAML reads "version: 1.0" as a number: a text property takes its text
        return defaultValue instanceof String ? (T) value.toString() : (T) value;
    }
}
