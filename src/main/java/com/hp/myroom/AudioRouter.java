/*
 * Static helpers that move voice output between the loudspeaker, a wired headset and a Bluetooth
 * SCO link through the system AudioManager, and report which one is active. Each route sets the
 * audio mode together with the SCO and speakerphone flags, so choosing one route clears the flags
 * of the others. useEarphoneOrSpeaker picks the headset only when the last headset-plug broadcast
 * says one is plugged in.
 */
package com.hp.myroom;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.hp.myroom.util.Logmr;

public class AudioRouter {

    public enum AudioType {SPEAKER, EARPHONE, BLUETOOTH };

    public static void useAudio(Context ctx, AudioType at) {
        switch (at) {
            case SPEAKER:
                useSpeaker(ctx);
                break;
            case EARPHONE:
                useEarphone(ctx);
                break;
            case BLUETOOTH:
                useBluetooth(ctx);
                break;
        }
    }

    public static AudioType getCurrentAudioType(Context ctx) {
        AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        // Bluetooth wins over speaker, and EARPHONE is the fallback when neither flag is on. So
        // this reports EARPHONE even when no headset is attached.
        return am.isBluetoothScoOn() ? AudioType.BLUETOOTH : am.isSpeakerphoneOn() ? AudioType.SPEAKER : AudioType.EARPHONE;
    }

    public static boolean isEarphoneConnected(Context ctx){
        boolean isConnected=false;

        try {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // Registering a null receiver returns the sticky ACTION_HEADSET_PLUG intent without
            // subscribing. Its state extra is 1 when plugged in, and a null intent means no plug
            // event has been seen yet, giving false.
            Intent iStatus = ctx.registerReceiver(null, iFilter);
            if (iStatus != null) {
                isConnected = iStatus.getIntExtra("state", 0) == 1;
            }
        }
        catch(Exception e){
            String msg = e.getMessage();
            Logmr.e("Check earphone", msg);
        }
        return isConnected;
    }

    public static void useEarphoneOrSpeaker(Context ctx){
        if(isEarphoneConnected(ctx)){
            useEarphone(ctx);
        }
        else {
            useSpeaker(ctx);
        }
    }

    private static void useBluetooth(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // If the audio service is absent, am is null and the resulting exception is swallowed,
            // leaving the route unchanged.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);

            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
        }
        catch(NullPointerException e){

        }
    }

    private static void useEarphone(Context ctx) {
        AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        am.setSpeakerphoneOn(false);
    }

    private static void useSpeaker(Context ctx) {
        AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        // The speaker route uses normal mode, while the earphone and Bluetooth routes use
        // communication mode.
        am.setMode(AudioManager.MODE_NORMAL);

        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        am.setSpeakerphoneOn(true);
    }
}
