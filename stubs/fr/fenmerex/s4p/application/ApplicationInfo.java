/*
 * Stand-in for the maker's framework (s4p), which can't be had: only what Mire calls.
 */
package fr.fenmerex.s4p.application;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The application's name, version, build time and group, read from the classpath resource
 * {@value #RESOURCE} that the application supplies (keys name, version, buildTime, groupId).
 */
public class ApplicationInfo {

    public static final String RESOURCE = "application-info.properties";

    private static ApplicationInfo instance;

    private final Properties props;

    private ApplicationInfo(Properties props) {
        this.props = props;
    }

    public static synchronized ApplicationInfo getInstance() {
        if (instance == null) {
            try {
                instance = new ApplicationInfo(load(new PathMatchingResourcePatternResolver().getResource("classpath:" + RESOURCE)));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return instance;
    }

    public String getName() {
        return props.getProperty("name");
    }

    public String getVersion() {
        return props.getProperty("version");
    }

    public String getBuildTime() {
        return props.getProperty("buildTime");
    }

    public String getGroupId() {
        return props.getProperty("groupId");
    }

    /**
     * One ArtifactInfo for each META-INF/maven/.../pom.properties on the classpath.
     */
    public static List<ArtifactInfo> getArtifactsInfos() throws IOException {
        List<ArtifactInfo> infos = new ArrayList<ArtifactInfo>();
        for (Resource r : new PathMatchingResourcePatternResolver().getResources("classpath*:META-INF/maven/**/pom.properties")) {
            Properties p = load(r);
            infos.add(new ArtifactInfo(p.getProperty("groupId"), p.getProperty("artifactId"), p.getProperty("version")));
        }
        return infos;
    }

    private static Properties load(Resource r) throws IOException {
        return r.exists() ? PropertiesLoaderUtils.loadProperties(r) : new Properties();
    }
}
