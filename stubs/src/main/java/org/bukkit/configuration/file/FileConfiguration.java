// Stand-in for the Bukkit API: a configuration read from and saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private YamlConfigurationOptions options;

    public YamlConfigurationOptions options() {
        if (this.options == null) this.options = new YamlConfigurationOptions();
        return this.options;
    }

    @Override
    protected boolean copyDefaults() {
        return this.options().copyDefaults();
    }

    public abstract String saveToString();

    /** Replaces this configuration's values with those read from the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), this.saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException here, whereas Bukkit opens a FileInputStream
        // and throws FileNotFoundException.
        this.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter out = new StringWriter();
        try (Reader r = reader) {
            r.transferTo(out);
        }
        this.loadFromString(out.toString());
    }
}
