// The start (compiled with the tests only): boots MainActivity on Robolectric, its host, with the
// DSP, phone-media and USB-stick stand-ins in place, runs the app for a while, prints what the
// screen shows and saves a PNG of it. Run it as the README says:
//   mvn -q test -Dtest=Start [-Deqchart.seconds=10] [-Deqchart.steps="tap:btn_dev_connect wait:5"]
// Settings (system properties): eqchart.seconds (run time after the steps, default 10),
// eqchart.dsp.address / eqchart.dsp.name (the DSP stand-in; address "none" leaves it out),
// eqchart.phone.music (folder of the phone's songs), eqchart.usb.stick (folder of the DSP's USB
// stick), eqchart.steps (input of your own, run in order, separated by spaces):
//   tap:ID         click the shown view with that resource id (activity or dialog)
//   text:ID=VALUE  type VALUE into that field
//   pick:TEXT      click the shown list row or view whose text contains TEXT
//   wait:SECONDS   let the app run; back: the back key; shot:NAME: print the screen, save NAME.png
package com.bravevel.eqchart_rk_1.host;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port")
public final class Start {
    private AppHost host;

    @Test
    public void start() throws Exception {
        String address = System.getProperty("eqchart.dsp.address", FakeDsp.DEFAULT_ADDRESS);
        if (!address.equals("none")) {
            new UsbStick(FakeDsp.install(address, System.getProperty("eqchart.dsp.name", FakeDsp.DEFAULT_NAME)));
        }
        PhoneMedia.install();
        host = AppHost.start();
        try {
            for (String step : System.getProperty("eqchart.steps", "").trim().split("\\s+")) {
                if (!step.isEmpty()) step(step);
            }
        } catch (RuntimeException e) {
            shot("start");
            throw e;
        }
        host.run(Long.parseLong(System.getProperty("eqchart.seconds", "10")) * 1000);
        shot("start");
    }

    private void step(String step) throws Exception {
        System.out.println("> " + step);
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("tap:")) {
            find(arg).performClick();
        } else if (step.startsWith("text:")) {
            ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
        } else if (step.startsWith("pick:")) {
            pick(arg);
        } else if (step.startsWith("wait:")) {
            host.run((long) (Double.parseDouble(arg) * 1000));
        } else if (step.equals("back")) {
            host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (step.startsWith("shot:")) {
            shot(arg);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        host.run(300);
    }

    /** The activity's window, then the shown dialogs' windows, topmost last. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(host.activity.getWindow().getDecorView());
        collectDialogs(host.activity.getSupportFragmentManager().getFragments(), roots);
        return roots;
    }

    private static void collectDialogs(List<Fragment> fragments, List<View> roots) {
        for (Fragment f : fragments) {
            if (!f.isAdded()) continue;
            Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
            collectDialogs(f.getChildFragmentManager().getFragments(), roots);
        }
    }

    private View find(String idName) {
        int id = host.activity.getResources().getIdentifier(idName, "id", host.activity.getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = shown(roots.get(i), id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no shown view " + idName);
    }

    private static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void pick(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (pick(roots.get(i), text)) return;
        }
        throw new IllegalArgumentException("no shown text " + text);
    }

    private static boolean pick(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position)) || true;
                }
                if (row.isClickable()) return row.performClick() || true;
            }
            return v.performClick() || true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (pick(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void shot(String name) throws Exception {
        System.out.println("== screen (" + name + ")");
        List<View> roots = windows();
        View decor = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (i > 0) {
                canvas.drawColor(0x80000000);
                System.out.println("-- dialog");
            }
            canvas.save();
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, i == 0 ? 0 : (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
            print(root);
        }
        File out = new File("target", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== saved " + out.getAbsolutePath());
    }

    private void print(View v) {
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() == View.NO_ID ? "" : host.activity.getResources().getResourceEntryName(v.getId()) + ": ";
            String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(id + ((TextView) v).getText() + state);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
