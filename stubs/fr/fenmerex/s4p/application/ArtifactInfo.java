/*
 * Stand-in for the maker's framework (s4p), which can't be had: only what Mire calls.
 */
package fr.fenmerex.s4p.application;

/**
 * The coordinates of an artifact found on the classpath.
 */
public class ArtifactInfo {

    private final String groupId;
    private final String artifactId;
    private final String versionId;

    public ArtifactInfo(String groupId, String artifactId, String versionId) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.versionId = versionId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersionId() {
        return versionId;
    }

    public boolean isSnapshot() {
        return versionId != null && versionId.endsWith("-SNAPSHOT");
    }
}
