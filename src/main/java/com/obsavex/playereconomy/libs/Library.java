/*
 * Describes a run-time Maven artifact as an immutable value built through Builder. The builder
 * collects the coordinates, repository, jar suffix, package relocations and excluded dependencies.
 * The Library constructor then turns "{}" in the groupId into ".", uses the artifactId as the name
 * when none is given, and adds a trailing slash to the repository. getPath derives the artifact's
 * path inside a repository from the groupId, artifactId and version.
 */
package com.obsavex.playereconomy.libs;

import com.obsavex.playereconomy.libs.dependency.Dependency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Maven artifact the plugin needs at run time. "{}" in names stands for "." (so that the build's
 * own relocation leaves the names alone).
 */
public class Library {

    private final String groupId, artifactId, version, name, repository, jarSuffix;
    private final boolean resolveTransitiveDependencies;
    private final Map<String, String> relocations;
    private final List<Dependency> excludedDependencies;

    private Library(Builder builder) {
        // Only the groupId is converted here, so "org{}example" becomes "org.example", while the
        // artifactId is kept exactly as given.
        this.groupId = builder.groupId.replace("{}", ".");
        this.artifactId = builder.artifactId;
        this.version = builder.version;
        this.name = builder.name == null ? builder.artifactId : builder.name;
        // The trailing slash lets the repository be joined directly to getPath's result.
        this.repository = builder.repository.endsWith("/") ? builder.repository : builder.repository + "/";
        this.jarSuffix = builder.jarSuffix;
        this.resolveTransitiveDependencies = builder.resolveTransitiveDependencies;
        // Both collections are read-only views of the builder's own collections, not copies of
        // them.
        this.relocations = Collections.unmodifiableMap(builder.relocations);
        this.excludedDependencies = Collections.unmodifiableList(builder.excludedDependencies);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getArtifactId() {
        return this.artifactId;
    }

    public String getVersion() {
        return this.version;
    }

    public String getName() {
        return this.name;
    }

    public String getRepository() {
        return this.repository;
    }

    public String getJarSuffix() {
        return this.jarSuffix;
    }

    public boolean isResolveTransitiveDependencies() {
        return this.resolveTransitiveDependencies;
    }

    /**
     * @return the packages to relocate, each to its new name
     */
    public Map<String, String> getRelocations() {
        return this.relocations;
    }

    public List<Dependency> getExcludedDependencies() {
        return this.excludedDependencies;
    }

    /**
     * @return the artifact's path in a Maven repository, with this extension
     */
    public String getPath(String extension) {
        // For groupId "org.example", artifactId "lib", version "1.0" and extension ".jar", this
        // gives "org/example/lib/1.0/lib-1.0.jar".
        return this.groupId.replace('.', '/') + "/" + this.artifactId + "/" + this.version + "/" + this.artifactId + "-" + this.version + extension;
    }

    public static class Builder {

        /**
         * groupId, artifactId and version have no defaults, and build needs groupId and repository
         * to be non-null because the constructor calls methods on both.
         */
        private String groupId, artifactId, version, name, repository = "https://repo1.maven.org/maven2/", jarSuffix = ".jar";
        private boolean resolveTransitiveDependencies;
        /**
         * A LinkedHashMap keeps relocations in the order relocate was called, and relocating the
         * same pattern again replaces its target but keeps its place.
         */
        private final Map<String, String> relocations = new LinkedHashMap<>();
        private final List<Dependency> excludedDependencies = new ArrayList<>();

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder artifactId(String artifactId) {
            this.artifactId = artifactId;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder repository(String repository) {
            this.repository = repository;
            return this;
        }

        /**
         * @param jarSuffix what follows "artifactId-version" in the relocated jar's name
         */
        public Builder jarSuffix(String jarSuffix) {
            this.jarSuffix = jarSuffix;
            return this;
        }

        public Builder resolveTransitiveDependencies(boolean resolveTransitiveDependencies) {
            this.resolveTransitiveDependencies = resolveTransitiveDependencies;
            return this;
        }

        public Builder relocate(String pattern, String relocatedPattern) {
            // Both the pattern and its replacement have "{}" turned into ".".
            this.relocations.put(pattern.replace("{}", "."), relocatedPattern.replace("{}", "."));
            return this;
        }

        public Builder excludeDependency(Dependency dependency) {
            this.excludedDependencies.add(dependency);
            return this;
        }

        /**
         * Every Library built from this builder wraps the same relocation map and exclusion list.
         */
        public Library build() {
            return new Library(this);
        }
    }
}
