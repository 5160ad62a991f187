package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the ECG library's cloud (AppSettings' URLs): /device/version answers the recorder
 * firmware release of firmware.properties in dataDir (its bin served under /files/) unless the
 * posted device_version, or the firmware it knows installed on the posted mac_addr, is already as
 * new, and /feedback keeps the feedback posted.
 */
public class CloudServer extends HttpStandIn {
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());

    public CloudServer(int httpPort, File dataDir) throws IOException {
        super(httpPort, dataDir);
        route("/device/version", this::deviceVersion);
        route("/feedback", this::feedback);
    }

    public List<Map<String, String>> getFeedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    private Object deviceVersion(Request r) throws IOException {
        if (r.param("mac_addr").isEmpty() && r.param("device_version").isEmpty()) {
            return answer(1, "缺少mac_addr或device_version", null);
        }
        Properties release = load("firmware.properties");
        String version = release.getProperty("version");
        String current = r.param("device_version").isEmpty()
                ? release.getProperty("installed." + r.param("mac_addr"), "0") : r.param("device_version");
        if (Float.parseFloat(current) >= Float.parseFloat(version)) {
            return answer(0, "已是最新版本", null);
        }
        Map<String, Object> m = answer(0, "ok", null);
        m.put("data", map("version", version,
                "url", getBaseUrl() + "files/" + encode(release.getProperty("file")),
                "force", Integer.parseInt(release.getProperty("force")),
                "details", release.getProperty("details")));
        return m;
    }

    private Object feedback(Request r) {
        if (r.param("content").isEmpty()) {
            return answer(1, "缺少content", null);
        }
        feedback.add(new LinkedHashMap<>(r.params));
        return answer(0, "ok", null);
    }
}
