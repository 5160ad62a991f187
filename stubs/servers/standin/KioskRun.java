package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for Android's activity manager and the kiosk's screen, for the start and the tests: runs the
 * app's activities under Robolectric, starts the screens they open, hands results back, closes finished
 * ones, and reports what the screen shows (texts, toasts, speech, dialogs, screens opened).
 */
public class KioskRun {
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;
        String shown = "";

        Screen(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Consumer<String> out;
    private final Map<TextToSpeech, Integer> spoken = new HashMap<>();
    private int toasts;
    private int dialogs;
    public final List<String> events = new ArrayList<>();

    /** Staff have granted the kiosk every permission its manifest asks for. */
    public KioskRun(Consumer<String> out) {
        this.out = out;
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        try {
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (asked != null) shadowOf(app).grantPermissions(asked);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        open(cls, intent, -1);
        settle();
        return cls.cast(top());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Types keys as a scanner does: each character, then Enter. */
    public void type(String keys) {
        Activity a = top();
        if (a == null) return;
        KeyEvent[] events = android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray());
        if (events != null) {
            for (KeyEvent e : events) a.dispatchKeyEvent(e);
        }
        key(KeyEvent.KEYCODE_ENTER);
    }

    public void key(int keyCode) {
        Activity a = top();
        if (a == null) return;
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** Lets the main looper run for ms of real time, in small steps. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
    }

    /** Runs until the condition holds or ms of real time pass; returns the condition. */
    public boolean until(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) run(50);
        return done.getAsBoolean();
    }

    public boolean saw(String text) {
        for (String e : events) if (e.contains(text)) return true;
        return false;
    }

    public void finishAll() {
        while (!stack.isEmpty()) {
            Screen s = stack.remove(stack.size() - 1);
            s.controller.pause().stop().destroy();
        }
    }

    private void open(Class<? extends Activity> cls, Intent intent, int requestCode) {
        Activity parent = top();
        if (parent != null) stack.get(stack.size() - 1).controller.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(new Screen(c, requestCode, intent));
        say("screen: " + cls.getSimpleName());
        c.setup();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int guard = 0; guard < 20; guard++) {
            boolean changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ShadowActivity sa = shadowOf(stack.get(i).controller.get());
                ShadowActivity.IntentForResult next = sa.getNextStartedActivityForResult();
                if (next != null) {
                    changed = true;
                    Class<? extends Activity> cls = activityClass(next.intent);
                    if (cls == null) {
                        say("opened: " + next.intent);
                    } else {
                        open(cls, next.intent, next.requestCode);
                    }
                    break;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                Activity a = s.controller.get();
                if (a.isFinishing() || a.isDestroyed()) {
                    changed = true;
                    stack.remove(i);
                    ShadowActivity sa = shadowOf(a);
                    if (!a.isDestroyed()) s.controller.pause().stop().destroy();
                    say("closed: " + a.getClass().getSimpleName());
                    if (i > 0 && i == stack.size()) {
                        Screen under = stack.get(i - 1);
                        if (s.requestCode >= 0) {
                            shadowOf(under.controller.get()).receiveResult(s.intent, sa.getResultCode(), sa.getResultIntent());
                        }
                        under.controller.resume();
                    }
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!changed) break;
        }
        observe();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void observe() {
        List<android.widget.Toast> shownToasts = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toasts; i < shownToasts.size(); i++) {
            say("toast: " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(shownToasts.get(i)), "text"));
        }
        toasts = shownToasts.size();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            List<String> said = shadowOf(tts).getSpokenTextList();
            int seen = spoken.getOrDefault(tts, 0);
            for (int i = seen; i < said.size(); i++) say("speech: " + said.get(i));
            spoken.put(tts, said.size());
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = dialogs; i < shown.size(); i++) {
            Dialog d = shown.get(i);
            if (d.getWindow() != null) say("dialog: " + texts(d.getWindow().getDecorView()));
        }
        dialogs = shown.size();
        if (!stack.isEmpty()) {
            Screen s = stack.get(stack.size() - 1);
            String now = texts(s.controller.get().getWindow().getDecorView());
            if (!now.equals(s.shown)) {
                s.shown = now;
                say("[" + s.controller.get().getClass().getSimpleName() + "] " + now);
            }
        }
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) b.append(b.length() > 0 ? " | " : "").append(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), b);
        }
    }

    private void say(String line) {
        events.add(line);
        out.accept(line);
    }
}
