/*
 * Turns accelerometer readings into requested screen orientations for the bound activity. Every
 * fifth accelerometer event is classified, and a change from the previous reading goes through
 * setCurrentOrientation. That method calls Activity.setRequestedOrientation unless a one-shot
 * suppress flag from setDisplayModeWithFlags absorbs the request. When no accelerometer exists,
 * bindActivity builds an OrientationEventListener that only records angles. setEnabled starts or
 * stops whichever source exists and also gates every orientation request.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

/**
 * 重力感应对屏幕 朝向操作控制类
 */
public class OrientationController extends ScreenOrientationBase{
    private final String tag = getClass().getName();

    private boolean listening = false;
    private int requestedOrientation = PORTRAIT_ORIENTATION;
    private int currentOrientation = PORTRAIT_ORIENTATION;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private OrientationEventListener orientationListener;

    /**
     * Counts setCurrentOrientation calls made during the first run or right after a forced mode;
     * any other call resets it to 0.
     */
    private int stableCount = 0;
    private boolean isFirstRun = false;
    private boolean suppressOrientation = false;
    float[] tempValues = new float[3];
    float[] sensorValues = new float[3];
    private int sensorOrientation = -1;
    private int sampleCount = 0;
    private int lastSensorOrientation = -1;
    private boolean enabled =true;
    private int lastOrientation = PORTRAIT_ORIENTATION;
    private boolean isForced =false;

    public OrientationController(Activity activity) {
        super(activity);
        isFirstRun = true;
    }

    SensorEventListener sensorListener = new SensorEventListener(){

        public void onSensorChanged(SensorEvent event) {
            handleSensorEvent(event);
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private void handleSensorEvent(SensorEvent event){
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            // Only one event in five is classified. The first four increment the count from 0 to
            // 4, and the event that arrives at count 4 is handled and resets the count.
            if(sampleCount < 4) {
                sampleCount++;
            } else {
                sampleCount = 0;
                sensorValues = event.values;

                // Thresholds are in m/s², with gravity near 9.8. Upright means y above 5 with x
                // near 0, and lying on a side means x beyond ±4 with y within ±3. Example: x=8,
                // y=1, z=5 gives 1. A reading that matches no case, such as a phone lying flat,
                // returns without touching any state.
                if(sensorValues[0] >= -4 && sensorValues[0] < 4 && sensorValues[1] > 5 && sensorValues[2] <=9){
                    sensorOrientation = 0;
                }
                else if(sensorValues[0] > 4 && sensorValues[1] >= -3 && sensorValues[1] <= 3 && sensorValues[2] <= 7){
                    sensorOrientation = 1;
                }
                else if(sensorValues[0] < -4 && sensorValues[1] >= -3 && sensorValues[1] <= 3 && sensorValues[2] <= 7){
                    sensorOrientation = 2;
                }
                else{
                    sensorOrientation = -1;
                    return;
                }

               // A repeated reading requests nothing and only drops a pending suppress flag. A
               // suppression therefore affects only a change seen on the next reading that matches
               // a case.
               if(sensorOrientation == lastSensorOrientation){
                   suppressOrientation =false;
               }
                else{
                   lastSensorOrientation = sensorOrientation;
                   setCurrentOrientation(mapSensorToOrientation(sensorOrientation));
               }
            }
        }
    }
    /**
     * Reading 0 maps to portrait and 2 to reverse landscape; 1, and any other value, gives
     * landscape.
     */
    private int mapSensorToOrientation(int sensorOrientation){
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if(sensorOrientation ==0){
            orientation =ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else if(sensorOrientation ==2){
            orientation =ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        return orientation;
    }

    public void startListening() {
        if(!listening){
            listening = true;
            if(sensorManager !=null && accelerometer !=null){
                sensorManager.registerListener(sensorListener,accelerometer,SensorManager.SENSOR_DELAY_UI);
            }
            if(orientationListener !=null){
                orientationListener.enable();
            }
        }
    }

    public void stopListening(){
        if(listening){
            listening = false;

            if(orientationListener !=null){
                orientationListener.disable();
            }
            if(sensorManager !=null){
                sensorManager.unregisterListener(sensorListener);
            }
        }
    }

    public void requestOrientation(int orientation){
        setDisplayMode(orientation,true);
    }

    /**
     * Trace from construction: isFirstRun is true, so the first call raises stableCount from 0 to
     * 1. The second call sees 1, ends the first run and raises it to 2. Later calls reset it to 0
     * unless isForced was set, and that flag is cleared after one use.
     */
    public void setCurrentOrientation(int orientation){
        currentOrientation = orientation;
        if(isForced || isFirstRun){
            isForced = false;
            if(stableCount > 0){
                isFirstRun = false;
            }
            stableCount ++;

        } else{
            clearPending();
            stableCount = 0;
        }

        // A true flag swallows exactly this one request and is reset, while currentOrientation
        // still records the new value.
        if(suppressOrientation){
            suppressOrientation =false;
        }
        else{
            requestOrientation(orientation);
        }
    }

    /**
     * Nothing happens once the activity has been collected or the controller is disabled, and
     * requestedOrientation keeps its old value.
     */
    public void setDisplayMode(int mode,boolean checkLandscape){
        final Activity activity = activityRef.get();
        if(activity != null && enabled){
            requestedOrientation = mode;
            activity.setRequestedOrientation(mode);
            Log.i(tag,"method->setDisplayMode,mode: "+mode);
        }
    }

    /**
     * Besides requesting the mode, this arms isForced and suppressOrientation for the next
     * sensor-driven change. The flags are stored only when the activity is alive and the
     * controller is enabled.
     */
    public void setDisplayModeWithFlags(int mode,boolean checkLandscape,boolean isForced,boolean suppressOrientation){
        final Activity activity = activityRef.get();
        if(activity != null && enabled){
            this.suppressOrientation =suppressOrientation;
            this.isForced =isForced;
            this.requestedOrientation = mode;
            activity.setRequestedOrientation(mode);
            Log.i(tag,"method->setDisplayMode,mode: "+mode);
        }

    }

    /**
     * Runs inside the superclass constructor, before this class's field initializers.
     * sensorManager, accelerometer and orientationListener have no initializers, so the values
     * stored here survive construction.
     */
    @Override
    protected void bindActivity(Activity activity){
        super.bindActivity(activity);
        Activity newActivity = this.activityRef.get();
        if(newActivity != null){
            this.sensorManager = (SensorManager) this.activityRef.get().getSystemService(Context.SENSOR_SERVICE);
            if(this.sensorManager == null){
                setupOrientationListener(newActivity);
            }
            else{
                this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if(this.accelerometer == null){
                    setupOrientationListener(newActivity);
                }
            }
        }
    }

    private void setupOrientationListener(final Activity activity){
        this.orientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int angle) {
                // Angles 100 through 260 are dropped, which also removes 251 to 260 from the
                // landscape range. Angle 0 and ORIENTATION_UNKNOWN (-1) fail the positive check.
                if(!isUpsideDownAngle(angle)){

                    if(angle > 0){
                        currentOrientation = angleToOrientation(angle);
                        if(lastOrientation != currentOrientation && currentOrientation !=UNSPECIFIED_ORIENTATION){
                            lastOrientation =currentOrientation;
                            shouldSkipRotation();
                        }
                    }
                }
            }
        };
        // The listener is created disabled and starts delivering only once startListening enables
        // it.
        this.orientationListener.disable();
    }

    private boolean shouldSkipRotation(){
        return false;
    }

    private void clearPending(){

    }

    /**
     * Not landscape gives portrait. Otherwise ROTATION_270 gives reverse landscape, and every
     * other rotation, including 0 and 180, gives landscape.
     */
    public static int getDisplayOrientation(Context appCtx,boolean isLandscape){
        int orientation;
        if(isLandscape){
            WindowManager windowManager = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
            switch (windowManager.getDefaultDisplay().getRotation()){
                case  Surface.ROTATION_270:
                    orientation = REVERSE_LANDSCAPE_ORIENTATION;
                    break;
                default:
                    orientation = LANDSCAPE_ORIENTATION;
                    break;
            }
        }
        else{
            orientation = PORTRAIT_ORIENTATION;
        }
        return orientation;
    }

    /**
     * Disabling also turns setDisplayMode and setDisplayModeWithFlags into no-ops until the
     * controller is re-enabled.
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
        if(enabled){
            startListening();
        }
        else  {
            stopListening();
        }
    }

}
