package com.obsavex.playereconomy.libs.dependency;

/**
 * A Maven artifact, such as one a library leaves out of its transitive dependencies.
 */
public class Dependency {

    private final String groupId;
    private final String artifactId;

    public Dependency(String groupId, String artifactId) {
        this.groupId = groupId;
        this.artifactId = artifactId;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getArtifactId() {
        return this.artifactId;
    }

    /**
     * @return whether this names the artifact; "{}" in names stands for "."
     */
    public boolean matches(String groupId, String artifactId) {
        return this.groupId.replace("{}", ".").equals(groupId) && this.artifactId.equals(artifactId);
    }
}
