/*
 * Static shortcuts that build each target's intent with its createIntent factory and pass it to
 * App to start.
 */
package com.taltador.android.qisrewards;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.qisGetPointsAct;
import com.taltador.android.qis.qisRewardDetailAct;
import com.taltador.android.qis.qisRewardStoresAct;

public class RewardsNavigator {

  private static Activity currentActivity() {
    return App.getCurrentActivity();
  }

  public static void startActivity(Intent intent) {
    App.startActivity(intent);
  }

  public static void startResutlActivity(Intent intent, int enterId) {
    App.startActivityForResult(intent, enterId);
  }

  public static void goToRewardDetailAct(String rewardId) {
    startActivity(qisRewardDetailAct.createIntent(rewardId));
  }

  public static void gotoGetPointsAct() {
    startActivity(qisGetPointsAct.createIntent());
  }

  /**
   * The screen starts for a result under the caller's request code, and the caller's
   * onActivityResult must compare against that code to pick out this reply.
   */
  public static void gotoRewardStoresAct(int requestCode) {
    startResutlActivity(qisRewardStoresAct.createIntent(), requestCode);
  }
}
