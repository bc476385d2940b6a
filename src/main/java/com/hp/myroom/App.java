/*
 * Application subclass that stores itself in a static field from its constructor, so code without
 * a Context can reach the single Vroom through App.getApp().getVroom(). onCreate sets things up in
 * a fixed order: app info, server identifier and SSL come first. The log and the Vroom follow,
 * because the server URL and port are read from ServerIdentifier. Any failure during setup ends
 * the process.
 */
package com.hp.myroom;

import android.app.Application;

import com.hp.myroom.util.AppInfo;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.DeviceInfo;
import com.hp.myroom.util.Logmr;

import java.util.AbstractMap;
import java.util.ArrayList;

public class App extends Application {

    private static App _theApp;

    private Vroom _vroom = null;

    public App(){
        _theApp = this;
    }

    public static App getApp(){
        return _theApp;
    }

    public Vroom getVroom(){
        return _vroom;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppInfo.Initialize(getApplicationContext());
            ServerIdentifier.initialize(getApplicationContext());
            ClientSocket.initializeSSL(getApplicationContext());

            // init returns true when it started a new log file. Only then is device info dumped,
            // so a continued log does not collect repeated copies.
            boolean isNewFile = Logmr.init();
            String vRoomManager = ServerIdentifier.getServerUrl();

            String msg = String.format("%s %s (%s)", AppInfo.getAppName(), AppInfo.getManifestVersion(), vRoomManager);
            Logmr.log(Constants.LOGCAT_GENERAL, msg);

            if(isNewFile){
                //dump system info
                ArrayList< AbstractMap.SimpleEntry<String,String>> devInfo = DeviceInfo.buildSysInfo(getApplicationContext());
                for(AbstractMap.SimpleEntry<String,String> entry : devInfo){
                    Logmr.log(Constants.LOGCAT_GENERAL,"%s - %s", entry.getKey(), entry.getValue());
                }
            }

            int vRoomPort = ServerIdentifier.getServerPort();
            _vroom = new Vroom(vRoomManager, vRoomPort, this);
        } catch (Exception e) {
            Logmr.internal(e);
            // Without this exit the process would keep running, and getVroom would return null to
            // every caller.
            System.exit(-1);
        }
    }

    public void cleanUp(){
        // Guards the case where onCreate never reached the Vroom construction.
        if(_vroom != null){
            _vroom.leaveRoom();
        }
    }

    @Override
    public void onTerminate() {
        cleanUp();
        super.onTerminate();
    }
}
