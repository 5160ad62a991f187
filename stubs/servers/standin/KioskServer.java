package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the kiosk backend: the HTTP calls of Urls (bind_userid, getQRcode, updateVersion,
 * sn_belt, uploadBinFile) and the socket push server at SocketUtil's port. A phone scanning a
 * kiosk's QR code is played by scan(sn, member) or GET /scan?sn=..&member=.. .
 * Data files (in dataDir): ribbons.properties (ribbon serial=MAC), app-release.properties, and the
 * files it serves under /files/.
 */
public class KioskServer extends HttpStandIn {
    private final ServerSocket pushServer;
    private final Map<String, Socket> clients = new ConcurrentHashMap<>();
    private final Map<String, String> boundClients = new ConcurrentHashMap<>();
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger uploadCount = new AtomicInteger();
    private final File uploadDir;
    private volatile boolean silent;

    /** One received recording: its member, form fields and the bin file kept on disk. */
    public static final class Upload {
        public final String member;
        public final Map<String, String> fields;
        public final File file;

        Upload(String member, Map<String, String> fields, File file) {
            this.member = member;
            this.fields = fields;
            this.file = file;
        }
    }

    public KioskServer(int httpPort, int socketPort, File dataDir) throws IOException {
        super(httpPort, dataDir);
        pushServer = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
        uploadDir = Files.createTempDirectory("kiosk-uploads").toFile();
        route("/bind_userid", this::bindUserId);
        route("/getQRcode", r -> r.param("sn").isEmpty() ? answer(1, "缺少sn", null)
                : answer(0, "ok", map("url", getBaseUrl() + "qrcode?sn=" + encode(r.param("sn")))));
        route("/qrcode", r -> qrPng(scanLink(r.param("sn"))));
        route("/updateVersion", this::updateVersion);
        route("/sn_belt", this::snBelt);
        route("/uploadBinFile", this::uploadBinFile);
        route("/scan", r -> scan(r.param("sn"), r.param("member")) ? answer(0, "ok", null) : answer(1, "设备不在线", null));
    }

    public int getSocketPort() {
        return pushServer.getLocalPort();
    }

    public List<Upload> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** While silent, pings go unanswered, as from a hung server. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The link a kiosk's QR code holds; the phone adds &member=.. to it. */
    public String scanLink(String sn) {
        return getBaseUrl() + "scan?sn=" + encode(sn);
    }

    @Override
    public void start() {
        super.start();
        daemon(() -> {
            while (!pushServer.isClosed()) {
                try {
                    Socket s = pushServer.accept();
                    daemon(() -> serveClient(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    @Override
    public void stop() {
        super.stop();
        try {
            pushServer.close();
        } catch (IOException ignored) {
        }
        for (Socket s : clients.values()) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "kiosk-push");
        t.setDaemon(true);
        t.start();
    }

    /** Plays a phone scanning kiosk sn's QR code: pushes a notice with member to that kiosk. */
    public boolean scan(String sn, String member) {
        String clientId = boundClients.get(sn);
        Socket s = clientId == null ? null : clients.get(clientId);
        return s != null && push(s, GSON.toJson(map("type", "notice", "data", map("member", member))));
    }

    private void serveClient(Socket s) {
        String clientId = UUID.randomUUID().toString().replace("-", "");
        clients.put(clientId, s);
        try {
            push(s, GSON.toJson(map("type", "init", "client_id", clientId)));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.contains("\"ping\"") && !silent) {
                    push(s, GSON.toJson(map("type", "pong")));
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(clientId);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean push(Socket s, String json) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Object bindUserId(Request r) {
        String sn = r.param("sn");
        String clientId = r.param("client_id");
        if (sn.isEmpty() || !clients.containsKey(clientId)) {
            return answer(1, "client_id无效", null);
        }
        boundClients.put(sn, clientId);
        return answer(0, "ok", null);
    }

    private static byte[] qrPng(String text) throws IOException {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private Object updateVersion(Request r) throws IOException {
        Properties release = load("app-release.properties");
        if (!release.getProperty("app").equals(r.param("app"))) {
            return answer(1, "未知应用", null);
        }
        if (!"on".equals(release.getProperty("update"))) {
            return answer(1, "更新功能已关闭", null);
        }
        return answer(0, "ok", map("version_name", release.getProperty("version_name"),
                "url", getBaseUrl() + "files/" + encode(release.getProperty("apk"))));
    }

    private Object snBelt(Request r) throws IOException {
        String sn = r.param("sn_belt");
        String mac = load("ribbons.properties").getProperty(sn);
        if (mac == null) {
            return answer(1, sn.isEmpty() ? "序列号不能为空" : "序列号" + sn + "不存在", null);
        }
        return answer(0, "ok", map("sn_belt", sn, "mac_addr", mac));
    }

    private Object uploadBinFile(Request r) throws IOException {
        String member = r.param("member");
        Object[] ecg = r.files.get("ecg");
        if (member.isEmpty()) {
            return answer(1, "缺少member", null);
        }
        if (ecg == null) {
            return answer(1, "缺少ecg文件", null);
        }
        File dir = new File(uploadDir, String.valueOf(uploadCount.incrementAndGet()));
        dir.mkdirs();
        Upload upload = new Upload(member, new LinkedHashMap<>(r.params), new File(dir, new File((String) ecg[0]).getName()));
        Files.write(upload.file.toPath(), (byte[]) ecg[1]);
        uploads.add(upload);
        return answer(0, "上传成功", map("id", dir.getName()));
    }
}
