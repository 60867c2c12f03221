// Stand-in for the Bukkit API: a configuration section kept in memory (the root holds the defaults).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths are always split at '.', where Bukkit takes the separator from the root's options.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path, name;
    private MemorySection defaults;

    /** A root section. */
    protected MemorySection() {
        this(null, "");
    }

    private MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.path = parent == null || parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) { return this.getValues(deep).keySet(); }

    /** Values by path (with the defaults' when the root copies defaults). */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        MemorySection def = this.defaultSection();
        if (def != null && this.root().copyDefaults()) out.putAll(def.getValues(deep));
        this.collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        this.map.forEach((k, v) -> {
            out.put(prefix + k, v);
            if (deep && v instanceof MemorySection) ((MemorySection) v).collect(out, prefix + k + ".", true);
        });
    }

    /** Whether the root copies its defaults into its keys and saved text (a file configuration's option). */
    protected boolean copyDefaults() { return false; }

    private MemorySection root() { return this.parent == null ? this : this.parent.root(); }

    private MemorySection defaultSection() {
        MemorySection d = this.root().defaults;
        return d == null || this.path.isEmpty() ? d : (MemorySection) d.getConfigurationSection(this.path);
    }

    @Override
    public boolean contains(String path) { return this.get(path) != null; }
    /**
     * Defaults never count here; in Bukkit, isSet falls back to contains when the root copies its
     * defaults.
     */
    @Override
    public boolean isSet(String path) { return this.get(path, null) != null; }
    @Override
    public String getName() { return this.name; }

    @Override
    public Object get(String path) {
        MemorySection def = this.defaultSection();
        return this.get(path, def == null ? null : def.get(path));
    }

    /**
     * An empty path looks up an empty key here, so it yields def; Bukkit returns the section
     * itself for it.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object v = this.map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return v == null ? def : v;
        return v instanceof MemorySection ? ((MemorySection) v).get(path.substring(dot + 1), def) : def;
    }

    /** Sets the value (a map becomes a section; null removes the path), making the sections on the way. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = this.map.get(path.substring(0, dot));
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = this.createSection(path.substring(0, dot));
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            this.map.remove(path);
        } else if (value instanceof Map) {
            MemorySection section = this.createSection(path);
            ((Map<?, ?>) value).forEach((k, v) -> section.set(String.valueOf(k), v));
        } else {
            this.map.put(path, value);
        }
    }

    public MemorySection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = this.map.get(path.substring(0, dot));
            if (!(child instanceof MemorySection)) child = this.createSection(path.substring(0, dot));
            return ((MemorySection) child).createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        this.map.put(path, section);
        return section;
    }

    @Override
    public void addDefault(String path, Object value) {
        MemorySection root = this.root();
        if (root.defaults == null) root.defaults = new MemorySection();
        root.defaults.set(this.path.isEmpty() ? path : this.path + "." + path, value);
    }

    @Override
    public String getString(String path) { return this.getString(path, null); }
    @Override
    public String getString(String path, String def) {
        Object v = this.get(path, def);
        return v == null ? def : v.toString();
    }
    @Override
    public int getInt(String path) { return this.getInt(path, 0); }
    @Override
    public int getInt(String path, int def) { return this.get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override
    public double getDouble(String path) { return this.getDouble(path, 0); }
    @Override
    public double getDouble(String path, double def) { return this.get(path, def) instanceof Number n ? n.doubleValue() : def; }
    @Override
    public boolean getBoolean(String path) { return this.getBoolean(path, false); }
    @Override
    public boolean getBoolean(String path, boolean def) { return this.get(path, def) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (this.get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    /** The section at the path; one only in the defaults is made here, as Bukkit does. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = this.get(path, null);
        if (v != null) return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
        return this.get(path) instanceof ConfigurationSection ? this.createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) { return this.get(path) instanceof ConfigurationSection; }

    /** Plain maps of this section's values, as YAML writes them. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        this.getValues(false).forEach((k, v) -> out.put(k, v instanceof MemorySection ? ((MemorySection) v).toPlainMap() : v));
        return out;
    }

    @Override
    public String toString() { return this.getClass().getSimpleName() + "[path='" + this.path + "', root='" + this.root().getClass().getSimpleName() + "']"; }
}
