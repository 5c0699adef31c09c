// Stand-in for the config library's PropertyResource: where the YAML is read from.
package me.mattstudios.config;

import java.io.IOException;
import java.io.Reader;

public interface PropertyResource {
    Reader createReader() throws IOException;
}
