/*
 * Adds no members or behavior; all behavior is inherited from UnityPlayerNativeActivity.
 */
package com.telsara.HorseJumping3D;

public class UnityPlayerActivity extends UnityPlayerNativeActivity  {
}
