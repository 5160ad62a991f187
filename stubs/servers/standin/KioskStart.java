package standin;

import android.content.Intent;
import android.view.KeyEvent;

import com.rennevex.knxaem.interact.MainActivity;
import com.rennevex.knxaem.socket.utils.SocketUtil;
import com.rennevex.knxaem.tools.Urls;
import com.symetia.ecg.axd.lib.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: runs the kiosk backend and cloud stand-ins on this machine, attaches the stand-in recorder
 * to the first ribbon of the backend's registry, and runs MainActivity under Robolectric with the main
 * looper in real time. It prints what the screen shows and types each stdin line as scanner keys and
 * Enter. Lines starting with '!' are the operator's: !scan MEMBER (a phone scans the QR code),
 * !leads MASK, !battery 0..4, !drop (the recorder drops out), !left, !right, !down, !back, !quit.
 */
public class KioskStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Session {
        @Test
        public void run() throws Exception {
            File data = new File(System.getProperty("standin.data", "stubs/servers/data"));
            KioskServer backend = new KioskServer(0, 0, data);
            CloudServer cloud = new CloudServer(0, data);
            backend.start();
            cloud.start();
            Urls.setBase(backend.getBaseUrl());
            SocketUtil.ADDRESS = "127.0.0.1";
            SocketUtil.PORT = backend.getSocketPort();
            AppSettings.setCloudBase(cloud.getBaseUrl());
            Properties ribbons = backend.load("ribbons.properties");
            String ribbon = ribbons.stringPropertyNames().stream().sorted().findFirst().orElse("");
            EcgRecorder recorder = new EcgRecorder();
            recorder.attach(ribbons.getProperty(ribbon));
            System.out.println("backend " + backend.getBaseUrl() + ", push port " + backend.getSocketPort()
                    + ", cloud " + cloud.getBaseUrl() + "; recorder of ribbon " + ribbon + " attached");

            LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                }
                lines.add("!quit");
            });
            reader.setDaemon(true);
            reader.start();

            KioskRun kiosk = new KioskRun(System.out::println);
            kiosk.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
            while (true) {
                kiosk.run(50);
                String line = lines.poll();
                if (line == null) continue;
                String[] w = line.trim().split("\\s+");
                switch (w[0]) {
                    case "!quit":
                        kiosk.finishAll();
                        backend.stop();
                        cloud.stop();
                        return;
                    case "!scan":
                        System.out.println(backend.scan(android.os.Build.SERIAL, w.length > 1 ? w[1] : "") ? "scanned" : "kiosk not bound");
                        break;
                    case "!leads":
                        recorder.setLeadsOff(Integer.decode(w[1]));
                        break;
                    case "!battery":
                        recorder.setBattery(Integer.parseInt(w[1]));
                        break;
                    case "!drop":
                        recorder.dropOut();
                        break;
                    case "!left":
                        kiosk.key(KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                    case "!right":
                        kiosk.key(KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                    case "!down":
                        kiosk.key(KeyEvent.KEYCODE_DPAD_DOWN);
                        break;
                    case "!back":
                        kiosk.key(KeyEvent.KEYCODE_BACK);
                        break;
                    default:
                        kiosk.type(line.trim());
                }
            }
        }
    }
}
