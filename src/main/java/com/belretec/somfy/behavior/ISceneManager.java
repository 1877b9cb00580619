/*
 * Declares scene activation and the configuration of scenes and timed events, each returning a
 * Result at once. A single IListener set through setActivateListener receives a later outcome
 * report tagged with the Oper that produced it. configureScene takes deleted devices as DeviceIDs,
 * while configureTimedEvent takes them as IDeviceAccessData, so callers must convert between the
 * two.
 */
package com.belretec.somfy.behavior;

import android.content.Context;

import com.belretec.somfy.behavior.wrtsi.SceneManager;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.TimedEvent;

import java.util.List;
import java.util.Set;

public interface ISceneManager {
   
   /**
    * SM_BUSY and SM_NO_DEVICES override toString with a readable message, while SM_OK prints its
    * constant name, so callers can show any non-OK result's text directly.
    */
   public enum Result {
      SM_BUSY {
         @Override public String toString() { return "Device is busy"; } },
      SM_OK,
      SM_NO_DEVICES {
         @Override public String toString() { return "Scene has no commands"; } },
   }
   
   /**
    * Identifies which call produced an IListener.onResult report; configureTimedEvent receives it
    * as an argument, so one method serves both configuring and removing events.
    */
   public enum Oper {
      SM_ACTIVATE_SCENE,
      SM_CONFIGURE_SCENE,
      SM_CONFIGURE_TEVENT,
      SM_REMOVE_TEVENT
   }
   
   public void setActivateListener(IListener listener);
   public Result activateScene(Scene scene, Context context, IWrtsiManager.IotCommandResponseListener listener);
   public Result configureScene(Scene curScene, Set<DeviceID> deletedDeviceIds, Context ctx,
            IWrtsiManager.IotCommandResponseListener iotCommandResponseListener, boolean bIsUserInitiated);
   public Result configureTimedEvent(Oper operation, List<TimedEvent> events,
            Set<IDeviceAccessData> deletedDeviceIds, Context ctx, boolean bIsUserInitiated, boolean sceneAssociatedChange);
   public interface IListener {
      /**
       * Reports the total device count together with the failed devices (as
       * SceneManager.FailedDevice) and the succeeded devices (as IDeviceAccessData).
       */
      public void onResult(Oper oper, int deviceCount, Set<SceneManager.FailedDevice> failedDevices, Set<IDeviceAccessData> succeededDevices);
   }
}
