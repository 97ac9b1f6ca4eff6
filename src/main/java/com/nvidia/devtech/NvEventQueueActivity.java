/*
 * The game screen activity. onCreate stores the activity in a static field, inflates the render
 * layout, stacks the loading screen, the dialog layer and a CEFView in the UI layer, and links the
 * keyboard lift with the page. Static helpers reach the page through that field, so they do
 * nothing before onCreate. Touches go to native code unless they are blocked or fall inside the
 * chat or gun editor areas, and they also go through the normal view dispatch. The rotation vector
 * sensor is registered only while the activity is resumed.
 */
package com.nvidia.devtech;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.beldara.mobile.databinding.DialogBinding;
import com.beldara.mobile.databinding.LoadingscreenBinding;
import com.beldara.mobile.databinding.MainRenderScreenBinding;
import com.beldara.mobile.gui.Hud;
import com.beldara.mobile.gui.cefview.CEFView;
import com.beldara.mobile.gui.cefview.KeyboardLift;
import com.beldara.mobile.gui.cefview.UiTelemetry;
import com.beldara.mobile.gui.dialogs.Dialog;

/**
 * Hosts the engine's render surface with the loading screen, the dialog layer and the CEF page
 * over it, and passes touches and the rotation sensor on.
 */
public class NvEventQueueActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Set in onCreate and read by the static helpers below.
     */
    private static NvEventQueueActivity instance;

    private MainRenderScreenBinding binding;
    private CEFView cefView;
    private KeyboardLift keyboardLift;
    Dialog dialog;
    /**
     * Written by setBlockGameTouches and read in dispatchTouchEvent. While it is true, touches
     * reach only the views and not the engine.
     */
    private boolean blockGameTouches;

    public static NvEventQueueActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the views are built. From here on, getInstance returns this activity.
        instance = this;
        binding = MainRenderScreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The loading screen, the dialog layer and then the page are added to the same layer in
        // that order, so later children draw on top. bringCEFToBack moves the page to index 0.
        LoadingscreenBinding.inflate(getLayoutInflater(), binding.uiLayout, true);
        DialogBinding.inflate(getLayoutInflater(), binding.uiLayout, true);

        cefView = new CEFView(this);
        binding.uiLayout.addView(cefView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The lift and the page each hold the other. onDestroy releases the lift.
        keyboardLift = new KeyboardLift(this, cefView);
        cefView.setKeyboardLift(keyboardLift);
        dialog = new Dialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Devices without a rotation vector sensor register nothing.
        if (rotation != null) {
            // Unregistered again in onPause. onSensorChanged ignores the readings.
            sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        }
        UiTelemetry.foreground();
    }

    @Override
    protected void onPause() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        UiTelemetry.background();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        keyboardLift.release();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getActionMasked strips the pointer index, and getActionIndex names the pointer that
        // changed. For ACTION_MOVE the index is 0, so only the first pointer's position is sent.
        int action = event.getActionMasked();
        UiTelemetry.touch(action);
        int index = event.getActionIndex();
        float x = event.getX(index);
        float y = event.getY(index);
        if (!blockGameTouches && !Hud.isInChatArea(x, y) && !Hud.isInGunEditor(x, y)) {
            // Coordinates are truncated to whole pixels for the native call.
            touchEvent(action, event.getPointerId(index), (int) x, (int) y);
        }
        // Always called, so views over the surface still get every touch, including those also
        // sent to the engine.
        return super.dispatchTouchEvent(event);
    }

    private native void touchEvent(int action, int pointerId, int x, int y);

    public SurfaceView GetSurfaceView() {
        return binding.mainSv;
    }

    public static CEFView getCEFView() {
        return instance != null ? instance.cefView : null;
    }

    /** Runs the script in the page on the UI thread; before the page exists it is dropped. */
    public static void SendBrowserEvent(String js) {
        NvEventQueueActivity activity = instance;
        if (activity == null || activity.cefView == null) return;
        UiTelemetry.browserEvent(js);
        // On the UI thread the script runs at once. From any other thread it is posted to the UI
        // thread.
        activity.runOnUiThread(() -> activity.cefView.evaluateJavascript(js, null));
    }

    /** Puts the page behind the loading screen and the dialog layer. */
    public static void bringCEFToBack() {
        CEFView view = getCEFView();
        if (view == null || !(view.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        // Index 0 is drawn first, below every other child of the parent.
        parent.addView(view, 0);
    }

    public static void setBlockGameTouches(Boolean block) {
        // Calls made before onCreate are ignored.
        if (instance != null) instance.blockGameTouches = block;
    }
}
